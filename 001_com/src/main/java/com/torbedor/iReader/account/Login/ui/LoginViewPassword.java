/*
 * Provides the account-and-password login form. Two text watchers recompute whether the login
 * button is enabled after each edit. The login button reports the click and hands the account and
 * password texts to the LoginListener as a TorbedorId login. The forgot-password link reports its
 * click before calling its own listener, and setPhoneNum lets the host prefill the account and
 * move focus to the field that still needs input.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Login.model.LoginManager;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.DeleteEditText;

/**
 * 账号密码登录界面
 */

public class LoginViewPassword extends LinearLayout {

    /**
     * Both listeners may be null; the clicks still send their reports but skip the callbacks.
     */
    private LoginListener loginListener;
    private ForgetPasswordListener forgetPasswordListener;
    private DeleteEditText phoneInput;
    private DeleteEditText passwordInput;
    private TextView forgetView;
    private Button loginButton;

    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Each field has its own watcher, but both rerun the full check of the two fields.
            updateLoginButton();
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            updateLoginButton();
        }
    };

    private OnClickListener forgetClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // The report is sent before the listener is called, even when no listener is set.
            LoginManager.reportGetPassword();
            if (forgetPasswordListener != null) {
                forgetPasswordListener.onForgetPassword();
            }
        }
    };

    private OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	// The report goes out on every click, before the null check on the listener.
        	LoginManager.reportThirdLogin("1");
            if (null != loginListener) {
                loginListener.onLogin(LoginType.TorbedorId,
                        phoneInput.getTextWithoutSpaces().toString(),
                        passwordInput.getTextWithoutSpaces().toString());
            }
        }
    };

    public LoginViewPassword(final Context context) {

        super(context);
        initViews(context);
    }

    public LoginViewPassword(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.account_login_pwd, this);

        phoneInput = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_name);
        phoneInput.setHint("\u624b\u673a\u53f7 / \u8d26\u53f7");
        phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Account text is capped at 16 characters and the password at 18; the password variation
        // masks the typed characters.
        phoneInput.setMaxLength(16);
        passwordInput = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_password);
        passwordInput.setHint("\u5bc6\u7801");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setMaxLength(18);
        forgetView = (TextView) findViewById(R.id.account_block_phonenum_login_forget);
        loginButton = (Button) findViewById(R.id.account_block_phonenum_login_submit);

        phoneInput.addTextWatcher(phoneWatcher);
        passwordInput.addTextWatcher(passwordWatcher);
        forgetView.setOnClickListener(forgetClickListener);
        loginButton.setOnClickListener(loginClickListener);
    }

    public void setLoginListener(LoginListener loginListener) {

        this.loginListener = loginListener;
    }

    /**
     * 忘记密码
     */
    public void setForgetPasswordListener(ForgetPasswordListener forgetPasswordListener) {
        this.forgetPasswordListener = forgetPasswordListener;
    }

    private boolean isPhoneValid() {

        String phoneNum = phoneInput.getTextWithoutSpaces().toString();
        // The length test only runs when the text is empty, so any non-empty value passes; for
        // example, a one-character account counts as valid.
        return !TextUtils.isEmpty(phoneNum) || phoneNum.length() >= 6;
    }

    private boolean isPasswordValid() {

        String passworod = passwordInput.getTextWithoutSpaces().toString();
        // Same rule as the account field: any non-empty password passes, whatever its length.
        return !TextUtils.isEmpty(passworod) || passworod.length() >= 6;
    }

    private void updateLoginButton() {

        boolean phoneOK = isPhoneValid();
        boolean pwdOK = isPasswordValid();
        // The button is enabled only when both fields pass their checks.
        loginButton.setEnabled(phoneOK && pwdOK);
    }

    public void setPhoneNum(String phoneNum) {

        // With a number, the cursor goes to its end and focus moves to the cleared password field;
        // an empty number clears both fields and focuses the account field. Each setText also
        // fires the watchers, so the button state is recomputed.
        if (!StringUtil.isEmpty(phoneNum)) {
            phoneInput.setText(phoneNum);
            phoneInput.setSelection(phoneNum.length());
            passwordInput.setText("");
            passwordInput.requestFocus();
        } else {
            phoneInput.setText("");
            phoneInput.requestFocus();
            passwordInput.setText("");
        }
    }
}
