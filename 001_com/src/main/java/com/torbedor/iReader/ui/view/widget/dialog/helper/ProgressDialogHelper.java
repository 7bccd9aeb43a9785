/*
 * Keeps one lazily built loading dialog per helper and reuses it across shows. buildDialog creates
 * it once, with a spinner and a message view from createContentView. Later showDialog calls only
 * swap the message, the cancelability and the dismiss callback, and they redo the colors when
 * night mode has flipped. A cancel listener and tag registered through setDialogListener fire at
 * most once when the dialog is cancelled, by back key or cancel(), and are cleared under a lock
 * shared with release. dismissDialog drops the dialog so the next show builds a fresh one, while
 * hide, cancel and release keep it for reuse.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 这是统一的加载进度Dialog 建议直接使用 showDialog,buildDialog以及dismissDialog
 *
 */
public class ProgressDialogHelper {

    private Context context;
    /**
     * The single dialog instance; while it is non-null, buildDialog returns it unchanged and
     * showDialog reconfigures it instead of building a new one.
     */
    private ZYDialog dialog;
    private ReentrantLock lock = null;
    private APP.ProgressDialogListener cancelListener;
    /**
     * Handed back to cancelListener when the dialog is cancelled; cleared together with it in
     * release.
     */
    private Object cancelTag;
    /**
     * Assigned in createContentView, so the reuse branch of showDialog depends on the dialog
     * having been built through buildDialog.
     */
    private TextView messageView;
    /**
     * Night-mode value the current view colors were applied for; compared with the config on each
     * reuse so colors are only restyled when the setting changed.
     */
    private boolean nightMode = false;

    public ProgressDialogHelper(Context context) {
        this.context = context;
        lock = new ReentrantLock();
    }

    public void showDialog(String msg, boolean cancelable, final DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            // Reuse branch: the caller's dismiss listener is wrapped so cancelListener is cleared
            // on any dismiss before the caller is notified.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelListener = null;
                    if (listener != null) {
                        listener.onDismiss(dialog);
                    }
                }
            });
            dialog.setCancelable(cancelable);
            messageView.setText(msg);
            if (nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                View rootView = dialog.getRootView();
                if (rootView != null) {
                    if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                        rootView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
                    } else {
                        rootView.setBackgroundResource(R.drawable.pop_list_shadow);
                    }
                    MaterialProgressBar progressBar = (MaterialProgressBar) rootView.findViewById(R.id.alert_progressBar_id);
                    progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
                }
            }
        } else {
            // Recorded before building because createContentView styles the new view from this
            // same config value.
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            dialog = buildDialog(msg, cancelable, listener);
        }
        dialog.show();
    }

    public void showDialog(String msg, final DialogInterface.OnDismissListener listener) {
        showDialog(msg, true, listener);
    }

    /**
     * Builds only when no dialog exists; otherwise msg, cancelable and listener are ignored and
     * the cached dialog is returned as is.
     */
    public ZYDialog buildDialog(String msg, boolean cancelable, DialogInterface.OnDismissListener listener) {
        if (dialog == null) {
            dialog = ZYDialog.newDialog(context).
                    setTheme(
                            R.style.DialogFullScreen).
                    setGravity(Gravity.CENTER).
                    setUseAnimation(false).
                    setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT).
                    setBackgroundResource(R.color.transparent).
                    setRadius(APP.getResources().getDimensionPixelSize(R.dimen.dialog_circle_radius)).
                    setCanceledOnTouchOutside(false).
                    setCancelable(cancelable).
                    setRootView(createContentView(msg)).
                    setOnDismissListener(listener).
                    create();
            try {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Delivers the cancel callback at most once: the listener is nulled after
                        // use, so a second cancel does nothing until setDialogListener is called
                        // again.
                        try {
                            lock.lock();
                            if (cancelListener != null) {
                                cancelListener.onCancel(cancelTag);
                                cancelListener = null;
                            }
                            lock.unlock();
                        } catch (Exception e) {

                        }
                    }
                });
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back key down is turned into cancel(), which runs the cancel listener
                        // above; returning true consumes the event.
                        if (ProgressDialogHelper.this.dialog != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            ProgressDialogHelper.this.dialog.cancel();
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {

            }


        }
        return dialog;
    }

    public ZYDialog buildDialog(String msg, DialogInterface.OnDismissListener listener) {
        return buildDialog(msg, true, listener);
    }

    /**
     * 更改显示的内容
     */
    private void updateMessage(String str) {
        // If the dialog is already visible only the text changes; otherwise it is shown, or first
        // built, as cancelable with no dismiss callback.
        if (dialog != null && dialog.isShowing()) {
            messageView.setText(str);
        } else {
            showDialog(str, true, null);
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clearing the reference makes the next show build a new dialog and re-read night mode.
        dialog = null;
    }

    /**
     * 创建dialog视图
     */

    private ViewGroup createContentView(String msg) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.base_text_progress, null);

        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            view.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            view.setBackgroundResource(R.drawable.pop_list_shadow);
        }

        MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.alert_progressBar_id);
        progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));

        messageView = (TextView) view.findViewById(R.id.alert_text_show_id);
        messageView.setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_tertiary)));
        messageView.setText(msg);
        return view;
    }

    public void release() {
        if (dialog == null) {
            return;
        }
        try {
            // Uses the same lock as onCancel so a cancel in progress and this cleanup do not
            // interleave; the dialog reference itself is kept.
            lock.lock();
            dialog.dismiss();
            cancelListener = null;
            cancelTag = null;
            lock.unlock();
        } catch (Exception e) {

        }
    }

    public void show(String msg) {
        try {
            // A null or empty message falls back to the generic loading text; any exception from
            // showing is swallowed.
            if (msg == null || msg.equals("")) {
                updateMessage(APP.getString(R.string.tip_loading));
            } else {
                updateMessage(msg);
            }
        } catch (Exception e) {

        }
    }

    public void cancel() {
        if (dialog == null)
            return;
        // Goes through the OnCancelListener, so a registered cancel callback fires, unlike hide.
        dialog.cancel();
    }

    public void hide() {
        if (dialog == null)
            return;
        // Plain dismiss, so the cancel callback does not fire; an empty message is then posted
        // through APP.
        dialog.dismiss();
        APP.sendEmptyMessage(920008);
    }

    public void setDialogListener(APP.ProgressDialogListener listener, Object tag) {
        // Kept until a cancel consumes them, release clears them, or a reuse-branch dismiss clears
        // the listener.
        cancelListener = listener;
        cancelTag = tag;
    }

    public boolean isDialogProgressShown() {
        if (dialog == null) return false;
        return dialog.isShowing();
    }

    public APP.ProgressDialogListener getDialogListener() {
        return cancelListener;
    }
}
