/*
 * Wraps an inflated AppCompatCheckBox and a disabled icon in a horizontal LinearLayout that takes
 * the taps itself and tracks checked, unchecked or disabled in checkStatus. A tap goes through
 * onClick to performToggle, which flips the inner box unless the state is disabled, and then
 * reports the new value to an ActionClickedListener. setCheckStatus swaps between showing the box
 * and showing the disabled icon.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ThreeStateCheckBox extends LinearLayout implements View.OnClickListener {
    public interface ActionClickedListener {
        void onActionClicked(boolean checked);

    }

    public static final int STATE_UNCHECKED = 0;
    public static final int STATE_CHECKED = 1;
    public static final int STATE_DISABLED = 2;
    /**
     * Computed from the application context when the class is first loaded, so APP.getAppContext()
     * must be ready before any instance or constant is used.
     */
    public static final int PADDING = Util.dipToPixel(APP.getAppContext(), 3);
    public static final int ICON_SIZE = Util.dipToPixel(APP.getAppContext(), 20);
    private AppCompatCheckBox checkBox;
    private ImageView disabledIcon;
    /**
     * Starts at STATE_UNCHECKED (0). setChecked changes only the inner box, so this can drift from
     * getCheckBox().isChecked().
     */
    private int checkStatus;
    private ActionClickedListener actionClickedListener;

    public ThreeStateCheckBox(Context context) {
        this(context, null);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(PADDING, PADDING, PADDING, PADDING);

        disabledIcon = new ImageView(context);
        disabledIcon.setImageResource(R.drawable.icon_disabled);
        LayoutParams params = new LayoutParams(ICON_SIZE, ICON_SIZE);
        params.gravity = Gravity.CENTER;
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.menu_setting_item_summary_margin_top);
        disabledIcon.setLayoutParams(params);
        disabledIcon.setClickable(false);
        disabledIcon.setFocusable(false);
        disabledIcon.setFocusableInTouchMode(false);
        disabledIcon.setVisibility(GONE);

        checkBox = (AppCompatCheckBox) LayoutInflater.from(context).inflate(R.layout.item_checkbox, null);
        checkBox.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The inner box takes no clicks or focus, so taps fall through to this layout's onClick,
        // which keeps checkStatus in step with the box.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        setOnClickListener(this);

        addView(checkBox);
        addView(disabledIcon);
    }

    public void setOnActionClickedListener(ActionClickedListener actionClickedListener) {
        this.actionClickedListener = actionClickedListener;
    }

    /**
     * Returns false and changes nothing while disabled. Otherwise it flips the box and sets
     * checkStatus from the box's new value; for example, unchecked becomes STATE_CHECKED.
     */
    public boolean performToggle() {
        if (checkStatus == STATE_DISABLED) {
            return false;
        }
        checkBox.toggle();
        checkStatus = checkBox.isChecked() ? STATE_CHECKED : STATE_UNCHECKED;
        return true;
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    @Override
    public void onClick(View v) {
        if (performToggle()) {
            if (actionClickedListener != null) {
                actionClickedListener.onActionClicked(checkBox.isChecked());
            }
        }
    }

    public boolean isDisabled() {
        return checkStatus == STATE_DISABLED;
    }

    public boolean isChecked() {
        return checkStatus == STATE_CHECKED;
    }

    /**
     * Disabled hides the box but keeps its checked value. Any other int changes no view but is
     * still stored, which makes isChecked and isDisabled both false.
     */
    public void setCheckStatus(int status) {
        switch (status) {
            case STATE_CHECKED:
            case STATE_UNCHECKED:
                disabledIcon.setVisibility(GONE);

                checkBox.setVisibility(VISIBLE);
                checkBox.setChecked(status == STATE_CHECKED);
                break;
            case STATE_DISABLED:
                checkBox.setVisibility(GONE);

                disabledIcon.setVisibility(VISIBLE);
                break;
        }
        checkStatus = status;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public CheckBox getCheckBox(){
        return checkBox;
    }
}
