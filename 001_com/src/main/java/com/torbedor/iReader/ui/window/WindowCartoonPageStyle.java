/*
 * Builds the comic reader's page-style panel at the bottom of WindowBase. It holds a screen-adjust
 * row and two buttons that choose vertical or horizontal paging. build attaches whatever click
 * listeners are held at that moment, so setOnScreenClickListener and setOnPageStyleClickListener
 * must come first. After build, callers set the screen row's icon and text, enable each paging
 * button from a mode value, and mark the chosen button.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;

public class WindowCartoonPageStyle extends WindowBase {

    private ImageView screenIcon;
    private TextView screenText;
    private TextView pageVButton;
    private TextView pageHButton;
    private OnClickListener screenClickListener;
    private OnClickListener pageStyleClickListener;
    private ConfigChanger configChanger;

    public WindowCartoonPageStyle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowCartoonPageStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowCartoonPageStyle(Context context) {
        super(context);
    }

    @Override
    public void build(int style) {
        super.build(style);
        enableAnimation();
        ViewGroup contentLayout = (ViewGroup) mInflater.inflate(R.layout.cartoon_read_page_style, null);
        // 屏幕
        View adjustLayout = contentLayout.findViewById(R.id.adjust_screen_ll);
        screenIcon = (ImageView) contentLayout.findViewById(R.id.adjust_screen_iv);
        screenText = (TextView) contentLayout.findViewById(R.id.adjust_screen_tv);
        // The "SCREEN" tag lets a shared listener tell the screen row apart from other views.
        adjustLayout.setTag("SCREEN");
        adjustLayout.setOnClickListener(screenClickListener);

        // 风格
        pageVButton = (TextView) contentLayout.findViewById(R.id.cartoon_menu_page_v);
        pageHButton = (TextView) contentLayout.findViewById(R.id.cartoon_menu_page_h);
        pageVButton.setOnClickListener(pageStyleClickListener);
        pageHButton.setOnClickListener(pageStyleClickListener);

        addButtom(contentLayout);
    }

    /**
     * Does nothing before build, while the views are still null.
     */
    public void setAdjustScreenStatus(int adjustScreenIconRes, String adjustScreenText) {
        if (screenIcon != null && screenText != null) {
            screenIcon.setImageResource(adjustScreenIconRes);
            screenText.setText(adjustScreenText);
        }
    }

    /**
     * Night mode checks options 1 (horizontal) and 2 (vertical), and day mode checks 4 and 8. For
     * example, a daytime mode for which hasReadModeOption reports only 4 enables the horizontal
     * button and disables the vertical one. This needs build first.
     */
    public void setModeSwitchEnable(boolean isNight, int mode) {
        if (isNight) {
            if (CartoonHelper.hasReadModeOption(mode, 1))
                pageHButton.setEnabled(true);
            else
                pageHButton.setEnabled(false);

            if (CartoonHelper.hasReadModeOption(mode, 2))
                pageVButton.setEnabled(true);
            else
                pageVButton.setEnabled(false);
        } else {
            if (CartoonHelper.hasReadModeOption(mode, 4))
                pageHButton.setEnabled(true);
            else
                pageHButton.setEnabled(false);

            if (CartoonHelper.hasReadModeOption(mode, 8))
                pageVButton.setEnabled(true);
            else
                pageVButton.setEnabled(false);
        }
    }

    /**
     * The chosen button gets the bg2 background and the #e8554d text colour, and the other gets
     * bg1 and #999999. Padding is set again after each background change, since setting a
     * background resource can replace a view's padding with the drawable's.
     */
    public void setPageItemSelector(boolean isVerticalPage) {
        int paddings = APP.getResources().getDimensionPixelSize(R.dimen.paddingTop);
        if (!isVerticalPage) {
            pageHButton.setBackgroundResource(R.drawable.menu_read_style_bg2);
            pageHButton.setTextColor(Color.parseColor("#e8554d"));
            pageHButton.setPadding(0, paddings, 0, paddings);

            pageVButton.setBackgroundResource(R.drawable.menu_read_style_bg1);
            pageVButton.setTextColor(Color.parseColor("#999999"));
            pageVButton.setPadding(0, paddings, 0, paddings);


        } else {
            pageVButton.setBackgroundResource(R.drawable.menu_read_style_bg2);
            pageVButton.setTextColor(Color.parseColor("#e8554d"));
            pageVButton.setPadding(0, paddings, 0, paddings);

            pageHButton.setBackgroundResource(R.drawable.menu_read_style_bg1);
            pageHButton.setTextColor(Color.parseColor("#999999"));
            pageHButton.setPadding(0, paddings, 0, paddings);
        }
    }

    public void setOnScreenClickListener(OnClickListener l) {
        screenClickListener = l;
    }

    public void setOnPageStyleClickListener(OnClickListener l) {
        pageStyleClickListener = l;
    }
}
