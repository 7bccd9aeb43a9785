/*
 * A popup window holding an open and a close text view, both found by id in its content view. Both
 * views share one click listener, which forwards the tapped view to an optional OnClickCallback.
 * Each constructor hands its arguments to BasePopupWindow and then binds the views. onOutsideTouch
 * dismisses the popup when a press lands outside its bounds.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.ui.view.widget.base.BasePopupWindow;

public class SwitchPopupWindow extends BasePopupWindow {

    interface OnClickCallback {
        void onClick2(View mView);
    }


    public TextView getOpenTextView() {
        return openTextView;
    }

    public TextView getCloseTextView() {
        return closeTextView;
    }

    private TextView openTextView;
    private TextView closeTextView;

    /**
     * bindViews runs after super returns, and by then the clickListener field initializer has run,
     * so both text views get a non-null listener.
     */
    public SwitchPopupWindow(View contentView) {
        super(contentView);
        bindViews(contentView);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SwitchPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        bindViews(contentView);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SwitchPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        bindViews(contentView);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onOutsideTouch(View mView, MotionEvent mEvent) {
        // Only a press (ACTION_DOWN) while the popup is showing can dismiss it; moves and releases
        // are ignored.
        if (isShowing()) {
            if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
                int _x = (int) mEvent.getX();
                int _y = (int) mEvent.getY();
                if (isOutside(_x, _y)) {
                    dismiss();
                }
            }
        }
    }

    /**
     * Bounds are inclusive: with a width of 200, x values of 0 and 200 are inside, while -1 and
     * 201 are outside. The same rule applies to y against getHeight.
     */
    public boolean isOutside(int _x, int _y) {
        if (_y < 0 || _x < 0 || _y > getHeight() || _x > getWidth()) {
            return true;
        }
        return false;
    }


    private OnClickCallback clickCallback;

    public void setClickCallback(OnClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onClick(View view) {
            // With no callback set, taps on either view do nothing; the callback tells the two
            // apart by the view it receives.
            if (clickCallback != null)
                clickCallback.onClick2(view);
        }
    };

    @Override
    public void onShown() {
    }


    @Override
    public void bindViews(View contentView) {
        // Both ids must exist in contentView, or the setOnClickListener calls below throw on a
        // null view.
        openTextView = (TextView) contentView.findViewById(R.id.switch_open_tv);
        closeTextView = (TextView) contentView.findViewById(R.id.switch_close_tv);
        openTextView.setOnClickListener(clickListener);
        closeTextView.setOnClickListener(clickListener);
    }

    public void setOpenText(String openText) {
        openTextView.setText(openText);
    }

    public void setCloseText(String closeText) {
        closeTextView.setText(closeText);
    }
}
