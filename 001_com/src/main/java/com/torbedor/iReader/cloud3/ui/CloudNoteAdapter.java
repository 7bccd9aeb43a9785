/*
 * Shows one book's highlights and ideas in a single list with two row kinds: date label rows and
 * note cards. refreshItems copies cloudData.highlights and then cloudData.ideas into items and
 * sorts them, and every adapter call reads that list by position. A note card keeps its expanded
 * or collapsed state in the mIsSummarySpread and mIsRemarkSpread flags of the item itself.
 * SpreadToggleListener writes those flags and bindNoteView reads them back when the row is
 * rebound. Delete, edit and share taps reach the NoteActionListener through clickListener, with
 * the item carried in the tapped icon's tag. removeItem and updateRemark change items in place and
 * do not notify observers themselves.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.cloud3.vo.NoteActionListener;
import com.torbedor.iReader.idea.bean.CloudIndexBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.BookNoteFrameLayout;
import com.torbedor.iReader.widget.TopicReplyLinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import cloud.dalvetec.CloudBookUtil;

public class CloudNoteAdapter extends BaseAdapter {

    private Context context;
    /**
     * Source that items is built from; besides refreshItems, it is read only for the book name and
     * read position sent with expand click events.
     */
    private BookSyncData cloudData;
    private NoteActionListener listener;
    /**
     * View type ids returned by getItemViewType must stay within 0..getViewTypeCount()-1, and
     * getItemViewType returns only TYPE_LABEL or TYPE_NOTE.
     */
    private final static int TYPE_LABEL = 0;
    private final static int TYPE_NOTE = 1;
    private final static int TYPE_UNUSED_HIGH = 2;
    private final static int TYPE_UNUSED_LOW = 3;
    /**
     * Pixel margins converted once from 6, 8 and 17 dp in the constructor and applied in
     * bindNoteView.
     */
    private int spacingSmall;
    private int spacingMedium;
    private int spacingLarge;
    /**
     * Shared by the delete, edit and share icons of every note card; the view id picks the action
     * code, and any other id sends 0. The item comes from the view tag set in bindNoteView, so
     * that tag must be in place before a tap arrives.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int action = 0;
            LocalIdeaBean item = (LocalIdeaBean) v.getTag();
            // 1 删除，2 编辑，3 分享
            action = R.id.id_card_topic_del == v.getId() ? 1 : action;
            action = R.id.id_card_topic_edit == v.getId() ? 2 : action;
            action = R.id.id_card_topic_share == v.getId() ? 3 : action;
            if (listener != null) {
                listener.onAction(item, action);
            }
        }
    };
    /**
     * Flat display list holding the highlights followed by the ideas, then sorted; label rows are
     * entries of this same list.
     */
    private ArrayList<LocalIdeaBean> items = new ArrayList<LocalIdeaBean>();

    public CloudNoteAdapter(Context context, BookSyncData book) {
        this.cloudData = book;
        this.context = context;
        spacingSmall = Util.dipToPixel(context, 6);
        spacingMedium = Util.dipToPixel(context, 8);
        spacingLarge = Util.dipToPixel(context, 17);
        // Items are built here so getCount is valid before the adapter is attached to a list.
        refreshItems();
    }

    public void setCloudData(BookSyncData cloudData) {
        this.cloudData = cloudData;
        refreshItems();
    }

    /**
     * Rebuilds items from scratch; a null cloudData gives an empty list and a null highlights or
     * ideas list is skipped. Sorting is skipped for zero or one entry because there is nothing to
     * order.
     */
    private void refreshItems() {
        items.clear();
        if (cloudData != null) {
            if (cloudData.highlights != null) {
                items.addAll(cloudData.highlights);
            }
            if (cloudData.ideas != null) {
                items.addAll(cloudData.ideas);
            }
            if (items.size() > 1) {
                Collections.sort(items, CloudBookUtil.localIdeaStyleComparator());
            }
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * 删除笔记
     */
    public void removeItem(LocalIdeaBean item) {
        // Removes the note and, if that leaves a label with nothing under it, the label too;
        // cloudData itself is not changed here, and observers are not notified. Example: removing
        // A from [label, A, label, B] gives [label, label, B]; at index 1 the entry above and the
        // one below both count as labels, so index 0 goes and [label, B] remains. Removing B
        // instead puts index 3 past the end, so only the label above is checked and it is dropped.
        if (cloudData == null) {
            return;
        }
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            boolean removeLabel = false;
            // 如果上面有label，看它下面有没有别的内容
            if (index - 1 >= 0) {
                // OR-ing into false just takes the test result; with no entry above, nothing can
                // be removed.
                removeLabel |= StringUtil.isLabelPosition(items.get(index - 1).positionS);
            }
            // 如果删除后，下面没有别的内容了，判断上面的内容是否是label
            if (index < getCount()) {
                // AND keeps the removal only if the next entry is also a label; when the deleted
                // note was last, this step is skipped and the label above goes alone.
                removeLabel &= StringUtil.isLabelPosition(items.get(index).positionS);
            }
            if (removeLabel) {
                items.remove(index - 1);
            }
        }
    }

    /**
     * Returns -1 when the list is empty or the item is not found, otherwise the index that
     * updateRemark expects.
     */
    public int indexOfItem(LocalIdeaBean item) {
        if (items == null || items.size() == 0) {
            return -1;
        }
        return items.indexOf(item);
    }

    /**
     * 更新笔记数据
     */
    public void updateRemark(int position, LocalIdeaBean item) {
        // position must be a valid index into items. Only remark is copied, and remarkFormat is
        // rebuilt from it with ZyEditorHelper.fromHtml so the card shows the formatted text; no
        // notify is issued here.
        if (items == null || items.size() == 0) {
            return;
        }
        LocalIdeaBean origin = items.get(position);
        origin.remark = item.remark;
        origin.remarkFormat = ZyEditorHelper.fromHtml(origin.remark);
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items is rebuilt or an entry is removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, which is 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        LocalIdeaBean item = (LocalIdeaBean) getItem(position);
        int type;
        // A CloudIndexBean entry is drawn as a date label; a null entry also maps to the label
        // type.
        if (item == null || item instanceof CloudIndexBean) {
            type = TYPE_LABEL;
        } else {
            type = TYPE_NOTE;
        }
        return type;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalIdeaBean item = (LocalIdeaBean) getItem(position);
        // A null entry hands back the recycled view unchanged, which may itself be null.
        if (item == null) {
            return convertView;
        }
        switch (getItemViewType(position)) {
            case TYPE_LABEL:
                LabelViewHolder labelHolder;
                // The list recycles views only within the same view type, so a recycled view's tag
                // holds the matching holder kind.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.cloud_note_book_list_item_label, null);
                    labelHolder = new LabelViewHolder();
                } else {
                    labelHolder = (LabelViewHolder) convertView.getTag();
                }
                convertView.setTag(labelHolder);
                bindLabelView(labelHolder, convertView, item);
                break;
            case TYPE_NOTE:
                NoteViewHolder noteHolder;
                if (convertView == null) {
                    // Note cards are built in code as TopicReplyLinearLayout, and bindNoteView
                    // finds their child views by id.
                    convertView = new TopicReplyLinearLayout(context);
                    noteHolder = new NoteViewHolder();
                } else {
                    noteHolder = (NoteViewHolder) convertView.getTag();
                }
                convertView.setTag(noteHolder);
                bindNoteView(noteHolder, convertView, item, position);
                break;
        }
        return convertView;
    }

    public void setListener(NoteActionListener listener) {
        this.listener = listener;
    }

    /**
     * Views are looked up again on every bind rather than kept from the first one. The label shows
     * the date taken from item.style, over the title drawable tinted with the theme color.
     */
    private void bindLabelView(LabelViewHolder holder, View convertView, LocalIdeaBean item) {
        holder.label = (TextView) convertView.findViewById(R.id.cloudnoteDate);
        holder.label.setText(Util.getyyyy_MM_dd(item.style));
        Resources res = context.getResources();
        Drawable drawable = res.getDrawable(R.drawable.note_tittle);
        drawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        holder.label.setBackgroundDrawable(drawable);
    }

    /**
     * Fills a note card from the item and restores its expanded state from the item's flags, so a
     * recycled card never keeps another note's state. Collapsed, the excerpt shows 2 lines and the
     * remark 3; expanded, both show 99.
     */
    private void bindNoteView(NoteViewHolder holder, View convertView, LocalIdeaBean item, int position) {
        holder.item = item;
        holder.remarkContainer = (BookNoteFrameLayout) convertView.findViewById(R.id.id_card_note_remark_container);
        holder.originContainer = (BookNoteFrameLayout) convertView.findViewById(R.id.id_card_note_origin_container);
        holder.timeText = (TextView) convertView.findViewById(R.id.id_card_note_time);
        holder.chapterName = (TextView) convertView.findViewById(R.id.id_card_chapter_name);
        holder.summaryText = (TextView) convertView.findViewById(R.id.id_card_note_summary);
        holder.contentText = (TextView) convertView.findViewById(R.id.id_card_note_content);
        holder.deleteIcon = (ImageView) convertView.findViewById(R.id.id_card_topic_del);
        holder.editIcon = (ImageView) convertView.findViewById(R.id.id_card_topic_edit);
        holder.shareIcon = (ImageView) convertView.findViewById(R.id.id_card_topic_share);
        holder.descIcon = (ImageView) convertView.findViewById(R.id.id_card_note_desc_iv);
        holder.originDescIcon = (ImageView) convertView.findViewById(R.id.id_card_note_origin_desc_iv);
        holder.timeText.setText(Util.getyyyy_MM_dd(item.style));
        boolean chapterEmpty = TextUtils.isEmpty(item.chapterName);
        holder.chapterName.setVisibility(chapterEmpty ? View.GONE : View.VISIBLE);
        if (!chapterEmpty) {
            holder.chapterName.setText(item.chapterName);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.originContainer.getLayoutParams();
        // With no chapter line the excerpt block sits lower: a 17 dp top margin instead of 6 dp.
        layoutParams.topMargin = chapterEmpty ? spacingLarge : spacingSmall;
        boolean summaryEmpty = TextUtils.isEmpty(item.summary);
        int maxLines = item.mIsSummarySpread ? 99 : 2;
        holder.summaryText.setMaxLines(maxLines);
        holder.summaryText.setVisibility(summaryEmpty ? View.GONE : View.VISIBLE);
        holder.summaryText.setText(cleanText(item.summary));
        // Each bind creates fresh toggle listeners tied to this position, replacing those left on
        // the card by its previous item.
        SpreadToggleListener summaryOnClickListener = new SpreadToggleListener(holder.originContainer, holder.summaryText,
                holder.originDescIcon, 2, position);
        holder.summaryText.setOnClickListener(summaryOnClickListener);
        holder.originDescIcon.setOnClickListener(summaryOnClickListener);
        holder.originContainer.setIsSpread(item.mIsSummarySpread);
        holder.originContainer.setLimitCount(2);
        holder.originContainer.setcontentEmpty(summaryEmpty);
        boolean remarkEmpty = TextUtils.isEmpty(item.remarkFormat);
        maxLines = item.mIsRemarkSpread ? 99 : 3;
        holder.contentText.setMaxLines(maxLines);
        holder.contentText.setVisibility(remarkEmpty ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams remarkLayoutParams = (LinearLayout.LayoutParams) holder.remarkContainer.getLayoutParams();
        // An empty remark hides its text, so its 8 dp bottom margin is dropped as well.
        remarkLayoutParams.bottomMargin = remarkEmpty ? 0 : spacingMedium;
        holder.contentText.setText(item.remarkFormat);
        SpreadToggleListener remarkOnClickListener = new SpreadToggleListener(holder.remarkContainer, holder.contentText,
                holder.descIcon, 3, position);
        holder.contentText.setOnClickListener(remarkOnClickListener);
        holder.descIcon.setOnClickListener(remarkOnClickListener);
        holder.remarkContainer.setIsSpread(item.mIsRemarkSpread);
        holder.remarkContainer.setcontentEmpty(remarkEmpty);
        holder.remarkContainer.setLimitCount(3);

        holder.shareIcon.setOnClickListener(clickListener);
        holder.editIcon.setOnClickListener(clickListener);
        holder.deleteIcon.setOnClickListener(clickListener);
        // The icons carry the item so that clickListener can read it.
        holder.shareIcon.setTag(item);
        holder.editIcon.setTag(item);
        holder.deleteIcon.setTag(item);
        // Edit is offered only for items whose isPrivate() returns true.
        holder.editIcon.setVisibility(item.isPrivate() ? View.VISIBLE : View.GONE);
    }

    /**
     * Null or empty input gives an empty string. Otherwise the text is trimmed, then every
     * newline, carriage return and tab is stripped, e.g. " a\nb\tc " becomes "abc".
     */
    private String cleanText(String rawText) {
        String result = "";
        if (!TextUtils.isEmpty(rawText)) {
            result = rawText.trim().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
        }
        return result;
    }

    /**
     * Toggles one text block of a card between collapsed and expanded, reading the current state
     * from the arrow icon: a hidden icon means the block is expanded. The new state is written
     * into the item at position so the next bind restores it.
     */
    private class SpreadToggleListener implements View.OnClickListener {

        private BookNoteFrameLayout container;
        private TextView text;
        private ImageView icon;
        private int collapsedLines; // 折叠时，默认显示多少行文字
        private int position; // 在listview中的位置

        public SpreadToggleListener(BookNoteFrameLayout container, TextView text, ImageView descIcon,
                int collapsedLines, int position) {
            this.text = text;
            this.icon = descIcon;
            this.collapsedLines = collapsedLines;
            this.position = position;
            this.container = container;
        }

        @Override
        public void onClick(View paramView) {
            // A gone icon means the text is expanded now, so this tap collapses it; a visible icon
            // means this tap expands it.
            boolean isCollapse = (icon.getVisibility() == View.GONE);
            container.setIsSpread(!isCollapse);
            text.setMaxLines(isCollapse ? collapsedLines : 99);
            icon.setVisibility(isCollapse ? View.VISIBLE : View.GONE);
            int id = paramView.getId();
            String clickType = null;
            if (id == R.id.id_card_note_content || id == R.id.id_card_note_desc_iv) {
                // position was captured at bind time and indexes items directly.
                items.get(position).mIsRemarkSpread = !isCollapse;
                clickType = isCollapse ? null : "open";
                // 展开笔记内容--点击事件
            } else if (id == R.id.id_card_note_summary || id == R.id.id_card_note_origin_desc_iv) {
                items.get(position).mIsSummarySpread = !isCollapse;
                clickType = isCollapse ? null : "bk";
                // 展开笔记原文--点击事件
            }
            // Only expanding is logged, with clickType "open" for the remark and "bk" for the
            // excerpt.
            if (!isCollapse) {
                BookNoteListFragment.sendClickEvent("note_list", cloudData.bookName, cloudData.readPosition, clickType, String.valueOf(items.get(position).getUnique()));
            }
        }
    }

    /**
     * Holders are stored as view tags; their fields are reassigned on every bind.
     */
    class LabelViewHolder {
        TextView label;
    }

    class NoteViewHolder {
        LocalIdeaBean item;
        TextView timeText;
        TextView chapterName;
        TextView summaryText;
        TextView contentText;
        ImageView deleteIcon;
        ImageView editIcon;
        ImageView shareIcon;
        ImageView descIcon;
        ImageView originDescIcon;
        BookNoteFrameLayout remarkContainer;
        BookNoteFrameLayout originContainer;
    }
}
