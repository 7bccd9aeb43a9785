/*
 * Asks the user how to restore cloud data and reports the answer as CANCEL, RESTORE_KEEP or
 * RESTORE_REPLACE through ChoiceListener. show inflates the layout with the current activity,
 * optionally shows a keep-current-books row with a toggle, and wires both buttons. The dialog
 * itself is built and shown on the activity's UI thread, not cancelable, with the caller's dismiss
 * listener attached. Each button dismisses the dialog before calling the listener.
 */
package com.torbedor.iReader.cloud3.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

public class CloudRestoreDialog {

    public static final int RESTORE_KEEP    = 2;
    public static final int RESTORE_REPLACE = 3;
    public static final int CANCEL          = 1;
    /**
     * Its selected state holds the toggle value; the image is swapped alongside it to match.
     */
    private ImageView keepCheckBox;
    private View        unionView;
    private ZYDialog     dialog;

    /**
     * Returns without showing anything when there is no current activity. Each call builds a fresh
     * view and dialog and replaces the fields left by the previous call.
     */
    public void show(boolean showKeep, String message, final ChoiceListener listener, final DialogInterface.OnDismissListener dismissListener) {
        final Activity currActivity = APP.getCurrActivity();
        if (currActivity == null) return;
        final View root = View.inflate(currActivity, R.layout.cloud_restore_window, null);
        TextView msg = (TextView) root.findViewById(R.id.cloud_msg);
        msg.setText(message);
        unionView = root.findViewById(R.id.cloud_union);
        keepCheckBox = (ImageView) root.findViewById(R.id.cloud_keep_cur_books);
        // The row starts checked, so pressing restore without touching it gives RESTORE_KEEP.
        if (showKeep) {
            keepCheckBox.setSelected(true);
            keepCheckBox.setImageResource(R.drawable.button_check_selected);
            unionView.setVisibility(View.VISIBLE);
            unionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (keepCheckBox.isSelected()) {
                        keepCheckBox.setSelected(false);
                        keepCheckBox.setImageResource(R.drawable.button_check_default);
                    } else {
                        keepCheckBox.setSelected(true);
                        keepCheckBox.setImageResource(R.drawable.button_check_selected);
                    }

                }
            });
        } else {
            unionView.setVisibility(View.GONE);
        }
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.cloud_cancel) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onChoice(CANCEL);
                    }
                } else if (id == R.id.cloud_restore) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        // Keep is reported only when the row is visible and checked; with showKeep
                        // false the answer is always RESTORE_REPLACE.
                        boolean keepOldData = unionView != null && keepCheckBox != null
                                && unionView.getVisibility() == View.VISIBLE && keepCheckBox.isSelected();
                        listener.onChoice(keepOldData ? RESTORE_KEEP : RESTORE_REPLACE);
                    }
                }
            }
        };
        TextView tvCancel = (TextView) root.findViewById(R.id.cloud_cancel);
        TextView tvOk = (TextView) root.findViewById(R.id.cloud_restore);
        tvCancel.setOnClickListener(clickListener);
        tvOk.setOnClickListener(clickListener);
        // Both pressed states use a faint dark fill over a transparent default; cancel's shape
        // rounds only the last corner pair of the radii array and restore's only the third pair,
        // each by 8 dp.
        final int radius = Util.dipToPixel2(8);
        Drawable bgDefault = new ColorDrawable(Color.TRANSPARENT);
        Drawable bgPress = Util.getShapeRoundBg(0, 0, new float[]{0, 0, 0, 0, 0, 0, radius, radius}, 0x1A222222);
        tvCancel.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(bgDefault, bgPress));
        bgPress = Util.getShapeRoundBg(0, 0, new float[]{0, 0, 0, 0, radius, radius, 0, 0}, 0x1A222222);
        tvOk.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(bgDefault, bgPress));

        // Creation and showing are posted to the activity's UI thread; because the builder is set
        // not cancelable, the two buttons are the intended way to close it.
        currActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (currActivity == null) return;
                dialog = ZYDialog.newDialog(currActivity)
                        .setTheme(R.style.search_Dialog)
                        .setWindowFormat(PixelFormat.TRANSLUCENT)
                        .setGravity(Gravity.CENTER)
                        .setTransparent(true)
                        .setRootView(root)
                        .setCancelable(false)
                        .create();
                dialog.setOnDismissListener(dismissListener);
                dialog.show();
            }
        });

    }

    /**
     * Called once per button press with one of the three constants.
     */
    public interface ChoiceListener {

        void onChoice(int choice);
    }
}
