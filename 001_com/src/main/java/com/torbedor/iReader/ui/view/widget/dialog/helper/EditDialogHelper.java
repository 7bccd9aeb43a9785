/*
 * Builds an EditText for dialogs by inflating a layout whose root must be an EditText. It caps the
 * length with an input filter and applies a hint, text size, padding and dialog margin. The
 * getView overloads differ only in hint and limit, which defaults to 200 characters. All but the
 * TextWatcher overload attach a watcher that shows a toast once the text reaches the limit, while
 * that overload installs the caller's watcher in its place.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class EditDialogHelper {
    private static final int DEFAULT_MAX_LENGTH = 200;

    public EditDialogHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static EditText getView(Activity pActivity) {
        return createLimitedEditText(pActivity, null, DEFAULT_MAX_LENGTH);
    }

    public static EditText getView(Activity pActivity, int maxLength) {
        return createLimitedEditText(pActivity, null, maxLength);
    }

    public static EditText getView(Activity pActivity, String pHint) {
        return createLimitedEditText(pActivity, pHint, DEFAULT_MAX_LENGTH);
    }

    public static EditText getView(Activity pActivity, String pHint, int maxTextLength) {
        return createLimitedEditText(pActivity, pHint, maxTextLength);
    }

    /**
     * The caller's watcher replaces the limit toast, while the length filter still applies at the
     * default limit.
     */
    public static EditText getView(Activity pActivity, String pHint, TextWatcher textWatcher) {
        return buildEditText(pActivity, pHint, DEFAULT_MAX_LENGTH, textWatcher);
    }

    private static EditText createLimitedEditText(Activity pActivity, CharSequence pHint, final int maxLength) {
        return buildEditText(pActivity, pHint, maxLength, new TextWatcher() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter keeps the text at or under maxLength, so this fires whenever an edit
                // leaves the text at the limit; with a limit of 10, typing the tenth character
                // shows the toast.
                if (s.length() >= maxLength) {
                    APP.showToast(buildMaxLengthMessage(maxLength));
                }
            }
        });
    }

    private static String buildMaxLengthMessage(int maxLength) {
        return "最多可输入" + maxLength + "个字哦~";
    }

    private static EditText buildEditText(Activity pActivity, CharSequence pHint, int maxLength, TextWatcher textWatcher) {
        EditText mEditText = (EditText) View.inflate(pActivity, R.layout.alert_simple_edit_confirm, null);
        // setFilters replaces any filters the inflated layout declared, so this length cap is the
        // only one.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        mEditText.setFilters(filters);
        mEditText.setHint(pHint);
        TypedValue value = new TypedValue();
        APP.getResources().getValue(R.dimen.sp_14, value, true);
        // complexToFloat gives the dimension's number before any unit conversion, and
        // setTextSize(float) reads it as sp. The resource's number is therefore used as an sp size
        // whatever unit it declares.
        int pxSize = value.data;
        float fontSize = TypedValue.complexToFloat(pxSize);
        mEditText.setTextSize(fontSize);
        int padding_horizontal = APP.getResources().getDimensionPixelSize(R.dimen.dp_12);
        int padding_vertical = APP.getResources().getDimensionPixelSize(R.dimen.dp_11);
        mEditText.setPadding(padding_horizontal, padding_vertical, padding_horizontal, padding_vertical);
        Util.applyAlertDialogCenterMargin(mEditText);
        mEditText.addTextChangedListener(textWatcher);
        return mEditText;
    }
}
