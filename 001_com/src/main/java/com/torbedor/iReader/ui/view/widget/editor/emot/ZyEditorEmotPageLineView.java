/*
 * Draws one row of an emoticon page as a custom ViewGroup. The constructor clamps the pack's sizes
 * and builds one child per emoticon, either a text label or an inflated image item. onMeasure
 * gives every child the same fixed width, onLayout places the children left to right, and a click
 * walks up the view tree to the enclosing ZyEditorView to insert the emoticon.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情编辑框 - 表情页的一行表情及文字显示
 *
 */
public class ZyEditorEmotPageLineView extends ViewGroup implements View.OnClickListener {

    private Context context;
    private List<EmotInfo> emotInfos;
    private List<View> itemViews;
    private EmotPackInfo packInfo;

    private LayoutInflater inflater;
    private int textColor;

    private int itemWidth;
    private int itemHeight;

    /**
     * If the arguments are missing or empty, the constructor returns early and leaves every field
     * unset.
     */
    public ZyEditorEmotPageLineView(Context context, EmotPackInfo packInfo, List<EmotInfo> emotInfos) {
        super(context);
        if (context == null || packInfo == null || emotInfos == null || emotInfos.size() == 0) {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            return;
        }

        this.context = context;
        this.packInfo = packInfo;
        this.emotInfos = emotInfos;

        // 限制最小值
        if (this.packInfo.col < 2) {
            this.packInfo.col = 2;
        }
        if (this.packInfo.edit_width < 48) {
            this.packInfo.edit_width = 48;
        }
        if (this.packInfo.edit_height < 48) {
            this.packInfo.edit_height = 48;
        }

        initResources();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initResources() {
        inflater = LayoutInflater.from(context);
        textColor = getResources().getColor(R.color.color_A6222222);
        // Integer division before conversion: an edit_width of 150 gives a 50 dip image.
        itemWidth = Util.dipToPixel2(APP.getAppContext(), packInfo.edit_width / 3);
        itemHeight = Util.dipToPixel2(APP.getAppContext(), packInfo.edit_height / 3);
        addItemViews();
    }

    private void addItemViews() {
        if (itemViews != null && itemViews.size() > 0) {
            return;
        }

        itemViews = new ArrayList<View>();
        int size = emotInfos.size();
        for (int i = 0; i < size; i++) {
            // 文字表情每行最多显示4个
            if (i > 3 && packInfo.type == 0) {
                break;
            }
            View itemView = createItemView(emotInfos.get(i));
            addView(itemView);
            itemViews.add(itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int itemW;
        if (packInfo.type == 0) {
            // 文字表情界面
            int col = 4;
            // The first item's style sets the column count for the whole row: style 2 gives one
            // label, style 1 gives two, anything else gives four.
            if (2 == emotInfos.get(0).style) {
                // 每行1个
                col = 1;
            } else if (1 == emotInfos.get(0).style) {
                // 每行2个
                col = 2;
            }
            // Splits the width minus the gaps between columns, e.g. width 1000 with two columns
            // gives (1000 - gap) / 2 per label.
            itemW = (width - ((col - 1) * EmotEditorUtil.ROW_GAP_DIP)) / col;
        } else {
            // 表情界面
            itemW = (width / packInfo.col);
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY);
        int count = itemViews.size();
        for (int i = 0; i < count; i++) {
            measureChild(itemViews.get(i), widthSpec, heightMeasureSpec);
        }

        // The row takes its height from the first child, so this relies on at least one item view
        // having been added.
        int height = itemViews.get(0).getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int top = 0;
        int moveGap = 0;
        if (packInfo.type == 0) {
            moveGap = EmotEditorUtil.ROW_GAP_DIP;
        } else {
            // 表情行，相邻表情之间没有间隔
            moveGap = 0;
        }

        top = 0;
        int count = itemViews.size();
        int bottom = getMeasuredHeight();
        for (int i = 0; i < count; i++) {
            // Every child is stretched to the row's full height; text rows step by ROW_GAP_DIP
            // between labels, image rows by nothing.
            itemViews.get(i).layout(left, top, left + itemViews.get(i).getMeasuredWidth(), bottom);
            left += itemViews.get(i).getMeasuredWidth() + moveGap;
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in createItemView carries the emoticon, so any tagged child can be resolved
        // here.
        if (v.getTag() != null && v.getTag() instanceof EmotInfo) {
            EmotInfo emotInfo = (EmotInfo) v.getTag();
            ViewParent parent = v.getParent();
            // 向上查找所属的编辑框
            while (parent != null) {
                if (parent instanceof ZyEditorView) {
                    ((ZyEditorView) parent).clickEmot(packInfo, emotInfo);
                    break;
                }
                parent = parent.getParent();
            }
        }
    }

    /**
     * 根据表情包返回类型，创建表情（或带标签）子View
     */
    private View createItemView(EmotInfo emotInfo) {
        if (packInfo.type == 0) {
            // 标签页
            TextView tv = new TextView(context);
            tv.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            EmotEditorUtil.PACK_HEADER_HEIGHT_DIP));
            tv.setBackgroundResource(R.drawable.select_zyeditor_emot_char);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(textColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setText(emotInfo.sticker_str);
            tv.setTag(emotInfo);
            tv.setOnClickListener(this);
            return tv;
        } else {
            // 图片表情页
            LinearLayout item = (LinearLayout) inflater
                    .inflate(R.layout.zyeditor_emot_item, null);
            item.setTag(emotInfo);
            item.setGravity(Gravity.CENTER);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setOnClickListener(this);

            ImageView img = (ImageView) item.findViewById(R.id.zyeditor_emot_item_img);
            ViewGroup.LayoutParams params = img.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            // The image view's params are changed in place to the size computed in initResources
            // before the bitmap is requested.
            ZyEditorHelper.setBitmap(img, true, emotInfo.id, emotInfo.sticker_url);

            TextView tv = (TextView) item.findViewById(R.id.zyeditor_emot_item_name);
            tv.setText(emotInfo.name);

            return item;
        }
    }

    /**
     * 图片表情行中，获取第一个表情项内首个子View的左边位置
     */
    public int getFirstChildLeft() {
        // Only packs of type 1 return a value; for these, the left edge of the first item's first
        // child is reported and every other case gives 0.
        if (1 == packInfo.type && itemViews != null && itemViews.size() > 0) {
            ViewGroup vg = (ViewGroup) itemViews.get(0);
            return vg.getChildAt(0).getLeft();
        } else {
            return 0;
        }
    }

}
