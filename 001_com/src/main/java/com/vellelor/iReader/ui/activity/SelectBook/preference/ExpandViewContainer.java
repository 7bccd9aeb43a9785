/*
 * Holds a ring view and up to eight option views stacked at its center, and fills the option views
 * from a PrefItem. Eight or fewer options are shown one per text view. More than eight turn slot 1
 * into an icon and page the options through the seven text slots, keeping the page position in the
 * item's offset so that each bind shows the next page. The child views are built on the first bind
 * only, so that bind fixes their kind.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class ExpandViewContainer extends ViewGroup {
    /**
     * Number of option slots, and also the largest option count shown without paging.
     */
    public static final int MAX_COUNT = 8;
    /**
     * Number of text slots while paging, since one of the eight slots holds the icon.
     */
    public static final int ROW_THRESHOLD = 7;
    public static final int IMAGE_INDEX = 1;
    private ArrayList<View> itemViews = new ArrayList<View>();
    private int type;
    private CirqueView cirqueView;
    SelectListener listener;

    public ExpandViewContainer(Context context, int type) {
        super(context);
        this.type = type;
        init();
    }

    public ExpandViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // The ring is the first child, so it is drawn beneath the option views added after it.
        addCirqueView();
    }

    private void addCirqueView() {
        cirqueView = new CirqueView(getContext(), type);
        addView(cirqueView);
    }

    public void bindData(PrefItem prefItem) {
        List<PrefItem.Option> itemDatas = prefItem.getOptions();
        int count = itemDatas.size();

        if(count <= MAX_COUNT)
            addTextItems();
        else
            addImageItems();

        // Index of the last option, which the paged binder uses as its upper bound.
        int rows = count - 1;

        if(count <= MAX_COUNT) {
            bindItems(prefItem, itemDatas);
        } else {
            bindItemsPaged(prefItem, itemDatas, rows);
        }
    }

    // 绑定N项数据
    private void bindItems(PrefItem prefItem, List<PrefItem.Option> itemDatas) {
        // Binds option i to view i while both exist, so views beyond the option count take none.
        for(int i = 0; i < itemViews.size() && i < itemDatas.size(); i++) {
            bindItem(prefItem, (TextView)itemViews.get(i), itemDatas.get(i));
        }
    }

    // 图片
    private void bindItemsPaged(PrefItem prefItem, List<PrefItem.Option> itemDatas, int count) {
        int index = prefItem.getOffset();
        // row is how many options remain from the page start: options 0 to count on a fresh start,
        // otherwise the ones after index.
        int row = index == 0 ? count - index + 1 : count - index;

        // An offset that already sits on the last option restarts the pages at option 0.
        if(index == count) {
            row = count + 0;
            index = 0;
        }

        int rightShow = 0;
        int leftShow = 0;
        int i = 0;

        while(i < itemViews.size()) {
            if(i == IMAGE_INDEX) {
                FrameLayout frameImg = (FrameLayout)itemViews.get(i);
                frameImg.setBackgroundResource(PrefResources.getNormalBackground(prefItem.getType()));
                ImageView img = (ImageView)frameImg.getChildAt(0);
                img.setScaleType(ImageView.ScaleType.CENTER);
                Drawable d = getResources().getDrawable(PrefResources.getExpandIcon(prefItem.getType()));
                d.setBounds(0, 0, Util.dipToPixel2(28), Util.dipToPixel2(28));
                img.setImageDrawable(d);
            } else {
                TextView tv = (TextView)itemViews.get(i);
                PrefItem.Option data = null;

                // With at least seven options remaining, the page fills from them alone; otherwise
                // the remaining ones come first and the rest of the page wraps around to option 0
                // onward. A fresh start takes options from 0 itself, and a later page from the
                // option after the offset.
                if(row >= ROW_THRESHOLD) {
                    data = itemDatas.get(index == 0 ? rightShow++ + index : ++rightShow + index);
                } else if(rightShow < row) {
                    data = itemDatas.get(index == 0 ? rightShow++ + index : ++rightShow + index);
                } else {
                    data = itemDatas.get(leftShow++);
                }

                bindItem(prefItem, tv, data);
            }

            i++;
        }

        if(row >= ROW_THRESHOLD) {
            // Stores the last option shown as the next offset. Example with 10 options: offset 0
            // shows 0 to 6 and stores 6; next, row is 3, so 7, 8 and 9 are shown, the page wraps
            // to 0 to 3, and 3 is stored.
            prefItem.setOffset(index == 0 ? index + rightShow - 1 : index + rightShow);
        } else {
            prefItem.setOffset(leftShow - 1);
        }
    }

    private void bindItem(PrefItem prefItem, TextView tv, PrefItem.Option data) {
        String text = data.getName();

        // For type 2 this one name is shown without its slash.
        if(prefItem.getType() == 2 && "惊悚/恐怖".equals(text)) {
            text = "惊悚恐怖";
        }

        tv.setText(formatLabel(text));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Each view carries its bound option as its tag.
        tv.setTag(data);

        if(data.isSelected()) {
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundResource(PrefResources.getSelectedBackground(prefItem.getType()));
        } else {
            tv.setTextColor(getResources().getColor(PrefResources.getTextColor(prefItem.getType())));
            tv.setBackgroundResource(PrefResources.getNormalBackground(prefItem.getType()));
        }
    }

    public void refresh(PrefItem prefItem) {
        // Rebinding a paged item moves on to the next page because the previous bind advanced its
        // offset.
        bindData(prefItem);
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for(int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            // EXACTLY OR'd with the size forms an exact spec, so every slot is forced to an
            // itemSize square and the parent's specs are ignored.
            view.measure(MeasureSpec.EXACTLY | PrefConfig.itemSize, MeasureSpec.EXACTLY | PrefConfig.itemSize);
        }

        cirqueView.measure(MeasureSpec.EXACTLY | PrefConfig.expandSize, MeasureSpec.EXACTLY | PrefConfig.expandSize);
        setMeasuredDimension(PrefConfig.expandSize, PrefConfig.expandSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
        layoutCirque();
    }

    private void layoutCirque() {
        cirqueView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    private void layoutItems() {
        for(int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            // Every option view is centered on the same point, so all of them overlap.
            int left = getMeasuredWidth() / 2 - view.getMeasuredWidth() / 2;
            int top = getMeasuredHeight() / 2 - view.getMeasuredHeight() / 2;
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
    }

    public ArrayList<View> getItemViews() {
        return itemViews;
    }

    public CirqueView getCirqueView() {
        return cirqueView;
    }

    private void addTextItems() {
        // Builds views only when none exist yet, so later binds reuse them.
        if(itemViews.size() == 0) {
            for(int i = 0; i < MAX_COUNT; i++) {
                addTextItem();
            }
        }
    }

    private void addImageItems() {
        if(itemViews.size() == 0) {
            for(int i = 0; i < MAX_COUNT; i++) {
                // Slot 1 is a frame wrapping an image that gets its own click listener instead of
                // a text view.
                if(i == IMAGE_INDEX) {
                    FrameLayout frame = new FrameLayout(getContext());
                    ImageView img = new ImageView(getContext());
                    img.setOnClickListener(new ImageClickListener(this, frame));
                    frame.addView(img);
                    addView(frame);
                    itemViews.add(frame);
                } else addTextItem();
            }
        }
    }

    private void addTextItem() {
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(new TextClickListener(this, text));
        addView(text);
        itemViews.add(text);
    }

    private String formatLabel(String label) {
        if(TextUtils.isEmpty(label))
            return "";

        // Labels of four or more characters are cut to at most five and broken after the second,
        // so ABCDEFG becomes AB, a newline, then CDE; three or fewer stay on one line.
        if(label.length() > 3) {

            if(label.length() > 5) {
                label = label.substring(0, 5);
            }

            label = label.substring(0, 2) + "\n" + label.substring(2, label.length());
        }

        return label;
    }

}
