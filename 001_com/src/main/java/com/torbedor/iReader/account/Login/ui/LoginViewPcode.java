/*
 * Phone-number and verification-code login form. It inflates its layout, wires the inputs and
 * buttons, and keeps the get-code and submit buttons enabled only while the inputs pass
 * validation. Code requests go out through the PcodeListener: the get-code button sends 0, and the
 * voice dialog sends 1. Login goes out through the LoginListener, with spaces stripped from the
 * phone text. The codeRequesting flag is shared by the phone watcher, setGetCode and
 * setCodeFailVisible, and while it is set, phone edits leave both buttons untouched. When
 * LoginManager.isAppIdMatch() holds, an agreement checkbox gates submission and the presenter
 * shows the agreement dialog.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.Login.model.LoginManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 手机号 登录界面
 */
public class LoginViewPcode extends LinearLayout {

    /**
     * 手机号输入框
     */
    private DeleteEditText phoneNumEdit;
    /**
     * 验证码输入框
     */
    private EditText passwordEdit;
    /**
     * 获取验证码按钮
     */
    private TextView pcodeButton;
    /**
     * 语音验证码按钮
     */
    private TextView voiceButton;
    /**
     * 提交登录按钮
     */
    private Button submitButton;
    /**
     * Receives code requests. If it is null, the get-code click sends nothing and leaves
     * codeRequesting unset.
     */
    private PcodeListener pcodeListener;
    /**
     * Receives the login call. Every login path checks it for null before using it.
     */
    private LoginListener loginListener;
    /**
     * Set by a get-code click or by setGetCode, and cleared only by setCodeFailVisible. While it
     * is true, phoneWatcher returns early, so the get-code button keeps whatever state setGetCode
     * gave it.
     */
    private boolean codeRequesting = false;

    // 协议相关
    private LinearLayout agreementLayout;
    /**
     * Consulted only when LoginManager.isAppIdMatch() holds. Once the dialog's agreement path
     * ticks it, later submits skip the dialog.
     */
    private CheckBox agreementCheckBox;
    private TextView userAgreementView;
    private TextView privacyPolicyView;
    /**
     * Set after construction by setPresenter, so the agreement links and the submit check test it
     * for null at click time, not at wiring time.
     */
    private LoginPresenter presenter;
    /**
     * Created on the first voice click and reused afterwards. Each click replaces its result
     * listener.
     */
    private AlertDialogController dialogController;


