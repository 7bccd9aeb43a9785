/*
 * Base class for a focusable popup that also closes on touches outside it, and whose content view
 * sends key and touch events to handlers. Every constructor calls init. init installs the key and
 * touch listeners on the content view and makes it focusable in touch mode, so the view can
 * receive key events. Every show method sets the window focusable again before showing it. Menu
 * and Search dismiss the popup on key press and Back dismisses it on release. Subclasses supply
 * onShown, bindViews and onOutsideTouch.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow implements OnClickListener {

    /**
     * Defaults to full width, height wrapping the content, and a focusable window.
     */
    public BasePopupWindow(View contentView) {
        super(contentView, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        init(contentView);
    }

    public BasePopupWindow(View contentView, int width, int height,
                           boolean focus) {
        super(contentView, width, height, focus);
        init(contentView);
    }

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        init(contentView);
    }

    /**
     * The window must be focusable for the content view's key listener to receive Back, Menu and
     * Search.
     */
    private void init(View contentView) {
        setFocusable(true);
        setOutsideTouchable(true);
        contentView.setOnKeyListener(keyListener);
        contentView.setOnTouchListener(touchListener);
        update();
    }

    /**
     * Does not call super.update(), so it only re-applies the focus flags and never moves or
     * resizes a showing window.
     */
    @Override
    public void update() {
        setFocusable(true);
        getContentView().setFocusableInTouchMode(true);
        getContentView().setFocusable(true);
    }

    public abstract void onShown();

    public abstract void bindViews(View view);

    public abstract void onOutsideTouch(View v, MotionEvent event);

    protected int getContentHeight() {
        return getContentView().getHeight();
    }

    /**
     * Inflates with a null root, so the popup's constructor width and height size the view rather
     * than a parent's layout params.
     */
    public static View inflateView(Context context, int contentView) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(contentView, null);
    }

    public void showAtBottom(View aView) {
        setFocusable(true);
        super.showAtLocation(aView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Gravity 0 measures the offsets from the top-left of the parent's window, so yOffset is
     * pixels down from the top.
     */
    public void showAtOffset(View aView, int yOffset) {
        setFocusable(true);
        super.showAtLocation(aView, 0, 0, yOffset);
    }

    @Override
    public void dismiss() {

        super.dismiss();
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        setFocusable(true);
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(View anchor) {
        setFocusable(true);
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        setFocusable(true);
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Returns true, so every key event on the content view is consumed, including keys that
     * handleKeyEvent ignores.
     */
    private OnKeyListener keyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            handleKeyEvent(keyCode, event);
            return true;
        }
    };

    /**
     * Only negative positions are invalid; 0 is a valid position.
     */
    public boolean isInvalidPosition(int posii) {
        return posii < 0;
    }

    /**
     * Every touch on the content view is passed to onOutsideTouch and consumed, so child views get
     * no touch through this listener.
     */
    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            onOutsideTouch(v, event);
            return true;
        }
    };

    /**
     * Back acts only on ACTION_UP, so its press does not dismiss the popup before its release
     * arrives; any other key or action does nothing here.
     */
    public void handleKeyEvent(int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {

                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_SEARCH:
                        dismiss();
                        break;
                }
                break;

            case KeyEvent.ACTION_UP:

                switch (keyCode) {

                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        break;
                }
                break;
        }
    }
}
