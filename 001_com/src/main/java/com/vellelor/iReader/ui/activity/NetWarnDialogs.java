/*
 * Builds two dialogs through AlertDialogController: a user-agreement dialog whose footer text
 * carries tappable privacy-policy and user-agreement links, and a network-warning dialog with an
 * optional checkbox. Both inflate their layout with the application context and install a key
 * listener that swallows the back key. Both route footer button events to the caller's listener
 * before showing. A saved preference flag and a static in-memory flag together decide what
 * isNetWarnEnabled reports.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 用户协议与网络提示dialog
 */
public class NetWarnDialogs {

    /**
     * 用户协议
     **/
    public final static int MODE_AGREEMENT = 0;
    public final static int MODE_NET_WARN = 1;

    public static int netWarnState;
    /**
     * 与已保存的网络提示标记一同判断
     */
    public static boolean netWarnDisabled;

    /**
     * True when the saved "net_warn_key" preference is true or netWarnDisabled is set. The
     * preference defaults to false when absent, so with neither set the result is false. The
     * non-short-circuit | always reads the preference first.
     */
    public static boolean isNetWarnEnabled() {
        return SPHelper.getInstance().getBoolean("net_warn_key", false) | netWarnDisabled;
    }

    /**
     * Saves "net_warn_key" as true, so from then on isNetWarnEnabled returns true whatever
     * netWarnDisabled holds.
     */
    public static void disableNetWarn() {
        SPHelper.getInstance().setBoolean("net_warn_key", true);
    }


    /**
     * Inflates alert_user_agreement and wires the links in its bottom text before the dialog is
     * shown, so they are live on first display. It then shows the dialog through showNetDialog
     * with the title and button labels and returns the controller that is already showing.
     */
    public static AlertDialogController showUserAgreementDialog(final Activity activity, String title, String message,
                                                                String ok, String cancel, IDefaultFooterListener listenerResult) {
        AlertDialogController controller = new AlertDialogController();
        LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.alert_user_agreement, null);
        setAgreementLinks(activity, viewGroup);
        controller.setListenerResult(listenerResult);
        controller.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for KEYCODE_BACK reports that key as handled, so back presses are
                // swallowed while every other key falls through to default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        controller.showNetDialog(activity,viewGroup, title, ok, cancel,false,true);
        return controller;
    }


    /**
     * Turns the bare words 隐私政策 and 用户协议 inside tv_bottom's text into ClickableSpans that open
     * URL_PRIVACY and URL_AGREEMENT. It also tints each full 《…》 form, brackets included, with the
     * link colour. Every span position comes from indexOf on the same string resource, so that
     * text has to contain both titles in brackets. A null view changes nothing.
     */
    private static void setAgreementLinks(final Activity activity, View viewGroup) {
        if (viewGroup != null) {
            TextView tvBottom = (TextView) viewGroup.findViewById(R.id.tv_bottom);
            String text = viewGroup.getContext().getResources().getString(R.string.user_agreement_bottom1);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            String privacyTitle = "隐私政策";
            final int privacyIndex = text.indexOf(privacyTitle);
            String agreementTitle = "用户协议";
            final int agreementIndex = text.indexOf(agreementTitle);
            String bracketedPrivacy = "《" + privacyTitle + "》";
            int bracketedPrivacyIndex = text.indexOf(bracketedPrivacy);
            String bracketedAgreement = "《" + agreementTitle + "》";
            int bracketedAgreementIndex = text.indexOf(bracketedAgreement);

            // ARGB hex with a leading alpha byte, so the link tint is partly translucent.
            final int linkColor = Color.parseColor("#cc60a6f8");
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    PageRouter.startPage(activity, URL.URL_PRIVACY, null, -1, false);
                }

                @Override
                public void updateDrawState( TextPaint ds) {
                    // ClickableSpan's default drawing paints the text in ds.linkColor and
                    // underlines it, so setting linkColor before calling super makes the link use
                    // this colour instead of the theme's.
                    ds.linkColor = linkColor;
                    super.updateDrawState(ds);
                }
            }, privacyIndex,  privacyIndex + privacyTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // This span overlaps the clickable one: the brackets and the title get the colour, but
            // only the title itself reacts to taps.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(linkColor),bracketedPrivacyIndex, bracketedPrivacyIndex + bracketedPrivacy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    PageRouter.startPage(activity, URL.URL_AGREEMENT, null, -1, false);
                }

                @Override
                public void updateDrawState( TextPaint ds) {
                    ds.linkColor = linkColor;
                    super.updateDrawState(ds);
                }
            }, agreementIndex  , agreementIndex + agreementTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.setSpan(new ForegroundColorSpan(linkColor), bracketedAgreementIndex, bracketedAgreementIndex + bracketedAgreement.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tvBottom.setText(spannableStringBuilder);
            // Without LinkMovementMethod the TextView does not forward touches to
            // ClickableSpan.onClick, so the links would render but never respond.
            tvBottom.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * 网络提示弹窗
     */
    public static AlertDialogController showNetWarnDialog(Context context, String msg, String checkboxMsg, String confirmMsg,
                                                          String cancelMsg, IDefaultFooterListener listener) {
        // Inflates alert_net_warn and keeps the layout's own checkbox text unless checkboxMsg is
        // non-empty. It then shows the dialog with msg and the two button labels.
        AlertDialogController controller = new AlertDialogController();
        LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.alert_net_warn, null);
        final CheckBox checkBox = (CheckBox) viewGroup.findViewById(R.id.delete_source_checkbox);
        // Wraps the caller's listener and replaces the payload with a Boolean: the checkbox state
        // when the checkbox is visible, otherwise true, so a hidden checkbox counts as ticked. A
        // null listener turns every footer event into a no-op.
        IDefaultFooterListener listenerResult = new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                if (listener != null) {
                    listener.onEvent(which, checkBox.getVisibility() == View.VISIBLE ? checkBox.isChecked() : true);
                }
            }
        };
        if (!TextUtils.isEmpty(checkboxMsg)) {
            checkBox.setText(checkboxMsg);
        }
        controller.setListenerResult(listenerResult);
        // Same back-key swallowing as the agreement dialog.
        controller.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        controller.showDialog(context, viewGroup, msg, confirmMsg, cancelMsg, false);
        return controller;
    }
}
