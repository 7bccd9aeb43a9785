/*
 * Builds a one-row strip of buttons, one per MenuItem, at a fixed size and left/top offset inside
 * the window root, and sends each tapped button's MenuItem to the registered
 * ListenerHorizontalMenu. Only the first constructor supplies items and geometry, so a window made
 * with the XML-style constructors builds an empty strip with zero size. build() must run before
 * the animation methods or contains(), because all three use the container it creates. The enter
 * and close fades both last 100 ms, and only the close fade reports to mAnimationListener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

public class WindowHorizontal extends AbsWindow {

    private LinearLayout container;

    private ArrayList<MenuItem> items;

    private int leftMargin, topMargin;

    private int width, height;

    private ListenerHorizontalMenu horizontalMenuListener;

    /**
     * Values are stored as given and read only in build(). w and h go straight into
     * RelativeLayout.LayoutParams, so they may be pixel sizes or the MATCH_PARENT/WRAP_CONTENT
     * constants, and the list is kept by reference.
     */
    public WindowHorizontal(Context context, ArrayList<MenuItem> menuItems, int leftMargin, int topMargin, int w, int h) {
        super(context);
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.width = w;
        this.height = h;
        this.items = menuItems;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void build(int theme) {
        super.build(theme);
        disableAnimation();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        Context con = getContext();
        container = new LinearLayout(con);
        container.setLayoutParams(lp);
        container.setBackgroundResource(R.drawable.shape_toast_bg);
        // Every button has weight 1 in the horizontal row, so the strip width is split evenly. For
        // example, 300 px across three items gives roughly 100 px each.
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        itemLp.weight = 1;
        // A null list is treated as empty, which leaves a bare background strip with no buttons.
        int count = items == null ? 0 : (items.size());
        for (int i = 0; i < count; ++i) {
            MenuItem item = items.get(i);
            Button button = new Button(con);
            button.setTextColor(con.getResources().getColor(R.color.color_dark_text_secondary));
            button.setSingleLine();
            button.setGravity(Gravity.CENTER);
            // The item's image resource becomes the button background, replacing the default
            // button look.
            button.setBackgroundResource(item.mImageId);
            button.setText(item.mName);
            container.addView(button, itemLp);
            // The tag is the only link from a button back to its MenuItem, and the click listener
            // reads it.
            button.setTag(item);
            button.setOnClickListener(itemClickListener);
        }
        addRoot(container);
    }

    @Override
    public void onEnterAnimation() {
        AlphaAnimation a = new AlphaAnimation(0.5f, 1);
        a.setDuration(100);
        container.startAnimation(a);
    }

    @Override
    public void onCloseAnimation() {
        // Fades from 0.8 rather than full opacity to transparent, and the inherited
        // mAnimationListener is told when the fade ends.
        AlphaAnimation a = new AlphaAnimation(0.8f, 0);
        a.setDuration(100);
        a.setAnimationListener(mAnimationListener);
        container.startAnimation(a);
    }

    @Override
    protected boolean contains(float x, float y) {
        // Uses the container's bounds in its parent's coordinates. Rect.contains includes the left
        // and top edges and excludes the right and bottom, and the touch point is truncated to
        // ints first.
        Rect r = new Rect(container.getLeft(), container.getTop(), container.getRight(), container.getBottom());
        return r.contains((int) x, (int) y);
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
            // With no listener set, taps are silently ignored.
            if (horizontalMenuListener != null) {
                horizontalMenuListener.onHorizontalMenu(item);
            }
        }
    };

    public void setListenerHorizontalMenu(ListenerHorizontalMenu l) {
        horizontalMenuListener = l;
    }
}
