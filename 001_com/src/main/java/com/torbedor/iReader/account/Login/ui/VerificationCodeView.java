/*
 * EditText limited to digits and to CODE_LENGTH characters. A TextWatcher forwards each edit to
 * the CodeInputListener set by setInputListener. Typing the sixth digit produces onChange and then
 * onComplete, while later edits at full length report again. release removes both the listener and
 * the watcher, so the view stops reporting after it.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Input for a numeric verification code of CODE_LENGTH digits: every change is reported, and the
 * code once all digits are typed.
 */
public class VerificationCodeView extends EditText {
    /**
     * This value drives both the input length filter and the completion check, so changing it
     * changes both.
     */
    public static final int CODE_LENGTH = 6;

    public interface CodeInputListener {
        void onComplete(View view, String content);

        void onChange(View view, String content);
    }

    private CodeInputListener inputListener;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no listener set, edits are ignored. This is also the case after release.
            if (inputListener == null) {
                return;
            }
            String content = s.toString();
            inputListener.onChange(VerificationCodeView.this, content);
            // The check is for exact length, not for growth. For example, with "123456" typed,
            // deleting one digit and retyping it calls onComplete again, and since the filter caps
            // the text at 6 characters, a longer text never occurs.
            if (content.length() == CODE_LENGTH) {
                inputListener.onComplete(VerificationCodeView.this, content);
            }
        }
    };

    public VerificationCodeView(Context context) {
        this(context, null);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This brings up the numeric keyboard, but pasted text can still reach the watcher.
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter truncates any input beyond CODE_LENGTH, so the content passed to onComplete
        // always has exactly 6 characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(watcher);
    }

    public void setInputListener(CodeInputListener listener) {
        inputListener = listener;
    }

    public void reset() {
        // Clearing the text triggers afterTextChanged, so a listener that is still set gets
        // onChange with "".
        setText("");
    }

    public void release() {
        // This drops the reference to the listener so the view no longer holds it, and detaches
        // the watcher as well.
        inputListener = null;
        removeTextChangedListener(watcher);
    }
}
