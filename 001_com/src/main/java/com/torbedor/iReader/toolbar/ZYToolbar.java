package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;

/**
 * The app's title bar: a support Toolbar that can reach under a transparent status bar
 * (immersive), show custom views in the title and on the right, and tint its icons and title
 * with one color.
 */
public class ZYToolbar extends Toolbar implements com.torbedor.iReader.theme.listener.OnThemeChangedListener {
    private boolean immersive;
    private int statusBarHeight;
    private int coverColor;
    private Integer filterColor;
    private boolean headOffset;
    private CharSequence title;
    private boolean showTitle = true;
    private final Paint coverPaint = new Paint();
    private Drawable hiddenNavigationIcon;

    public ZYToolbar(Context context) {
        super(context);
        init();
    }

    public ZYToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZYToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        setWillNotDraw(false);
        if (title != null) {
            super.setTitle(showTitle ? title : null);
        }
        // The back arrow; a page without one takes it away (setNavigationIcon(null)).
        if (getNavigationIcon() == null) {
            setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        }
    }

    /** Reaches under a transparent status bar: the status bar's height is added on top. */
    public void setImmersive(boolean immersive) {
        if (this.immersive == immersive) {
            return;
        }
        this.immersive = immersive;
        int top = getPaddingTop() + (immersive ? statusBarHeight : -statusBarHeight);
        setPadding(getPaddingLeft(), Math.max(0, top), getPaddingRight(), getPaddingBottom());
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height += immersive ? statusBarHeight : -statusBarHeight;
            setLayoutParams(lp);
        }
        invalidate();
    }

    /** The color laid over the status bar area while immersive. */
    public void setCoverColor(int color) {
        coverColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (immersive && coverColor != 0) {
            coverPaint.setColor(coverColor);
            canvas.drawRect(0, 0, getWidth(), statusBarHeight, coverPaint);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        super.setTitle(showTitle ? title : null);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    public void setShowTitle(boolean show) {
        showTitle = show;
        super.setTitle(show ? title : null);
    }

    /** Shows or hides the navigation (back) button. */
    public void setNavigationEnabled(boolean enabled) {
        if (!enabled && getNavigationIcon() != null) {
            hiddenNavigationIcon = getNavigationIcon();
            setNavigationIcon(null);
        } else if (enabled && getNavigationIcon() == null && hiddenNavigationIcon != null) {
            setNavigationIcon(hiddenNavigationIcon);
        }
    }

    /** Tints the navigation, overflow and menu icons and the title with one color. */
    public void setColorFilter(int color) {
        filterColor = color;
        applyColorFilter();
    }

    /** Applies the tint again, for icons and menu items that the theme change brought. */
    public void onThemeChanged(boolean changed) {
        if (changed) {
            applyColorFilter();
            invalidate();
        }
    }

    private void applyColorFilter() {
        if (filterColor == null) {
            return;
        }
        int color = filterColor;
        tint(getNavigationIcon(), color);
        tint(getOverflowIcon(), color);
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            tint(menu.getItem(i).getIcon(), color);
        }
        setTitleTextColor(color);
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /** Whether the content has scrolled under the bar. */
    public void setHeadOffsetState(boolean offset) {
        headOffset = offset;
    }

    public boolean isHeadOffset() {
        return headOffset;
    }

    /** Puts a view where the title stands, after the navigation button. */
    public void addTitleView(View view, Toolbar.LayoutParams params) {
        if (params == null) {
            params = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        addView(view, params);
    }

    /** Puts a view on the right end of the bar. */
    public void addCustomView(View view) {
        addView(view, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void addMenuView(View view) {
        addCustomView(view);
    }

    /** Puts the playing-audio indicator on the right end of the bar. */
    public void addPlayTrendsView(View view) {
        addCustomView(view);
    }
}
