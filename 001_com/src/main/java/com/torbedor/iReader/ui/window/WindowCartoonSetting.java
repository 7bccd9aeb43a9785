/*
 * Builds a bottom settings panel with a "more settings" area and two paging-mode buttons, all
 * sharing a single click listener. Each of the three views carries a TAG_* string so that listener
 * can tell them apart through getTag(). setOnSettingClickListener must be called before build,
 * because build copies the listener field onto the views at that moment. setReadModeByPage then
 * switches which button is selected and enabled, and updates their content descriptions to match.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

/** 底部更多设置 */

public class WindowCartoonSetting extends WindowBase
{

    /**
     * Tag values set on the clickable views; the shared listener compares getTag() against these
     * to decide which control was pressed.
     */
    public static final String TAG_LEFT = "LEFT";
    public static final String TAG_RIGHT = "RIGHT";
    public static final String TAG_SETTING = "SETTING";
    private ViewGroup settingMoreLayout;
    private TextView leftButton;
    private TextView rightButton;
    private View.OnClickListener settingClickListener;

    public WindowCartoonSetting(Context context)
    {
        super(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public WindowCartoonSetting(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public WindowCartoonSetting(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Inflates the panel with no parent, binds the three clickable views with their tags and
     * listener, and hands the panel to addButtom.
     */
    public void build(int resId)
    {
        super.build(resId);
        enableAnimation();
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_cartoon_setting, null);
        settingMoreLayout = (ViewGroup) view.findViewById(R.id.ll_setting_more);
        // The listener is read here, so one set after build never reaches these views and they
        // keep null.
        settingMoreLayout.setOnClickListener(settingClickListener);
        settingMoreLayout.setTag(TAG_SETTING);
        leftButton = (TextView) view.findViewById(R.id.tv_left);
        leftButton.setTag(TAG_LEFT);
        leftButton.setOnClickListener(settingClickListener);
        rightButton = (TextView) view.findViewById(R.id.tv_right);
        rightButton.setOnClickListener(settingClickListener);
        rightButton.setTag(TAG_RIGHT);
        addButtom(view);
    }

    /**
     * 设置点击对象
     * @param clickListener
     */
    public void setOnSettingClickListener(View.OnClickListener clickListener)
    {
        // Stores the listener for the next build call; views that are already built are not
        // updated.
        settingClickListener = clickListener;
    }

    /**
     * 设置阅读模式
     * @param mode 是否左右翻页
     * @param orientationPortrait 未选中的翻页按钮是否可用
     */
    public void setReadModeByPage(boolean mode, boolean orientationPortrait)
    {
        // The chosen mode's button is always selected and enabled, and the other one's enabled
        // state follows orientationPortrait. Example: mode=false, orientationPortrait=false
        // selects and enables the left button and disables the right one.
        if (mode)
        {
            rightButton.setEnabled(true);
            rightButton.setSelected(true);
            leftButton.setSelected(false);
            leftButton.setEnabled(orientationPortrait);
        }
        else
        {
            leftButton.setEnabled(true);
            leftButton.setSelected(true);
            rightButton.setSelected(false);
            rightButton.setEnabled(orientationPortrait);
        }
        String rightButtonDesc;
        String leftButtonDesc;
        // Descriptions mirror the selection above: "on" goes to the selected button and "off" to
        // the other.
        if (mode)
        {
            rightButtonDesc = "left_right_paging/on";
            leftButtonDesc = "up_down_paging/off";
        }
        else
        {
            rightButtonDesc = "left_right_paging/off";
            leftButtonDesc = "up_down_paging/on";
        }
        Util.setContentDesc(rightButton, rightButtonDesc);
        Util.setContentDesc(leftButton, leftButtonDesc);
    }

    public void onEnterAnimation()
    {
        super.onEnterAnimation();
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setFillAfter(true);
        animation.setDuration(200L);
    }

    public void onCloseAnimation()
    {
        super.onCloseAnimation();
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setFillAfter(true);
        animation.setDuration(200L);
    }

}
