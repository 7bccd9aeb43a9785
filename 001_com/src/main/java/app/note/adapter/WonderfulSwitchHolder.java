/*
 * Shows the header row with a title and a button that opens or closes the wonderful note section.
 * bind copies the open state from the panel's isShowingCache, so the icon matches the panel. A tap
 * flips the local state and icon, reports the position to the listener's onPageStart and logs the
 * new state. Taps do nothing without a listener.
 */
package app.note.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.TitledIdea;
import com.torbedor.iReader.read.Book.BaseBook;

import adapter.ChapterNotesPanel;

/**
 * View holder for the switch that opens or closes the wonderful notes.
 */

public class WonderfulSwitchHolder extends NoteViewHolder<IdeaItem> implements View.OnClickListener {

    private BaseBook book;
    private int textColor;
    /**
     * Flipped by each tap and reset from the panel on each bind when a panel was given.
     */
    private boolean isOpen = false;
    /**
     * Last bound item; its title becomes the logged block_id.
     */
    private TitledIdea switchData;
    private View topShadow;
    private TextView title;
    private ImageView switchButton;
    private ChapterNotesPanel config;

    public WonderfulSwitchHolder(Context context, View inFlaterView) {
        super(context, inFlaterView);
        if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
            System.out.println(Predicate.class);
        }
    }

    public WonderfulSwitchHolder(Context context, ChapterNotesPanel cfg) {
        this(context, View.inflate(context, R.layout.wonderful_note_switch_layout, null));
        config = cfg;
        if (cfg != null) {
            this.book = cfg.getBookProvider();
            this.textColor = cfg.getFontColor2();
        }
        if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
            System.out.println(Predicate.class);
        }
    }

    /**
     * Runs from the base constructor, so config is still null here. Only the button is made
     * clickable, not the whole row.
     */
    @Override
    protected void initViews(View inflaterView) {
        switchButton = (ImageView) inflaterView.findViewById(R.id.switch_button);
        switchButton.setOnClickListener(this);
        title = (TextView) inflaterView.findViewById(com.torbedor.ad.R.id.title);
        topShadow = inflaterView.findViewById(R.id.top_shadow);
    }

    @Override
    public void bind(IdeaItem data, int position) {
        super.bind(data, position);
        if (data == null) {
            return;
        }
        // Any non-null data must be a TitledIdea, or the cast throws.
        switchData = (TitledIdea) data;
        if (config != null) {
            // Without a panel, isOpen keeps its previous value, which is false for a new holder.
            isOpen = config.isShowingCache();
        }
        updateSwitchIcon();

        applyTheme();
    }

    private void updateSwitchIcon() {
        if (isOpen) {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_close);
        } else {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_open);
        }
    }

    @Override
    protected void applyTheme() {
        if (textColor != 0) {
            // The title uses the font colour as is, while the top shadow keeps the RGB with a
            // tenth of the alpha; for example, 0xFF444444 gives 0x19444444.
            int aliasLineColor = (int) ((textColor >>> 24) * 0.1f);
            aliasLineColor = textColor & 0xFFFFFF | (aliasLineColor << 24);
            title.setTextColor(textColor);
            topShadow.setBackgroundColor(aliasLineColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == switchButton) {
            if (listener != null) {
                // The state flips before logging, so trackSwitchClick gets the new state: "close"
                // when the section is now open, matching the close icon just shown.
                isOpen = !isOpen;
                updateSwitchIcon();
                listener.onPageStart(position);
                trackSwitchClick(isOpen);
            }
        }
    }

    private void trackSwitchClick(boolean isOpen) {
        ArrayMap<String, String> keyMap = new ArrayMap<>();
        keyMap.put("page_type", "read_note");
        keyMap.put("page_name", "阅读页目录想法");
        // page_key falls back to an empty string without a book, and block_pos is the row's
        // adapter position.
        keyMap.put("page_key", book == null ? "" : String.valueOf(book.getBookItem().mBookID));
        keyMap.put("cli_res_type", isOpen ? "close" : "open");
        keyMap.put("cli_res_name", "");
        keyMap.put("cli_res_id", "");
        keyMap.put("cli_res_pos", "");
        keyMap.put("block_type", "note");
        keyMap.put("block_name", "精彩想法");
        keyMap.put("block_id", switchData.getTitle());
        keyMap.put("block_pos", String.valueOf(position));
        BEvent.clickEvent(keyMap, true, null);
    }
}
