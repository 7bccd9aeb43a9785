/*
 * Lays out one page of emoticons as a custom ViewGroup over a slice of a pack's sticker list. The
 * constructor only takes the slice and computes sizes. initLineViews, called by the adapter when
 * the page is instantiated, adds an optional purchase prompt and then groups the slice into
 * ZyEditorEmotPageLineView rows. onMeasure derives the column spacing and onLayout stacks the
 * prompt and rows vertically, centring them in the free space. refreshBuyPrompt later adds or
 * removes the prompt as the pack's purchase state changes.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情编辑框 - ViewPager页面，承载表情列表的一页的显示
 *
 */
public class ZyEditorEmotPageView extends ViewGroup {

    private Context context;
    private List<ZyEditorEmotPageLineView> lineViews;
    /**
     * Null when the pack needs no purchase or has no description; it is also reset to null when
     * refreshBuyPrompt removes it.
     */
    private TextView buyPromptView;

    private EmotPackInfo packInfo;
    private List<EmotInfo> emotInfos;

    private int padding;
    private int colGap;
    private int promptColor;
    /**
     * Same formula as the row's image width, so the spacing computed in onMeasure matches the real
     * image size.
     */
    private int itemWidth;

    public ZyEditorEmotPageView(Context context, EmotPackInfo packInfo, int from, int to) {
        super(context);
        // The slice must be non-empty and inside the sticker list; otherwise the page stays empty
        // and packInfo remains null.
        if (packInfo == null || packInfo.sticker_info == null || from < 0 || to <= from
                || to > packInfo.sticker_info.size()) {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            return;
        }
        this.context = context;
        this.packInfo = packInfo;
        // subList is a view backed by the pack's list, not a copy.
        emotInfos = packInfo.sticker_info.subList(from, to);

        initSizes();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initSizes() {
        promptColor = APP.getResources().getColor(R.color.editor_emot_buy_prompt);
        // Text pages use BUY_TAG_SIZE_DIP as side padding, image pages use PAGE_PADDING_DIP.
        padding = (packInfo.type == 0) ? EmotEditorUtil.BUY_TAG_SIZE_DIP
                : EmotEditorUtil.PAGE_PADDING_DIP;
        itemWidth = Util.dipToPixel2(APP.getAppContext(), packInfo.edit_width / 3);
    }

    /**
     * 添加表情行子View，在页面被ViewPager实例化时调用
     */
    public void initLineViews() {
        // Called on every instantiateItem, so rows are only built on the first call.
        if (lineViews != null && lineViews.size() > 0) {
            return;
        }

        // The prompt is added before the rows so that it stays the first child.
        if (ZyEditorHelper.isNeedBuy(packInfo)) {
            buyPromptView = createBuyPrompt();
            if (buyPromptView != null) {
                addView(buyPromptView);
            }
        }

        List<EmotInfo> infos = new ArrayList<EmotInfo>();
        lineViews = new ArrayList<ZyEditorEmotPageLineView>();
        ZyEditorEmotPageLineView lineView;
        if (packInfo.type == 0) {
            // 标签页，用标签文字中的row标识的行数来渲染
            for (EmotInfo emotInfo : emotInfos) {
                if (infos.size() > 0) {
                    if (emotInfo.row == infos.get(0).row) {
                        infos.add(emotInfo);
                    } else {
                        lineView = new ZyEditorEmotPageLineView(context, packInfo, infos);
                        addView(lineView);
                        lineViews.add(lineView);

                        infos = new ArrayList<EmotInfo>();
                        infos.add(emotInfo);
                    }
                } else {
                    infos.add(emotInfo);
                }
            }
        } else {
            // 图片行页，按列数值来渲染
            for (EmotInfo emotInfo : emotInfos) {
                // A line is flushed when it is full, before the next sticker is added, so 10
                // stickers in 4 columns make lines of 4, 4 and 2.
                if (infos.size() == packInfo.col) {
                    lineView = new ZyEditorEmotPageLineView(context, packInfo, infos);
                    addView(lineView);
                    lineViews.add(lineView);

                    infos = new ArrayList<EmotInfo>();
                }
                infos.add(emotInfo);
            }
        }

        // The last group collected by either loop is never flushed inside it, so it becomes the
        // final line here.
        lineView = new ZyEditorEmotPageLineView(context, packInfo, infos);
        addView(lineView);
        lineViews.add(lineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (packInfo.type == 1) {
            // 表情界面动态处理表情间的间距
            colGap = (width - padding * 2 - packInfo.col * itemWidth) / ((packInfo.col - 1) * 2);
        } else {
            colGap = 0;
        }
        // Rows extend colGap past the padding on each side; with the numbers above each row is
        // 1120 wide, each 280 cell centres a 180 image, and the first image lands at -20 + 50 =
        // 30, exactly the padding.
        int widthSpec = MeasureSpec.makeMeasureSpec(width - (padding - colGap) * 2,
                MeasureSpec.EXACTLY);
        if (buyPromptView != null) {
            measureChild(buyPromptView, widthSpec, heightMeasureSpec);
        }
        int size = lineViews.size();
        for (int i = 0; i < size; i++) {
            measureChild(lineViews.get(i), widthSpec, heightMeasureSpec);
        }

        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = padding - colGap;
        ;
        int right = getMeasuredWidth() - (padding - colGap);
        int top = 0;
        int botton = 0;

        if (buyPromptView != null) {
            // With a prompt, content starts one X padding from the top and the rows begin another
            // X padding below the prompt.
            top = EmotEditorUtil.getItemPaddingX();
            botton = top + buyPromptView.getMeasuredHeight();
            int left2 = left + (right - left - buyPromptView.getMeasuredWidth()) / 2;
            buyPromptView.layout(left2, top, right, buyPromptView.getMeasuredHeight() + top);
            top += buyPromptView.getMeasuredHeight() + EmotEditorUtil.getItemPaddingX();
        } else {
            top = EmotEditorUtil.getItemPaddingY();
        }

        // Y轴方向对齐间隔处理
        int rowGap;
        if (packInfo.type == 0) {
            rowGap = EmotEditorUtil.ITEM_GAP_DIP;
        } else {
            // 图片表情界面，行间距按行高比例计算
            rowGap = (int) (lineViews.get(0).getMeasuredHeight() * EmotEditorUtil.getItemRatio());
        }
        // Free height after packInfo.row rows, their gaps and the indicator space: height 800, top
        // 40, 3 rows of 150, gaps of 30 and indicator 60 leave 800 - 40 - 450 - 60 - 60 = 190.
        int margin = getMeasuredHeight() - top - lineViews.get(0).getMeasuredHeight() * packInfo.row
                        - ((packInfo.row - 1) * rowGap) - EmotEditorUtil.getIndicatorSpace();
        if (margin > 0) {
            // 剩余空间的一半作为上边距，使表情行垂直居中
            top += margin / 2;
            if (buyPromptView != null) {
                // 提示文字在上方空间内垂直居中
                int promptTop = (top - buyPromptView.getMeasuredHeight()) / 2;
                buyPromptView.layout(buyPromptView.getLeft(), promptTop, buyPromptView.getRight(),
                        promptTop + buyPromptView.getMeasuredHeight());
            }
        }

        int count = lineViews.size();
        for (int i = 0; i < count; i++) {
            left = padding - colGap;
            botton = top + lineViews.get(i).getMeasuredHeight();
            right = getMeasuredWidth() - (padding - colGap);
            lineViews.get(i).layout(left, top, right, botton);
            // Rows are stacked from the computed top, each followed by rowGap.
            top += lineViews.get(i).getMeasuredHeight() + rowGap;
        }
    }

    /**
     * 根据表情包描述生成购买提示文字，描述为空时返回null
     */
    private TextView createBuyPrompt() {
        // Without desc1 there is nothing to show, so no prompt view is created.
        if (StringUtil.isEmpty(packInfo.desc1)) {
            return null;
        }

        TextView textView = new TextView(context);
        textView.setTextSize(12);
        textView.setTextColor(promptColor);
        textView.setText(packInfo.desc1);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * 根据购买情况显示/隐藏购买提示
     */
    public void refreshBuyPrompt() {
        if (packInfo == null) {
            return;
        }

        // The prompt is created on demand and attached only if it has no parent, so repeated calls
        // do not add it twice.
        boolean show = ZyEditorHelper.isNeedBuy(packInfo);
        if (show) {
            if (buyPromptView == null) {
                buyPromptView = createBuyPrompt();
            }
            if (buyPromptView != null && buyPromptView.getParent() == null) {
                addView(buyPromptView);
                invalidate();
            }
        } else {
            if (buyPromptView != null && buyPromptView.getParent() != null) {
                ((ViewGroup) buyPromptView.getParent()).removeView(buyPromptView);
                buyPromptView = null;
                invalidate();
            }
        }

    }

}
