/*
 * A TextView for a main tab that swaps its text between two resource ids as it is pressed or
 * released. setIconNormal and setIconSelected store the ids, and setPressed picks the selected one
 * while pressed and, on release, the one that matches the selected state. Measure, layout and
 * layout requests are logged.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

/**
 * 按下或选中时切换图标文字的TextView
 */
public class MainTabIconTextView extends TextView {
    /**
     * Text resource ids passed to setText(int). They must be set before the first press change,
     * because setPressed uses them directly.
     */
    private int normalIcon;
    private int selectedIcon;

    public MainTabIconTextView(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MainTabIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MainTabIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LOG.I("MainTabTextView","onMeasure");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LOG.I("MainTabTextView","onLayout changed:" +changed);
    }

    // 不调用super，只记录日志
    @SuppressLint("MissingSuperCall")
    @Override
    public void requestLayout() {
        LOG.I("MainTabTextView","requestLayout");
    }

    public void setIconNormal(int icon) {
        normalIcon = icon;
    }

    public void setIconSelected(int icon) {
        selectedIcon = icon;
    }

    /**
     * Returns early when the pressed state does not change, so repeated calls with the same state
     * neither log nor reset the text.
     */
    @Override
    public void setPressed(boolean pressed) {
        if(isPressed() == pressed) return;
        super.setPressed(pressed);
        LOG.I("MainTabTextView","setPressed pressed :" +pressed +" isPressed:"+isPressed() +" this:" +this +" isSelected："+isSelected());
        // 从非选中到按下 or 从选中到选中，显示selectIcon
        if (!pressed){
            if (!isSelected())
                setText(normalIcon);
            else
                setText(selectedIcon);
        }else
            setText(selectedIcon);
    }

}
