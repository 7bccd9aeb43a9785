/*
 * Shows a bottom bar with two text options, a left one and a right one, that share a single click
 * listener. That listener tells them apart by the MENU_LEFT or MENU_RIGHT tag on the view it
 * receives. The listener is wired during build(), so setListener must be called first. The bar
 * fades in over 300 ms and out over 200 ms, and it keeps its final opacity afterwards.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

@SuppressLint("ViewConstructor")
public class WindowMenuSkinOption extends WindowBase {

    /**
     * Tag values set on the two option views. Compare them with v.getTag() in the click listener.
     */
    public static final String MENU_LEFT = "menu_left";
    public static final String MENU_RIGHT = "menu_right";

    private TextView leftView, rightView;
    private View.OnClickListener clickListener;

    public WindowMenuSkinOption(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowMenuSkinOption(Activity context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public WindowMenuSkinOption(Activity context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Read only in build(). Calling this after build() does not rewire the existing views.
     */
    public void setListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void build(int theme) {
        super.build(theme);
        // Sets the bottom area's colour directly. setButtomBackground is overridden as a no-op, so
        // callers cannot replace it.
        mButtomLayout.setBackgroundColor(APP.getResources().getColor(R.color.menu_bg));
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.skin_option_stub_layout, null);
        leftView = (TextView) root.findViewById(R.id.skin_option_left);
        rightView = (TextView) root.findViewById(R.id.skin_option_right);
        leftView.setTag(MENU_LEFT);
        rightView.setTag(MENU_RIGHT);
        leftView.setOnClickListener(clickListener);
        rightView.setOnClickListener(clickListener);
        addButtom(root);
    }

    @Override
    public void onEnterAnimation() {
        Animation aa = new AlphaAnimation(0, 1);
        aa.setDuration(300);
        // With fill-after, the bar stays fully visible after the fade-in, and fully transparent
        // after the close.
        aa.setFillAfter(true);
        onStartButtomAnimation(aa);
    }

    @Override
    public void onCloseAnimation() {
        Animation aa = new AlphaAnimation(1, 0);
        aa.setDuration(200);
        aa.setFillAfter(true);
        onCloseButtomAnimation(aa);
    }

    @Override
    public void setButtomBackground(int resid) {
    }

}