    /**
     * 手机号输入改变的时候,同步更新按钮状态,
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Skipped while a code request is pending, so the enabled state and label set through
        // setGetCode are not overwritten by phone edits.
        public void afterTextChanged(Editable s) {
            if (codeRequesting)
                return;
            boolean phoneValid = isPhoneValid();
            boolean passwordValid = isPasswordFilled();
            pcodeButton.setEnabled(phoneValid);
            // Submit needs both checks, e.g. a valid phone with an empty code field leaves submit
            // disabled while get-code is enabled.
            submitButton.setEnabled(phoneValid && passwordValid);
        }
    };
    /**
     * 验证码输入改变的时候,同步更新按钮状态,
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Unlike phoneWatcher, this ignores codeRequesting, because it only touches the submit
        // button.
        public void afterTextChanged(Editable s) {
            boolean phoneValid = isPhoneValid();
            boolean passwordValid = isPasswordFilled();
            submitButton.setEnabled(phoneValid && passwordValid);
        }
    };

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoginViewPcode(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Inflates account_login_pcode into this view. The three click-listener fields are declared
     * further down, but as field initializers they are assigned before the constructor body calls
     * this method, so they are non-null here.
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_login_pcode, this);

        phoneNumEdit = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_name);
        phoneNumEdit.setHint(getResources().getString(R.string.login_tip_phone_number));
        phoneNumEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneNumEdit.setMaxLength(20);
        passwordEdit = (EditText) findViewById(R.id.account_block_phonenum_login_password);
        voiceButton = (TextView) findViewById(R.id.account_block_phonenum_login_voice);
        submitButton = (Button) findViewById(R.id.account_block_phonenum_login_submit);
        pcodeButton = (TextView) findViewById(R.id.account_block_phonenum_login_getPcd);

        pcodeButton.setOnClickListener(getCodeClickListener);
        voiceButton.setOnClickListener(voiceClickListener);
        submitButton.setOnClickListener(submitClickListener);
        phoneNumEdit.addTextWatcher(phoneWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
        pcodeButton.setText("获取验证码");
        // The voice button starts hidden and becomes visible only through setCodeFailVisible.
        voiceButton.setVisibility(GONE);

        agreementLayout = (LinearLayout) findViewById(R.id.ali_agreement_policy_content);
        agreementCheckBox = (CheckBox) findViewById(R.id.chb_agreement_policy);
        userAgreementView = (TextView) findViewById(R.id.ali_user_agreement);
        userAgreementView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        userAgreementView.getPaint().setAntiAlias(true);// 抗锯齿
        privacyPolicyView = (TextView) findViewById(R.id.ali_privacy_policy);
        privacyPolicyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        privacyPolicyView.getPaint().setAntiAlias(true);// 抗锯齿
        // The presenter is still null at this point, so the link handlers installed here check it
        // on each click.
        refreshAgreement();
    }

    /**
     * 协议部分
     */
    public void refreshAgreement() {
        // With no app-id match, the whole agreement block is hidden and no link handlers are set,
        // and the submit path then skips the checkbox.
        if (LoginManager.isAppIdMatch()) {
            agreementLayout.setVisibility(View.VISIBLE);
            userAgreementView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != presenter) {
                        presenter.openUserAgreement();
                    }
                }
            });

            privacyPolicyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != presenter) {
                        presenter.openPrivacyPolicy();
                    }
                }
            });
        } else {
            agreementLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏协议显示
     */
    public void hideAgreement() {
        agreementLayout.setVisibility(View.GONE);
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    /**
     * 获取验证码监听
     */
    public void setPcodeListener(PcodeListener listener) {
        pcodeListener = listener;
    }

    /**
     * 设置界面的获取验证码按钮是否可用
     */
    public void setGetCode(boolean getPcd, boolean isEnabled, String text) {
        // Marks a request as pending so that phone edits stop changing the button. A null or empty
        // text keeps the current label.
        codeRequesting = true;
        pcodeButton.setEnabled(isEnabled);
        if (!TextUtils.isEmpty(text)) {
            pcodeButton.setText(text);
        }
    }

    /**
     * 设置验证码
     */
    public void setSMSCode(String pcode) {
        // Null or empty codes are ignored. The cursor is placed after the last character, and the
        // password watcher then re-evaluates submit.
        if (!TextUtils.isEmpty(pcode)) {
            passwordEdit.setText(pcode);
            passwordEdit.setSelection(pcode.length());
        }
    }

    /**
     * 设置手机号
     */
    public void setPhoneNum(String phoneNum) {
        if (!TextUtils.isEmpty(phoneNum)) {
            // Every occurrence of "+86" is removed, e.g. "+8612345" becomes "12345". The cursor is
            // then moved to the end.
            if (phoneNum.contains("+86")) {
                phoneNum = phoneNum.replace("+86", "");
            }
            phoneNumEdit.setText(phoneNum);// 应该填写手机号码
            phoneNumEdit.setSelection(phoneNumEdit.getTextLength());
        }
    }

    /**
     * 获取电话号码
     */
    public String getPhoneNum() {
        // Returns "" before the field exists. This uses getText, whereas validation and login use
        // getTextWithoutSpaces.
        if (phoneNumEdit != null) {
            return phoneNumEdit.getText();
        }
        return "";
    }

    /**
     * 提交登录
     */
    public void submitLogin() {
        // Sends the same login call as the submit button, but with no agreement check and no
        // reporting.
        if (null != loginListener) {
            loginListener.loginByType(LoginType.Phone, phoneNumEdit.getTextWithoutSpaces().toString(), passwordEdit.getText().toString());
        }
    }

    public void disablePhoneInput() {
        // Disables the field and also clears the selected and enabled states of its container, so
        // the container is disabled too.
        phoneNumEdit.setEnabled(false);
        final ViewGroup parent = (ViewGroup) phoneNumEdit.getParent();
        parent.setSelected(false);
        parent.setEnabled(false);
    }

    public void setNameEditable(boolean flag) {
        // Clears focus before making the inner EditText unfocusable and disabled, then greys its
        // text and turns off the delete control.
        EditText nameedit = phoneNumEdit.getEditText();
        nameedit.clearFocus();
        nameedit.setFocusable(false);
        nameedit.setEnabled(false);
        nameedit.setFocusableInTouchMode(false);
        nameedit.setTextColor(this.getResources().getColor(R.color.color_common_text_disable));
        phoneNumEdit.setEnabelDelete(false);
    }

    /**
     * 校验手机号是否正确
     */
    private boolean isPhoneValid() {
        // Spaces are removed before Util.isPhoneNumber runs. An empty string fails without calling
        // it.
        String phone = phoneNumEdit.getTextWithoutSpaces().toString();
        if (TextUtils.isEmpty(phone) || !Util.isPhoneNumber(phone)) {
            return false;
        }
        return true;
    }

    /**
     * 校验密码是否输入完整
     */
    private boolean isPasswordFilled() {
        // Any non-empty code counts; no length is checked here.
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        return true;
    }

    /**
     * 设置电话号码
     */
    public void setUserName(String name) {
        // Sets the raw text with no "+86" stripping and no cursor move, unlike setPhoneNum.
        phoneNumEdit.setText(name);
    }

    /**
     * 获取验证码失败时,界面更改
     */
    public void setCodeFailVisible(int visibility) {
        // Clears the pending flag and applies the given visibility to the voice button. The
        // get-code button is re-enabled only if the current phone passes isPhoneValid, and its
        // label is reset.
        codeRequesting = false;
        voiceButton.setVisibility(visibility);
        pcodeButton.setEnabled(isPhoneValid());
        pcodeButton.setText("获取验证码");
    }

    /**
     * 可能要修改提交按钮的文案,
     */
    public void setSubmitName(String name) {
        submitButton.setText(name);
    }

    /**
     * 手机号输入框获取焦点
     */
    public void requestPhoneFocus() {
        phoneNumEdit.requestFocus();
    }

    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 获取验证码
     */
    private View.OnClickListener getCodeClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Reported before the listener check, so the event is logged even when no
            // PcodeListener is set.
            LoginManager.reportGetCode();//埋点
            if (pcodeListener != null) {
                codeRequesting = true;
                // Sends mode 0 here; the voice dialog path sends 1.
                pcodeListener.requestCode(phoneNumEdit.getTextWithoutSpaces().toString(), 0);
            }
            // Focus moves to the code field whether or not a request was sent.
            passwordEdit.requestFocus();
            BEvent.event("FeatureCode.Unreach");
        }
    };
    /**
     * 语音验证码
     */
    private View.OnClickListener voiceClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Validation runs before the dialog, so an invalid number never reaches the listener.
            if (!isPhoneValid()) {
                APP.showToast("请输入正确手机号码");
                return;
            }

            if (dialogController == null) {
                dialogController = new AlertDialogController();
            }
            dialogController.setListenerResult(new IDefaultFooterListener() {
                public void onEvent(int eventCode, Object obj) {
                    // Only event code 11 from the dialog triggers a request, with mode 1. Any
                    // other code does nothing.
                    if (eventCode == 11) {
                        pcodeListener.requestCode(phoneNumEdit.getTextWithoutSpaces().toString(), 1);
                    }
                }
            });
            dialogController.showDialog(getContext(), "语音验证码将以电话形式通知到您，请注意接听", "语音验证码");
        }
    };
    /**
     * 登录
     */
    private View.OnClickListener submitClickListener = new OnClickListener() {
        // The dialog is shown only when a presenter exists, the app id matches and the box is
        // unchecked. If the presenter is null, the else branch runs and logs in even with the box
        // unchecked.
        public void onClick(View v) {
            /**判断协议是否勾选,没有则弹出提示框;
             * 在提示框中点击同意后,立即勾选复选框并继续登录。
             */

            if (presenter != null
                    && LoginManager.isAppIdMatch()
                    && !agreementCheckBox.isChecked()) {
                LoginManager.reportLoginAgree(0); //协议未勾选
                //协议还没同意，立即弹出dialog
                presenter.showAgreementDialog(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int event, Object obj) {
                        // Event 12 reports a cancel and stops. Any other event is dropped once the
                        // presenter's view is detached or has no activity.
                        if (event == 12) {
                            LoginManager.reportCancel();
                            return;
                        }
                        if (presenter == null) {
                            return;
                        }
                        if (!presenter.isViewAttached() //不会错过eventcode是12的处理
                                || presenter.getView().getActivity() == null
                        ) {
                            return;
                        }

                        if (event == 11) {
                            LoginManager.reportAgreeShow();
                            // The box is ticked before logging in, so the next submit goes
                            // straight to the else branch without the dialog.
                            agreementCheckBox.setChecked(true);
                            if (null != loginListener) {
                                loginListener.loginByType(LoginType.Phone, phoneNumEdit.getTextWithoutSpaces().toString(), passwordEdit.getText().toString());
                            }
                        }
                    }
                });
            } else {
                //埋点
                if (LoginManager.isAppIdMatch()) {
                    LoginManager.reportLoginAgree(1);//协议需勾选.这是已经检测后协议已经勾选得监控数据
                }else {
                    // Without a matching app id, a third-login report with "0" is sent instead of
                    // an agreement report.
                    LoginManager.reportThirdLogin("0");
                }

                if (null != loginListener) {
                    loginListener.loginByType(LoginType.Phone, phoneNumEdit.getTextWithoutSpaces().toString(), passwordEdit.getText().toString());
                }
            }

        }
    };

}
