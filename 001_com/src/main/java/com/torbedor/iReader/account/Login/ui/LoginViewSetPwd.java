/*
 * New-password entry screen. It inflates account_setpwd, masks the input, and enables submit only
 * once the password, with spaces removed, has at least 8 characters. Submit hands the
 * space-stripped text to the SubmitPwdListener, if one is set. The keyboard is opened 600 ms after
 * construction through the application handler. A focus listener marks the field's container
 * selected while the enabled field has focus.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;

/**
 * 输入新密码界面
 */
public class LoginViewSetPwd extends RelativeLayout {

	private DeleteEditText passwordEdit;
	private Button submitButton;

	/**
	 * 点击确定按钮回调
	 */
	private SubmitPwdListener submitPwdListener;

	/**
	 * 提交新密码的回调
	 */
	public interface SubmitPwdListener {
		void onSubmit(String pwd);
	}

	/**
	 * 密码输入改变的时候,同步更新按钮状态,
	 */
	private TextWatcher passwordWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			// Re-evaluated on every edit, e.g. "abc 1234" strips to 7 characters and leaves submit
			// disabled.
			submitButton.setEnabled(isPasswordValid());
		}
	};
	private OnClickListener submitClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (submitPwdListener != null) {
				// Sends the text with spaces removed, which is the same string isPasswordValid
				// measured.
				submitPwdListener.onSubmit(passwordEdit.getTextWithoutSpaces().toString());
			}
		}
	};

	public LoginViewSetPwd(Context context, AttributeSet attr) {
		super(context, attr);
		initView(context);
	}

	public LoginViewSetPwd(Context context) {
		super(context);
		initView(context);
	}

	public LoginViewSetPwd(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initView(context);
	}

	/**
	 * All three constructors call this, so each instance inflates and wires its views once.
	 */
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.account_setpwd, this);
		passwordEdit = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_password);

		passwordEdit.setHint("输入新密码");
		passwordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);

		passwordEdit.setMaxLength(16);
		submitButton = (Button) findViewById(R.id.account_block_phonenum_login_submit);

		submitButton.setOnClickListener(submitClickListener);

		passwordEdit.addTextWatcher(passwordWatcher);

		passwordEdit.setOnFocusChangeListener(focusListener);

		// The runnable checks passwordEdit and its inner EditText again when it runs, 600 ms
		// later, before asking Util to show the keyboard.
		IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (passwordEdit != null && passwordEdit.getEditText() != null) {
					Util.showInputMethodManagerKeyStore(passwordEdit.getEditText(), true);
				}
			}
		}, 600);
	}

	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ViewGroup parent = (ViewGroup) v.getParent();
			// The parent is selected only when the field is both enabled and focused. A disabled
			// field that gains focus leaves the parent unselected.
			if (v.isEnabled() && hasFocus) {
				parent.setSelected(true);
			} else {
				parent.setSelected(false);
			}
		}
	};


	private boolean isPasswordValid() {
		String password = passwordEdit.getTextWithoutSpaces().toString();
		// Spaces are not counted, and a null, empty or shorter-than-8 password fails.
		if (TextUtils.isEmpty(password) || password.length() < 8) {
			return false;
		}
		return true;
	}

	public void setOnClickSubmitPwdListener(SubmitPwdListener listener) {
		submitPwdListener = listener;
	}

	public void setPassword(String pwd) {
		passwordEdit.setText(pwd);
	}

}
