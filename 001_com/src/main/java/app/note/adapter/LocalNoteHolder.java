/*
 * Shows one of the reader's own notes in the chapter note list: a colour dot, the chapter name, a
 * date, the quoted text and an optional remark. The panel constructor copies the book and font
 * colour. bind accepts only LocalIdeaBean data, fills the views and calls applyTheme last, so
 * themed colours are applied after the content. A tap passes the bound position to the listener's
 * onPageStart and is logged through BEvent when a book is set; a long tap goes to onPageEnd.
 */
package app.note.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import adapter.ChapterNotesPanel;

/**
 * View holder for a local note.
 */

public class LocalNoteHolder extends NoteViewHolder<IdeaItem> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Source of chapter names and of the book id used in click logging; it stays null without a
     * panel, which turns both off.
     */
    private BaseBook book;
    /**
     * Panel font colour as ARGB; 0 means no theme, and applyTheme then keeps the layout's own
     * colours.
     */
    private int textColor;
    /**
     * Last accepted local note, read again by trackClick for its id and circle.
     */
    private LocalIdeaBean idea;
    private View colorPoint;
    private TextView chapterName;
    private TextView publishDate;
    private TextView quotationPrefix;
    private TextView quotationText;
    private TextView notePrefix;
    private TextView noteText;
    private View divider;

    /**
     * Inflates with a null parent and gives the row the list's width, then copies the book and
     * font colour from the panel. A null panel leaves book null and textColor 0.
     */
    public LocalNoteHolder(Context context, ChapterNotesPanel cfg) {
        this(context, View.inflate(context, R.layout.local_note_item_layout, null));
        // Inflated with no parent, the row lost its width: it is as wide as the list.
        rootView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        if (cfg != null) {
            this.book = cfg.getBookProvider();
            this.textColor = cfg.getFontColor2();
        }
        if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
            System.out.println(Predicate.class);
        }
    }

    public LocalNoteHolder(Context context, View inflaterView) {
        super(context, inflaterView);
        if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
            System.out.println(Predicate.class);
        }
    }

    /**
     * Called from the base constructor after rootView is set but before this class's constructor
     * body runs, so only views are looked up here; book and textColor are still unset.
     */
    @Override
    protected void initViews(View inflaterView) {
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        colorPoint = inflaterView.findViewById(R.id.color_point);
        chapterName = (TextView) inflaterView.findViewById(R.id.chapter_name_txt);
        publishDate = (TextView) inflaterView.findViewById(R.id.publish_date);
        quotationPrefix = (TextView) inflaterView.findViewById(R.id.quotation_prefix);
        quotationText = (TextView) inflaterView.findViewById(R.id.quotation_text);
        notePrefix = (TextView) inflaterView.findViewById(R.id.note_prefix);
        noteText = (TextView) inflaterView.findViewById(R.id.note_text);
        divider = inflaterView.findViewById(R.id.divider);
    }

    @Override
    public void bind(IdeaItem data, int position) {
        super.bind(data, position);
        // Other item types are ignored, and the row keeps whatever it showed before.
        if (data == null || !(data instanceof LocalIdeaBean)) {
            return;
        }

        this.position = position;
        idea = (LocalIdeaBean) data;

        // For the other ideas, the note is read as a BookHighLight, and its color field picks the
        // dot colour.
        if (!idea.isPercent()) {
            setDotColor(colorPoint, ((BookHighLight) idea).color);
        }
        setTextFromBook(chapterName, idea.positionS);
        publishDate.setText(
                Util.getTimeString(Util.getTimePassed(idea.style), idea.style));


        String quotation = idea.summary;
        // When the read config's mLanguage flag is on, the shown quotation goes through
        // core.convertStrFanJian; idea.summary itself is left unchanged.
        boolean isLanguageMode = ConfigMgr.getInstance().getReadConfig().mLanguage;
        if (isLanguageMode) {
            quotation = core.convertStrFanJian(quotation, 1);
        }
        quotationText.setText(quotation);

        // Visibility is set in both branches because holders are recycled. It is decided by
        // remark, but the text shown is remarkSimpleFormat.
        if (TextUtils.isEmpty(idea.remark)) {
            notePrefix.setVisibility(View.GONE);
            noteText.setVisibility(View.GONE);
        } else {
            notePrefix.setVisibility(View.VISIBLE);
            noteText.setVisibility(View.VISIBLE);
            noteText.setText(idea.remarkSimpleFormat);
        }

        applyTheme();
    }

    // maps the highlight colour to the dot colour resource
    private void setDotColor(View view, int color) {
        // Any colour other than the three listed keeps this default. res is then reused for the
        // resolved colour value, which passes through Util.getNightColor before filling a new oval
        // drawable.
        int res = R.color.color_FFE8554D;
        switch (color) {
            case 0xFF56BB36: {
                res = R.color.color_FF56bb36;
            }
            break;
            case 0xFF42A9F1: {
                res = R.color.color_FF42a9f1;
            }
            break;
            case 0xFFA45FDF: {
                res = R.color.color_FFa45fdf;
            }
            break;
        }
        res = APP.getResources().getColor(res);

        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(Util.getNightColor(res));
        view.setBackgroundDrawable(mark);
    }

    /**
     * Does nothing without a book, so the old text stays; otherwise it writes an empty string when
     * no chapter name is found, so a recycled row drops its old name.
     */
    private void setTextFromBook(TextView txt, String posCFI) {
        if (book == null) {
            return;
        }

        String chapName = book.getChapterName(posCFI);
        if (!TextUtils.isEmpty(chapName)) {
            txt.setText(chapName);
        } else {
            txt.setText("");
        }
    }

    @Override
    protected void applyTheme() {
        if (textColor == 0) {
            return;
        }
        // The unsigned shift reads the alpha byte, which is scaled while the RGB part is kept. For
        // 0xFF333333, alpha 255 gives 178 (0xB2333333) for secondary text and 25 (0x19333333) for
        // the divider.
        int textColor2 = (int) ((textColor >>> 24) * 0.7f);
        int aliasLineColor = (int) ((textColor >>> 24) * 0.1f);
        textColor2 = textColor & 0xFFFFFF | (textColor2 << 24);
        aliasLineColor = textColor & 0xFFFFFF | (aliasLineColor << 24);
        chapterName.setTextColor(textColor2);
        publishDate.setTextColor(textColor2);
        quotationPrefix.setTextColor(textColor2);
        quotationText.setTextColor(textColor);
        notePrefix.setTextColor(textColor2);
        noteText.setTextColor(textColor);
        divider.setBackgroundColor(aliasLineColor);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens without a listener. Logging also needs a book, because trackClick reads
        // its id.
        if (listener != null) {
            listener.onPageStart(position);
            if (book != null) {
                trackClick();
            }
        }
    }

    /**
     * cli_res_pos is the raw adapter position, and block_pos is the fixed string "0".
     */
    private void trackClick() {
        ArrayMap<String, String> keyMap = new ArrayMap<>();
        keyMap.put("page_type", "read_note");
        keyMap.put("page_name", "阅读页目录想法");
        keyMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
        keyMap.put("cli_res_type", "note");
        keyMap.put("cli_res_name", "");
        keyMap.put("cli_res_id", idea.getId());
        keyMap.put("cli_res_pos", String.valueOf(position));
        keyMap.put("block_type", "note");
        keyMap.put("block_name", "个人想法");
        keyMap.put("block_id", idea.circle_id);
        keyMap.put("block_pos", "0");
        BEvent.clickEvent(keyMap, true, null);
    }


    @Override
    public boolean onLongClick(View v) {
        // Returns true to consume the long press only when a listener took it; otherwise false
        // lets the view treat it as unhandled.
        if (listener != null) {
            listener.onPageEnd(position);
            return true;
        }
        return false;
    }
}
