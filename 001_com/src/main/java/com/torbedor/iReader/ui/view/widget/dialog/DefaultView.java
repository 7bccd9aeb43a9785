/*
 * Builds the standard body, header and footer views for dialogs, each returned as a detached
 * ViewGroup for the caller to place into a dialog. The content and header inflate layouts and fill
 * in text. One footer variant wraps a GroupButtonUnSelected row. The other footer variants inflate
 * a one- or two-button bar whose clicks report to an IDefaultFooterListener with an event code and
 * a caller-supplied object. No state is kept between calls.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.GroupButtonUnSelected;
import com.torbedor.iReader.ui.extension.view.listener.OnCompoundChangeListener;

//默认布局
public class DefaultView {
    /**
     * Sentinel for getDefaultHeader's showCloseIcon, meaning no close icon; the button-group
     * footer compares its color ids against the same value written as a literal -1.
     */
    public static final int INVALID = -1;

    public DefaultView() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    //默认内容
    public static ViewGroup getDefaultContent(String str, SpannableStringBuilder ssb) {
        // Prefers the current activity so the inflated views get that activity's theme, and falls
        // back to the application context when no activity is current.
        Context context = APP.getCurrActivity();
        if (context == null) {
            context = APP.getAppContext();
        }
        // Inflated with a null parent, so the root's XML layout params are not applied; the caller
        // supplies them when attaching.
        ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(content);
        TextView msg = (TextView) content.findViewById(R.id.delete_source_show);
        // The plain string wins whenever it is non-empty; ssb is shown only when str is null or
        // empty, so passing both shows only str.
        if (!StringUtil.isEmpty(str)) {
            msg.setText(str);
        } else {
            msg.setText(ssb);
        }
        CheckBox cb = (CheckBox) content.findViewById(R.id.delete_source_checkbox);
        // The shared layout includes a checkbox, which is hidden here so only the message is
        // shown.
        cb.setVisibility(View.GONE);
        return content;
    }

    //默认头部样式
    public static ViewGroup getDefaultHeader(String title, int titleGravity, int showCloseIcon, View.OnClickListener closeClick) {
        // A null or empty title yields null, meaning no header at all, even when a close icon and
        // click handler were passed.
        if (!TextUtils.isEmpty(title)) {
            RelativeLayout header = (RelativeLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.zydialog_view_header, null);
            TextView tv = (TextView) header.findViewById(R.id.tv_title);
            tv.setText(title);
            tv.setGravity(titleGravity);
            // showCloseIcon is a drawable resource id; INVALID (-1) leaves the close view as the
            // layout defines it and attaches no click handler.
            if (showCloseIcon != INVALID) {
                ImageView iv = (ImageView) header.findViewById(R.id.iv_close);
                iv.setImageResource(showCloseIcon);
                if (closeClick != null) {
                    iv.setOnClickListener(closeClick);
                }
            }
            return header;
        }
        return null;
    }

    /**
     * Builds a row of buttons from items laid out by arrange. A color id of -1 keeps whatever
     * setColor applied just before, and any other value overrides the right, middle or left
     * button. A null listener leaves the row without a change callback.
     */
    public static ViewGroup getDefaultFooter(int arrange, Object[] items, int colorRightID, int colorCenterID, int colorLeftID, OnCompoundChangeListener listener) {
        GroupButtonUnSelected button_group = new GroupButtonUnSelected(APP.getAppContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        button_group.setLayoutParams(params);
        button_group.setColor(R.color.color_common_text_tertiary);
        button_group.setBackgroundID(R.drawable.common_buttons_l_selector, R.drawable.common_buttons_r_selector, R.drawable.common_buttons_l_selector);
        if (colorLeftID != -1)
            button_group.setColorLeft(colorLeftID);
        if (colorRightID != -1)
            button_group.setColorRight(colorRightID);
        if (colorCenterID != -1)
            button_group.setColorMiddle(colorCenterID);
        button_group.setItemValue(items);
        button_group.show(arrange);
        if (listener != null)
            button_group.setCompoundChangeListener(listener);
        return button_group;
    }

    //默认底部样式
    public static ViewGroup getDefaultFooter(IDefaultFooterListener listener) {
        // Two-button footer with the localized cancel text on the left and ok on the right; every
        // event it raises carries a null extInfo.
        return getDefaultFooter(APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), listener, null);
    }

    /**
     * A null or empty str_left gives a single right button with the single-style background;
     * otherwise the divider and left button are shown and the right button takes the right-side
     * background. Clicks call listener.onEvent with 12 for the left button and 11 for the right,
     * passing extInfo unchanged. With a null listener the buttons get no click handler.
     */
    public static ViewGroup getDefaultFooter(String str_left, String str_right, final IDefaultFooterListener listener, final Object extInfo) {
        RelativeLayout foot = (RelativeLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.zydialog_view_footer, null);
        TextView tvRight = (TextView) foot.findViewById(R.id.zy_dialog_footer_right);
        TextView tvLeft = (TextView) foot.findViewById(R.id.zy_dialog_footer_left);
        View divider = foot.findViewById(R.id.zy_dialog_footer_divider_v);
        boolean hasLeft = !StringUtil.isEmpty(str_left);
        if (!hasLeft) {
            divider.setVisibility(View.GONE);
            tvLeft.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(str_left);
            if (listener != null) {
                tvLeft.setOnClickListener(new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        listener.onEvent(12, extInfo);
                    }
                });
            }
        }
        tvRight.setText(str_right);
        tvRight.setBackgroundResource(hasLeft ? R.drawable.select_zydialog_footer_right : R.drawable.select_zydialog_footer_single);
        if (listener != null) {
            tvRight.setOnClickListener(new View.OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onClick(View v) {
                    listener.onEvent(11, extInfo);
                }
            });
        }
        // The bar height is fixed at 50 dp, converted to pixels with the application context.
        foot.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(APP.getAppContext(), 50)));
        return foot;
    }
}
