/*
 * Builds, entirely in code, a vertical list row for a reply to a quoted passage. At the top is the
 * reply text, limited to three lines. Below it, inside a shadowed box, sit a tag label, a chapter
 * name and a two-line excerpt of the original, followed by a time line. Share, edit and delete
 * icons lie over the bottom right of that area, and a gray divider closes the row. The row sets
 * AbsListView layout params on itself, and its text and icon views are public fields so the code
 * that binds the row can fill them. Views that RelativeLayout rules point at get ids before those
 * rules are added.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * Each public view field is created once in initViews. Callers set text, visibility and listeners
 * on them directly.
 */
public class TopicReplyLinearLayout extends LinearLayout {
    public TextView originTagText;

    /**
     * Starts GONE; it sits at the bottom right over summaryText.
     */
    public ImageView originDecText;//原文的厚度阴影

    public TextView chapterNameText; // 章节名
    public TextView summaryText; // 章节内容
    public ImageView deleteIcon;// 删除

    public ImageView shareIcon;// 分享
    public ImageView editIcon;// 编辑
    public TextView timeText; // 时间

    public TextView contentText;//评论的内容
    public ImageView contentDecText;//评论的厚度阴影

    /**
     * The drawables below are loaded from PluginRely's application context, not from the context
     * passed to the constructor.
     */
    private Drawable originTagBackground; // 原文背景
    private Drawable shadowBackground;
    private Drawable textShadowDrawable;
    private Drawable deleteDrawable;
    private Drawable shareDrawable;
    private Drawable editDrawable;

    /**
     * Given limit counts of 2 and 3 in initViews, which match the maxLines of the text view each
     * one holds.
     */
    private BookNoteFrameLayout originNoteContainer;
    private BookNoteFrameLayout remarkNoteContainer;

    private View dividerView;

