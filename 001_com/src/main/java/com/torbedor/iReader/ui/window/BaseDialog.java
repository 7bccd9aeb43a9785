/*
 * Applies the gravity and width twice. onCreate writes them into the window attributes, and each
 * show sets them again through setLayout and setGravity, forcing the height to wrap its content.
 * Subclasses change placement only by overriding the two getters, which are read afresh each time.
 */
package com.torbedor.iReader.ui.window;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog whose window stands where getDialogGravity says (the bottom by default) and is as wide
 * as getDialogWidth says (wrap by default; -1 fills the screen's width).
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = getDialogGravity();
            params.width = getDialogWidth();
            window.setAttributes(params);
        }
    }

    @Override
    public void show() {
        // Sizing runs after super.show, on the window the show has set up; the height is always
        // WRAP_CONTENT here, whatever the attributes held before.
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(getDialogGravity());
        }
    }

    protected int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    protected int getDialogWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
