/*
 * Shows a vertical, scrollable list popup pinned 16 dp from the parent's right edge, below a
 * header-height offset plus a configurable top margin. Each row shows an item's name, icon,
 * enabled state and an optional badge count. The setters only store values, so they must be called
 * before build() to take effect. Taps send the row's MenuItem to ListenerSite. The open and close
 * animations are picked from the gravity and blocked while the animating flag is set.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

public class WindowListSite extends AbsWindow {

    private ArrayList<MenuItem> items;

    private int width, height;

    /**
     * Only Gravity.TOP and Gravity.BOTTOM select an animation. Any other value makes the popup
     * appear and close without one.
     */
    private int gravity = Gravity.TOP;

    /**
     * Passed to TextView.setTextSize, which reads a plain float as sp.
     */
    private float textSize = 14;

    private ListenerSite siteListener;

    private ScrollView scrollView;

    private int topMargin;

    /**
     * Zero means no custom background, and build() then falls back to read_menu_bg.
     */
    private int backgroundBody;

    /**
     * Set when an enter or close animation starts. Only the enter animation's own listener clears
     * it. While it is true, both animation methods return at once, so a close requested during the
     * 200 ms entry is skipped.
     */
    private boolean animating;

    private boolean isTxt;

    public WindowListSite(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowListSite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowListSite(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Overrides the base setter but only records the value. It decides which animation pair is
     * used and does not lay anything out.
     */
    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
    }

    public void setBackgroundBody(int backgroundBody) {
        this.backgroundBody = backgroundBody;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setIsTXT(boolean b) {
        isTxt = b;
    }

    @SuppressLint("InflateParams")
    @Override
    public void build(int theme) {
        super.build(theme);
        enableAnimation();
        // Inflated without a parent, so the XML root's layout params are dropped and replaced
        // further down.
        ScrollView root = (ScrollView) mInflater.inflate(R.layout.read_class2, null);
        root.setBackgroundResource(backgroundBody == 0 ? (R.color.read_menu_bg) : backgroundBody);
        scrollView = root;
        LinearLayout body = (LinearLayout) root.findViewById(R.id.class_body);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        int count = items == null ? 0 : items.size();
        for (int i = 0; i < count; ++i) {
            MenuItem item = items.get(i);
            LinearLayout menu = (LinearLayout) mInflater.inflate(R.layout.pop_read_more_item, null);
            menu.setOnClickListener(itemClickListener);
            menu.setTag(item);
            TextView textView = (TextView) menu.findViewById(R.id.item_name);
            textView.setText(item.mName);
            textView.setTextSize(textSize);
            // Only the label is disabled. The row keeps its click listener, so a disabled item
            // still reaches ListenerSite when tapped.
            textView.setEnabled(item.mEnable);
            ImageView image = (ImageView) menu.findViewById(R.id.item_image);
            image.setImageResource(item.mImageId);
            // The badge is shown only for positive counts and is capped in text. For example, 5
            // shows "5", 150 shows "99+", and 0 leaves the badge as inflated.
            if (item.mRedpointNum > 0) {
                TextView redpoint_num = (TextView) menu.findViewById(R.id.item_redpoint_num);
                redpoint_num.setVisibility(View.VISIBLE);
                redpoint_num.setText(item.mRedpointNum > 99 ? "99+" : "" + item.mRedpointNum);
            }
            body.addView(menu, p);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,
                height == 0 ? LayoutParams.WRAP_CONTENT : height);
        // The header height is added here. For example, topMargin 10 with a 48 px header puts the
        // list 58 px from the top.
        lp.topMargin = topMargin + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The 16 is in dp and is converted to pixels, so the gap from the right edge stays the
        // same across screen densities.
        lp.rightMargin = Util.dipToPixel(getContext(), 16);
        root.setLayoutParams(lp);
        addRoot(root);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            if (siteListener != null) {
                siteListener.onSite(item);
            }
        }
    };

    @Override
    public void onEnterAnimation() {
        if (animating) {
            return;
        }
        Animation a = null;
        // Loads a top or bottom open animation from gravity. With neither, the animation stays
        // null and animating stays false.
        if (gravity == Gravity.TOP) {
            a = AnimationUtils.loadAnimation(getContext(), R.anim.pop_top_open);
        } else if (gravity == Gravity.BOTTOM) {
            a = AnimationUtils.loadAnimation(getContext(), R.anim.pop_bottom_open);
        }
        if (a != null) {
            animating = true;
            // Overrides whatever duration the XML animation declares.
            a.setDuration(200);
            a.setAnimationListener(new Animation.AnimationListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
            scrollView.startAnimation(a);
        }
    }

    @Override
    public void onCloseAnimation() {
        if (animating) {
            return;
        }
        Animation a = null;
        if (gravity == Gravity.TOP) {
            a = AnimationUtils.loadAnimation(getContext(), R.anim.pop_top_close);
        } else if (gravity == Gravity.BOTTOM) {
            a = AnimationUtils.loadAnimation(getContext(), R.anim.pop_bottom_close);
        }
        if (a != null) {
            animating = true;
            a.setDuration(200);
            // The end of the close animation goes to the inherited mAnimationListener rather than
            // a local one, so animating is not reset here.
            a.setAnimationListener(mAnimationListener);
            scrollView.startAnimation(a);
        }
    }

    @Keep
    @Deprecated
    public void setMargin(int leftMargin, int topMargin) {
        // leftMargin is ignored. The header height is subtracted so that build() adding it back
        // gives the requested top. For example, 100 with a 48 px header stores 52, and build()
        // ends at 100.
        this.topMargin = topMargin - getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
    }

    @Override
    protected boolean contains(float x, float y) {
        int left = scrollView.getLeft();
        int top = scrollView.getTop();
        int height = scrollView.getHeight();
        // Strict comparisons leave the list's own edges outside the hit area. The scrollView
        // exists only after build().
        if (x > left && x < left + scrollView.getWidth() && y > top && y < top + height) {
            return true;
        }
        return false;
    }

    public void setListenerSite(ListenerSite l) {
        siteListener = l;
    }

    /**
     * The raw offset below the header. Unlike setMargin, it is not adjusted for the header height.
     */
    public void setTopMargin(int margin) {
        topMargin = margin;
    }
}