    /**
     * Chains to the three-argument constructor with a null AttributeSet, so initViews runs once
     * whichever constructor is used.
     */
    public TopicReplyLinearLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Chains with a defStyle of 0.
     */
    public TopicReplyLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public TopicReplyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context) {
        originTagBackground = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_tag);
        shadowBackground = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_shadow_bg);
        textShadowDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.note_list_fragment_text_shadow);
        deleteDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_delete);
        shareDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_share);
        editDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_edit);

        // Dimensions are converted from dp to pixels once here and shared by the views built
        // below.
        int leftRightPadding = Util.dipToPixel(context, 24);
        int topPadding = Util.dipToPixel(context, 20);
        int originTagPadding = Util.dipToPixel(context, 17);
        int mineSafeMargin = Util.dipToPixel(context, 16);
        int operatePadding = Util.dipToPixel(context, 9);
        int originBottomPadding = Util.dipToPixel(context, 6);
        int contentLeftPadding = Util.dipToPixel(context, 13);
        int operateIconPadding = Util.dipToPixel(context, 15);
        int wordShadowWidth = Util.dipToPixel(context, 60);
        // The fade overlay is as tall as the row's 20dp top padding and 60dp wide.
        int wordShadowHeight = topPadding;
        int contentLineSpace = Util.dipToPixel(context, 5);
        int wordShadowBottomPadding = Util.dipToPixel(context, 3);



        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, topPadding, 0, 0);
        // The row sets AbsListView params on itself, which fits its use as a list item.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));


        // 评论容器部分，限制3行
        remarkNoteContainer = new BookNoteFrameLayout(context);
        // Limit of 3, the same as contentText's maxLines.
        remarkNoteContainer.setLimitCount(3);
        remarkNoteContainer.setId(R.id.id_card_note_remark_container);
        remarkNoteContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 评论内容阴影
        contentDecText = new ImageView(context);
        // Hidden by default; something outside this constructor has to make it visible.
        contentDecText.setVisibility(View.GONE);
        contentDecText.setId(R.id.id_card_note_desc_iv);
        // FrameLayout params, with the gravity below pinning the overlay to the bottom right of
        // the reply text.
        contentDecText.setLayoutParams(new FrameLayout.LayoutParams(wordShadowWidth, wordShadowHeight));
        contentDecText.setImageDrawable(textShadowDrawable);
        ((FrameLayout.LayoutParams) contentDecText.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;
        ((FrameLayout.LayoutParams) contentDecText.getLayoutParams()).bottomMargin = wordShadowBottomPadding;


        contentText = new TextView(context);
        contentText.setIncludeFontPadding(false);
        contentText.setId(R.id.id_card_note_content);
        contentText.setTextColor(0xFF222222);
        contentText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        contentText.setMaxLines(3);
        // With no unit given, setTextSize takes the value as sp.
        contentText.setTextSize(13);
        // Adds 5dp between lines without scaling the line height.
        contentText.setLineSpacing(contentLineSpace, 1f);
        contentText.setText("本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提琴、单簧管、双簧管、竖琴、小提琴、大提琴、单簧管、双簧管、竖琴本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提琴、单簧管、双簧管、竖琴、小提琴、大提琴、单簧管、双簧管、竖琴...");


        ((LayoutParams) remarkNoteContainer.getLayoutParams()).leftMargin = topPadding;
        ((LayoutParams) remarkNoteContainer.getLayoutParams()).rightMargin = topPadding;


        // The text is added before the overlay, so the overlay draws on top of the text's last
        // line.
        remarkNoteContainer.addView(contentText);
        remarkNoteContainer.addView(contentDecText);
        addView(remarkNoteContainer);

        // A FrameLayout, so that the icon row added later can overlap the excerpt and time column.
        FrameLayout originAndSafeContainer = new FrameLayout(context);// 包含原文、时间和操作按钮的容器
        originAndSafeContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        final LinearLayout mine_topic_item_origin_ll = new LinearLayout(context);// 包含原文和时间
        mine_topic_item_origin_ll.setOrientation(VERTICAL);
        mine_topic_item_origin_ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout mine_topic_origin_container_rl = new RelativeLayout(context);
        // The shadow box is indented 16dp on each side.
        mine_topic_origin_container_rl.setBackgroundDrawable(shadowBackground);
        mine_topic_origin_container_rl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) mine_topic_origin_container_rl.getLayoutParams()).leftMargin = mineSafeMargin;
        ((LayoutParams) mine_topic_origin_container_rl.getLayoutParams()).rightMargin = mineSafeMargin;


        // 左上角原文标签
        originTagText = new TextView(context);
        // LinearLayout's size constants are used in RelativeLayout params; they hold the same
        // values.
        originTagText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        originTagText.setBackgroundDrawable(originTagBackground);
        originTagText.setGravity(Gravity.CENTER_HORIZONTAL);
        originTagText.setText("原文");
        originTagText.setTextColor(Color.WHITE);
        originTagText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        ((RelativeLayout.LayoutParams) originTagText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) originTagText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mine_topic_origin_container_rl.addView(originTagText);


        // 章节名称
        chapterNameText = new TextView(context);
        // This id is required by the BELOW rule on originNoteContainer.
        chapterNameText.setId(R.id.id_card_chapter_name);
        chapterNameText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        chapterNameText.setMaxLines(1);
        chapterNameText.setEllipsize(TextUtils.TruncateAt.END);
        // The same dark color as contentText but translucent, so the quoted parts read as
        // secondary.
        chapterNameText.setTextColor(0x59222222);
        chapterNameText.setTextSize(13);
        chapterNameText.setIncludeFontPadding(false);// 去掉字体预留的上下空间
        chapterNameText.setVisibility(View.VISIBLE);
        chapterNameText.setText("第二章：百年孤独百年孤独...");
        ((RelativeLayout.LayoutParams) chapterNameText.getLayoutParams()).leftMargin = contentLeftPadding;
        ((RelativeLayout.LayoutParams) chapterNameText.getLayoutParams()).topMargin = originTagPadding;

        mine_topic_origin_container_rl.addView(chapterNameText);


        // 原文容器
        originNoteContainer = new BookNoteFrameLayout(context);
        // Limit of 2, the same as summaryText's maxLines.
        originNoteContainer.setLimitCount(2);
        originNoteContainer.setId(R.id.id_card_note_origin_container);
        // Placed under the chapter name, with 13dp side and bottom margins and a 6dp gap above.
        originNoteContainer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, chapterNameText.getId());
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).leftMargin = contentLeftPadding;
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).rightMargin = contentLeftPadding;
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).topMargin = originBottomPadding;
        ((RelativeLayout.LayoutParams) originNoteContainer.getLayoutParams()).bottomMargin = contentLeftPadding;


        // 原文内容部分
        summaryText = new TextView(context);
        // Removing font padding keeps the 5dp line spacing as the only gap, which lines up with
        // the fixed-height overlay.
        summaryText.setIncludeFontPadding(false);
        summaryText.setId(R.id.id_card_note_summary);
        summaryText.setTextColor(0x59222222);
        summaryText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        summaryText.setMaxLines(2);
        summaryText.setTextSize(13);
        summaryText.setLineSpacing(contentLineSpace, 1f);
        summaryText.setText("《百年孤独》，是哥伦比亚作家加西亚·马尔克斯创作的长篇小说，是其代表作，也是拉丁美洲…作品描写了布恩迪亚家族七代人的传奇故事，以及加勒比海沿岸小镇马孔多的百年兴衰，反映了拉丁美洲一个世纪以来风云变幻的历史。作品融入神话传说、民间故事、宗教典故等神秘因素，巧妙地糅合了现实与虚幻，展现出一个瑰丽的想象世界，成为20世纪重要的经典文学巨著之一示例书城独家发行很值得期待！");

        originDecText = new ImageView(context);
        originDecText.setVisibility(View.GONE);
        originDecText.setId(R.id.id_card_note_origin_desc_iv);
        originDecText.setLayoutParams(new FrameLayout.LayoutParams(wordShadowWidth, wordShadowHeight));
        originDecText.setImageDrawable(textShadowDrawable);
        ((FrameLayout.LayoutParams) originDecText.getLayoutParams()).bottomMargin = 0;
        ((FrameLayout.LayoutParams) originDecText.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;

        // The overlay is added after the excerpt so it draws on top of it.
        originNoteContainer.addView(summaryText);
        originNoteContainer.addView(originDecText);


        mine_topic_origin_container_rl.addView(originNoteContainer);


        mine_topic_item_origin_ll.addView(mine_topic_origin_container_rl);


        // The time line is indented 24dp, further in than the 16dp shadow box.
        RelativeLayout timeRL = new RelativeLayout(context);
        timeRL.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) timeRL.getLayoutParams()).leftMargin = leftRightPadding;
        ((LayoutParams) timeRL.getLayoutParams()).rightMargin = leftRightPadding;

        // 评论时间部分
        timeText = new TextView(context);
        timeText.setId(R.id.id_card_note_time);
        timeText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        timeText.setText("刚刚");
        timeText.setTextSize(10);
        timeText.setTextColor(0x59222222);
        timeText.setMaxLines(1);
        timeText.setIncludeFontPadding(false);
        // Left gravity keeps the time on the left side, away from the icons that overlap this line
        // on the right.
        timeText.setGravity(Gravity.LEFT);


        timeRL.addView(timeText);

        mine_topic_item_origin_ll.addView(timeRL);
        originAndSafeContainer.addView(mine_topic_item_origin_ll);

        // 分享、编辑、删除按钮
        RelativeLayout safeRL = new RelativeLayout(context);
        // A strip only 16dp tall, pinned to the bottom right of the FrameLayout, so it lies over
        // the time line rather than below it.
        safeRL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mineSafeMargin));
        ((FrameLayout.LayoutParams) safeRL.getLayoutParams()).leftMargin = leftRightPadding;
        ((FrameLayout.LayoutParams) safeRL.getLayoutParams()).rightMargin = operatePadding;
        ((FrameLayout.LayoutParams) safeRL.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;


        shareIcon = new ImageView(context);
        shareIcon.setId(R.id.id_card_topic_share);
        // The icon height matches the 16dp strip, and 15dp of horizontal padding widens each tap
        // area.
        shareIcon.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mineSafeMargin));
        shareIcon.setPadding(operateIconPadding, 0, operateIconPadding, 0);
        shareIcon.setImageDrawable(shareDrawable);

        ((RelativeLayout.LayoutParams) shareIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        editIcon = new ImageView(context);
        editIcon.setId(R.id.id_card_topic_edit);
        editIcon.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mineSafeMargin));
        editIcon.setPadding(operateIconPadding, 0, operateIconPadding, 0);
        editIcon.setImageDrawable(editDrawable);
        ((RelativeLayout.LayoutParams) editIcon.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, shareIcon.getId());


        deleteIcon = new ImageView(context);
        deleteIcon.setId(R.id.id_card_topic_del);
        deleteIcon.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mineSafeMargin));
        deleteIcon.setPadding(operateIconPadding, 0, operateIconPadding, 0);
        deleteIcon.setImageDrawable(deleteDrawable);
        ((RelativeLayout.LayoutParams) deleteIcon.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, editIcon.getId());

        // The order of adding does not decide position here, since the RelativeLayout rules do.
        safeRL.addView(shareIcon);
        safeRL.addView(editIcon);
        safeRL.addView(deleteIcon);

        originAndSafeContainer.addView(safeRL);


        addView(originAndSafeContainer);

        // addDivider is protected and called from the constructor, so an override in a subclass
        // runs before that subclass's own fields are initialized.
        addDivider(context);
    }

    protected void addDivider(Context context) {
        dividerView = new View(context);
        // The divider is 8dp tall, 16dp below the content and full width, with a light gray
        // background.
        LayoutParams mDividerParam = new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 8));
        mDividerParam.topMargin = Util.dipToPixel(context, 16);
        dividerView.setLayoutParams(mDividerParam);
        dividerView.setBackgroundColor(Color.parseColor("#FFF5F5F5"));
        addView(dividerView);
    }
}
