/*
 * Keeps a menu's listener, requested size and margins in protected fields for subclasses, which
 * build the view in getMenuView. The context is held weakly, so get() may return null once the
 * context is gone. Implementations of getMenuView that read mContextRef need setContextRef to have
 * been called first. Nothing here sets the padding fields or the right and bottom margins, so they
 * stay 0 unless a subclass sets them.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * A menu of a TitleBar: it makes its view (getMenuView) in the bar's context, which the bar hands
 * in through setContextRef, and keeps the margins that the bar lays it out with.
 */
public abstract class Menu<T extends View> {

    public interface OnMenuItemListener {
        void onMenuItemClick(View v);
    }

    protected WeakReference<Context> mContextRef;
    protected T mView;
    protected OnMenuItemListener mOnMenuItemListener;
    /**
     * Requested size as given to the constructor; 0 when the no-argument constructor is used.
     */
    protected int mWidth;
    protected int mHeight;
    protected int mLeftMargin;
    protected int mTopMargin;
    protected int mRightMargin;
    protected int mBottomMargin;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;

    public Menu() {
    }

    public Menu(OnMenuItemListener listener, int width, int height) {
        mOnMenuItemListener = listener;
        mWidth = width;
        mHeight = height;
    }

    /** offsetLeft and offsetTop become the menu's left and top margins in the bar. */
    public Menu(OnMenuItemListener listener, int width, int height, int offsetLeft, int offsetTop) {
        this(listener, width, height);
        mLeftMargin = offsetLeft;
        mTopMargin = offsetTop;
    }

    public abstract T getMenuView();

    public void setContextRef(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public int getTopMargin() {
        return mTopMargin;
    }

    public int getRightMargin() {
        return mRightMargin;
    }

    public int getBottomMargin() {
        return mBottomMargin;
    }

    /** The rightmost menu of a bar stands flush with the bar's end: its right margin is dropped. */
    public static void resetMenuRightMargin(View view) {
        // A null view, or layout params without margins, are left untouched.
        ViewGroup.LayoutParams lp = view == null ? null : view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).rightMargin = 0;
        }
    }
}
