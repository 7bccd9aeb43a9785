/*
 * A bottom panel for choosing the page-turn effect from five items in a horizontal scroller. build
 * inflates pop_read_flip_mode, restores the scroll offset from the static savedScrollX, applies
 * theme colours, and calls buildView. buildView sizes the items, styles their icons, tags each
 * with an integer parsed from a string resource, and attaches readTypeClickListener. That listener
 * must therefore be set before build. setPageItemSelector(int) turns an effect value into one item
 * view; the View overload clears every item, dims items that are unavailable to 0.4 alpha, and
 * selects the chosen one.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import book.BookController;

import theme.ColorUtil;

public class WindowReadFlipMode extends WindowBase {
    public View.OnClickListener readTypeClickListener;
    public ImageView fullIcon;
    public ImageView nullIcon;
    public ImageView translateIcon;
    public ImageView scrollIcon;
    public ImageView pageIcon;
    public View fullItemView;
    public View nullItemView;
    public View translateItemView;
    public View scrollItemView;
    public View pageItemView;

    public boolean animationEnabled = true;
    /**
     * Null when either AttributeSet constructor is used. setPageItemSelector then treats scrolling
     * as supported.
     */
    public BookController pageTurnConfig;

    public boolean twoPageFlag;

    public WindowReadFlipMode(Context context, BookController config, boolean twoPageFlag) {
        super(context);
        this.pageTurnConfig = config;
        this.twoPageFlag = twoPageFlag;
    }

    public WindowReadFlipMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadFlipMode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static so the scroll offset outlives this instance: the next panel built reopens at the same
     * horizontal position.
     */
    public static int savedScrollX;

    @Override
    public void build(int flag) {
        setNeedBottomShow(true);
        super.build(flag);
        enableAnimation();

        ViewGroup readTypeConfView = (ViewGroup) mInflater.inflate(R.layout.pop_read_flip_mode, null);

        final HorizontalScrollView scrollView = readTypeConfView.findViewById(R.id.scrollview);

        // Records every scroll change, so savedScrollX always holds the latest offset for the next
        // build.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                savedScrollX = scrollView.getScrollX();
            }
        });
        // Posted so the restore runs after the view is attached and laid out, not while the scroll
        // view is still unmeasured.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setScrollX(savedScrollX);
            }
        });
        TextView tv_scroll = readTypeConfView.findViewById(R.id.tv_flip_scroll);
        View line = readTypeConfView.findViewById(R.id.line);

       ColorUtil.applyBackground(readTypeConfView);
       ImageView close = readTypeConfView.findViewById(R.id.iv_close);
       ColorUtil.applyIconTint(close);
       ColorUtil.applyTextColor((TextView) readTypeConfView.findViewById(R.id.iv_title));
       ColorUtil.applyTextColor((TextView) readTypeConfView.findViewById(R.id.tv_flip_null));
       ColorUtil.applyTextColor((TextView) readTypeConfView.findViewById(R.id.tv_flip_translate));
       ColorUtil.applyTextColor(tv_scroll);
       ColorUtil.applyTextColor((TextView) readTypeConfView.findViewById(R.id.tv_flip_full));
       ColorUtil.applyTextColor((TextView) readTypeConfView.findViewById(R.id.tv_flip_page));
       // The divider uses the theme colour at 10% alpha.
       line.setBackgroundColor(ColorUtil.getAlphaColor(0.1f));

        buildView(readTypeConfView);
        addButtom(readTypeConfView);
    }

    /**
     * Gives the icon a background drawn only in the selected state: a 1dp outline with a 6dp
     * radius. Under the theme_bg_yejian7 theme the icon image is drawn at alpha 102 of 255, about
     * 40%; otherwise fully opaque. mutate() keeps this alpha from reaching other users of the same
     * drawable.
     */
    private void applyItemIconStyle(View item, ImageView icon) {
        if (item == null || icon == null) {
            return;
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, Util.getShapeRoundBg(Util.dipToPixel2(1), ColorUtil.getAlphaColor(1f), Util.dipToPixel2(6), 0));
        icon.setBackground(drawable);

        Drawable icon_drawable = icon.getDrawable();
        if ("theme_bg_yejian7".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            icon_drawable.mutate().setAlpha(102);
        } else {
            icon_drawable.mutate().setAlpha(255);
        }

    }

    /**
     * In direction 0, the required width is the five items' horizontal margins plus 69dp each. If
     * the display is wider, this item becomes an equal-weight share with no margins; otherwise it
     * keeps its layout size and the row scrolls. Direction 1 always shares the width equally, and
     * any other value leaves the item unchanged.
     */
    private void adjustItemWidth(View view) {
        //竖屏下放得下时均分宽度，横屏下始终均分
        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0) {
            int itemViewLeft = ((LinearLayout.LayoutParams) pageItemView.getLayoutParams()).leftMargin + ((LinearLayout.LayoutParams) pageItemView.getLayoutParams()).rightMargin + Util.dipToPixel2(69);
            itemViewLeft += ((LinearLayout.LayoutParams) fullItemView.getLayoutParams()).leftMargin + ((LinearLayout.LayoutParams) fullItemView.getLayoutParams()).rightMargin + Util.dipToPixel2(69);
            itemViewLeft += ((LinearLayout.LayoutParams) scrollItemView.getLayoutParams()).leftMargin + ((LinearLayout.LayoutParams) scrollItemView.getLayoutParams()).rightMargin + Util.dipToPixel2(69);
            itemViewLeft += ((LinearLayout.LayoutParams) nullItemView.getLayoutParams()).leftMargin + ((LinearLayout.LayoutParams) nullItemView.getLayoutParams()).rightMargin + Util.dipToPixel2(69);
            itemViewLeft += ((LinearLayout.LayoutParams) translateItemView.getLayoutParams()).leftMargin + ((LinearLayout.LayoutParams) translateItemView.getLayoutParams()).rightMargin + Util.dipToPixel2(69);
            if (PluginRely.getDisplayWidth() > itemViewLeft) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = 0;
                params.leftMargin = 0;
                params.weight = 1f;
                params.rightMargin = 0;
            }
        } else if (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.width = 0;
            params.leftMargin = 0;
            params.weight = 1f;
            params.rightMargin = 0;
        }
    }

    public void buildView(ViewGroup vg) {
        vg.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        pageItemView = vg.findViewById(R.id.pageturn_effect_page_id);
        fullItemView = vg.findViewById(R.id.pageturn_effect_full_id);
        scrollItemView = vg.findViewById(R.id.pageturn_effect_scroll_id);
        nullItemView = vg.findViewById(R.id.pageturn_effect_null_id);
        translateItemView = vg.findViewById(R.id.pageturn_effect_translate);
        // All five item views must be found first, because each adjustItemWidth call reads the
        // margins of every item, not just the one passed in.
        adjustItemWidth(pageItemView);
        adjustItemWidth(fullItemView);
        adjustItemWidth(scrollItemView);
        adjustItemWidth(nullItemView);
        adjustItemWidth(translateItemView);
        fullIcon = (ImageView) vg.findViewById(R.id.iv_flip_full);
        pageIcon = (ImageView) vg.findViewById(R.id.iv_flip_page);
        scrollIcon = (ImageView) vg.findViewById(R.id.iv_flip_scroll);
        nullIcon = (ImageView) vg.findViewById(R.id.iv_flip_null);
        translateIcon = (ImageView) vg.findViewById(R.id.iv_flip_translate);
        // vg is passed only to satisfy the item null check; the styling is applied to the icon
        // alone.
        applyItemIconStyle(vg, pageIcon);
        applyItemIconStyle(vg, fullIcon);
        applyItemIconStyle(vg, scrollIcon);
        applyItemIconStyle(vg, nullIcon);
        applyItemIconStyle(vg, translateIcon);

        // The tags are the integer effect values parsed from string resources, the same values
        // setPageItemSelector(int) compares against. A resource string that is not numeric would
        // throw NumberFormatException here.
        pageItemView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        fullItemView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value)));
        scrollItemView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value)));
        nullItemView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));
        translateItemView.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_translate_value)));

        // The listener in effect at this moment is captured. Calling setOnReadTypeClickListener
        // after build does not reach these item views.
        pageItemView.setOnClickListener(readTypeClickListener);
        fullItemView.setOnClickListener(readTypeClickListener);
        scrollItemView.setOnClickListener(readTypeClickListener);
        nullItemView.setOnClickListener(readTypeClickListener);
        translateItemView.setOnClickListener(readTypeClickListener);
    }

    public void setOnReadTypeClickListener(View.OnClickListener listener) {
        readTypeClickListener = listener;
    }

    /**
     * Resets all five items to unselected with their "/off" descriptions, re-applies availability
     * dimming, and finally selects selectedItemView. Passing null leaves every item unselected.
     */
    public void setPageItemSelector(View selectedItemView) {
        pageItemView.setSelected(false);
        Util.setContentDesc(pageItemView, "paging_effect_real/off");
        fullItemView.setSelected(false);
        Util.setContentDesc(fullItemView, "paging_effect_override/off");
        scrollItemView.setSelected(false);
        Util.setContentDesc(scrollItemView, "paging_effect_slide/off");
        nullItemView.setSelected(false);
        Util.setContentDesc(nullItemView, "paging_effect_none/off");
        translateItemView.setSelected(false);
        Util.setContentDesc(translateItemView, "paging_effect_translate/off");
        //横屏模式
        boolean canTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        Configuration configuration = this.getResources().getConfiguration();
        boolean isHorizontal = configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape with two-page mode on, every item except the page effect is dimmed to 0.4
        // alpha.
        if (isHorizontal && canTwoPage) {
            fullItemView.setAlpha(0.4f);
            scrollItemView.setAlpha(0.4f);
            nullItemView.setAlpha(0.4f);
            translateItemView.setAlpha(0.4f);
        } else {
            fullItemView.setAlpha(1.0f);
            scrollItemView.setAlpha(1.0f);
            nullItemView.setAlpha(1.0f);
            translateItemView.setAlpha(1.0f);
            // Outside that mode, the scroll item alone is dimmed when the book reports scrolling
            // as unsupported.
            if (pageTurnConfig!=null && pageTurnConfig.isScrollUnsupported()) {
                scrollItemView.setAlpha(0.4f);
            } else {
                scrollItemView.setAlpha(1.0f);
            }
        }
        if (selectedItemView != null)
            selectedItemView.setSelected(true);
    }

    /**
     * Examples: in landscape with two-page mode on, the page item is chosen whatever the type. The
     * scroll value with scrolling unsupported also falls back to the page item. A type matching
     * none of the five values triggers no call, so the previous selection and dimming stay as they
     * were.
     */
    public void setPageItemSelector(int type) {
        boolean canTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        Configuration configuration = this.getResources().getConfiguration();
        boolean isHorizontal = configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isHorizontal && canTwoPage) {
            setPageItemSelector(pageItemView);
        } else if (type == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
            setPageItemSelector(pageItemView);
        } else if (type == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
            setPageItemSelector(fullItemView);
        } else if (type == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
            if (pageTurnConfig!=null && pageTurnConfig.isScrollUnsupported()) {
                setPageItemSelector(pageItemView);
            } else {
                setPageItemSelector(scrollItemView);
            }
        } else if (type == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))) {
            setPageItemSelector(nullItemView);
        } else if (type == Integer.parseInt(APP.getString(R.string.pageturn_effect_translate_value))) {
            setPageItemSelector(translateItemView);
        }
    }
}
