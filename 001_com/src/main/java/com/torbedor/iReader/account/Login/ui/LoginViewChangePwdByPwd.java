/*
 * Provides the change-password form that asks for the old and new password. Both fields feed one
 * text watcher, which enables the submit button only while isInputValid holds. Both the button and
 * submit() pass the two texts, taken through getTextWithoutSpaces, to the listener set with
 * setListener. Focus on a field marks its parent container as selected.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.DeleteEditText;

/**
 * 用户验证修改密码
 */

public class LoginViewChangePwdByPwd extends LinearLayout {

    private DeleteEditText oldPasswordInput;
    private DeleteEditText newPasswordInput;
    private Button submitButton;

    /**
     * May be null, in which case submit and the click handler do nothing.
     */
    private LoginChangePwdListener changePwdListener;

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Runs after every edit in either field, so the button state follows the current text
            // of both.
            if (isInputValid()) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    };

    private OnClickListener submitClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only the submit button triggers the callback, even if this listener is attached to
            // another view.
            if (!v.equals(submitButton)) {
                return;
            }

            if (null != changePwdListener) {
                changePwdListener.onChangePassword(oldPasswordInput.getTextWithoutSpaces().toString(), newPasswordInput.getTextWithoutSpaces().toString());
            }
        }
    };

    /**
     * The field's parent is shown selected only while the field is both enabled and focused; a
     * disabled field never highlights its parent.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            ((ViewGroup) view.getParent()).setSelected(view.isEnabled() && hasFocus);
        }
    };

    public LoginViewChangePwdByPwd(Context context) {

        super(context);
        initViews(context);
    }

    public LoginViewChangePwdByPwd(Context context, AttributeSet attrs) {

        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.account_changepwd_bypwd, this);

        oldPasswordInput = (DeleteEditText) findViewById(R.id.account_block_password_change_oldpwd);
        // The old password accepts up to 20 characters, more than the 16 allowed for the new one,
        // so existing passwords longer than the new limit can still be typed.
        oldPasswordInput.setMaxLength(20);
        oldPasswordInput.setHint("\u8f93\u5165\u539f\u5bc6\u7801");
        newPasswordInput = (DeleteEditText) findViewById(R.id.account_block_password_change_newpwd);
        newPasswordInput.setMaxLength(16); //常规密码长度
        newPasswordInput.setHint("\u8f93\u5165\u65b0\u5bc6\u7801");
        submitButton = (Button) findViewById(R.id.account_block_password_change_submit);

        newPasswordInput.addTextWatcher(inputWatcher);
        oldPasswordInput.addTextWatcher(inputWatcher);
        submitButton.setOnClickListener(submitClickListener);


        oldPasswordInput.setOnFocusChangeListener(focusListener);
        newPasswordInput.setOnFocusChangeListener(focusListener);

        // 按主题设置按钮背景
        submitButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.login_submit_selector));
    }

    public void setListener(LoginChangePwdListener changePwdListener) {

        this.changePwdListener = changePwdListener;
    }

    /**
     * Unlike the button, this path ignores whether isInputValid holds and sends the texts as they
     * are.
     */
    public void submit() {

        if (null != changePwdListener) {
            changePwdListener.onChangePassword(oldPasswordInput.getTextWithoutSpaces().toString(), newPasswordInput.getTextWithoutSpaces().toString());
        }
    }

    private boolean isInputValid() {

        String oldPSW = oldPasswordInput.getTextWithoutSpaces().toString();
        String newPSW = newPasswordInput.getTextWithoutSpaces().toString();

        // The new password needs at least 8 characters and the old one only has to be non-empty.
        // For example, old "a" with new "abcd1234" passes, while new "abcd123" (7 characters) does
        // not.
        return !TextUtils.isEmpty(newPSW) && newPSW.length() >= 8 && !TextUtils.isEmpty(oldPSW);
    }
}
