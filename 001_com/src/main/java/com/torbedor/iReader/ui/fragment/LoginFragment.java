/*
 * Builds every login form once, stacks them in one vertical LinearLayout and shows one at a time
 * through showOnly. All form callbacks go to LoginPresenter, which picks a mode by calling the
 * public init and show methods; those methods assume the views already exist. A back press first
 * steps from the password or change-password form back to the code form, and only then is the
 * presenter asked whether to leave. A result for request 1 fills the password form's phone.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.Login.ui.ForgetPasswordListener;
import com.torbedor.iReader.account.Login.ui.LoginChangePwdListener;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.LoginViewQuick;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

/**
 * The login page. LoginPresenter picks the mode from the arguments ("LauncherFor") and calls one
 * of the init/show methods: the quick page (phone and SMS code, WeChat, QQ, and a switch to the
 * account and password form), change password, bind phone, or the verify and bind steps that
 * follow a login error.
 */
public class LoginFragment extends BaseFragment<LoginPresenter> {

    /**
     * The parent of every form. showOnly loops over its children, so any view added here is hidden
     * by each switch.
     */
    private LinearLayout content;
    private LoginViewPcode pcodeView;
    private LoginViewQuick quickView;
    private LoginViewPassword passwordView;
    private LoginViewChangePwdByPwd changePwdView;
    /**
     * A link under the code form that switches to the change-by-old-password form. It is visible
     * only in change-password mode and after going back from that form.
     */
    private TextView changeByPwdLink;

    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Made in onAttach so that onCreateView can hand the presenter to pcodeView.
        setPresenter(new LoginPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        // fillViewport lets the column stretch to the full height when the forms are short.
        scrollView.setFillViewport(true);
        content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // 20dp, used both for the column's top and bottom padding and for the link's padding on
        // every side.
        int padding = Util.dipToPixel2(20);
        content.setPadding(0, padding, 0, padding);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pcodeView = new LoginViewPcode(getActivity());
        pcodeView.setPresenter(mPresenter);
        pcodeView.setPcodeListener(new PcodeListener() {
            @Override
            public void requestCode(String phone, int type) {
                // Type 1 is the voice code.
                mPresenter.loginWithCode(phone, type, type == 1);
            }
        });
        // Shared by pcodeView and passwordView, so both forms submit through mPresenter.login with
        // an empty last argument.
        LoginListener loginListener = new LoginListener() {
            @Override
            public void loginByType(LoginType type, String account, String code) {
                mPresenter.login(type, account, code, "");
            }

            @Override
            public void onLogin(LoginType type, String account, String pwd) {
                mPresenter.login(type, account, pwd, "");
            }
        };
        pcodeView.setLoginListener(loginListener);

        quickView = new LoginViewQuick(getActivity());
        quickView.wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onPlatformLogin(OnUiPlatformClickListener.Platform.weixin);
            }
        });
        quickView.qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onPlatformLogin(OnUiPlatformClickListener.Platform.qq);
            }
        });
        quickView.passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showOnly hides quickView along with everything else; goBackToQuickLogin brings
                // it back.
                showOnly(passwordView);
            }
        });

        passwordView = new LoginViewPassword(getActivity());
        passwordView.setLoginListener(loginListener);
        passwordView.setForgetPasswordListener(new ForgetPasswordListener() {
            @Override
            public void onForgetPassword() {
                mPresenter.openForgetPwd();
            }
        });

        changePwdView = new LoginViewChangePwdByPwd(getActivity());
        changePwdView.setListener(new LoginChangePwdListener() {
            @Override
            public void onChangePassword(String oldPwd, String newPwd) {
                // The old and new passwords from the form go to loginWithPassword.
                mPresenter.loginWithPassword(oldPwd, newPwd);
            }
        });

        changeByPwdLink = new TextView(getActivity());
        changeByPwdLink.setText("通过原密码修改");
        changeByPwdLink.setPadding(padding, padding, padding, padding);
        changeByPwdLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnly(changePwdView);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Child order is the order on screen: platform buttons, code form, link, password form,
        // change-password form.
        content.addView(quickView, params);
        content.addView(pcodeView, params);
        content.addView(changeByPwdLink, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(passwordView, params);
        content.addView(changePwdView, params);
        // Starts on the code form alone; quickView and the link stay hidden until the presenter
        // picks a mode.
        showOnly(pcodeView);
        return scrollView;
    }

    /**
     * Shows the given form alone; the quick page shows the code form with the platform buttons.
     */
    private void showOnly(View view) {
        // Hides every child, including quickView and changeByPwdLink, so a caller that wants one
        // of those shown must set it visible afterwards.
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }

    public void initQuickLoginView() {
        showOnly(pcodeView);
        // quickView sits above pcodeView, so showing both gives the quick page.
        quickView.setVisibility(View.VISIBLE);
    }

    public void fillPhoneFromDevice() {
        // The phone bound to the current account, when there is one.
        String phone = Account.getInstance().getPhone();
        // Fills the field only when it is empty, so a number the user has already typed is never
        // overwritten.
        if (!TextUtils.isEmpty(phone) && TextUtils.isEmpty(pcodeView.getPhoneNum())) {
            pcodeView.setPhoneNum(phone);
        }
    }

    public void initChangePwdView(String phoneNum) {
        showOnly(pcodeView);
        changeByPwdLink.setVisibility(View.VISIBLE);
        pcodeView.hideAgreement();
        pcodeView.setSubmitName("下一步");
        if (!TextUtils.isEmpty(phoneNum)) {
            pcodeView.setPhoneNum(phoneNum);
            // A supplied number is fixed in the field; without one, the user types it.
            pcodeView.setNameEditable(false);
        }
    }

    public void initBindPhoneView() {
        // Takes the same steps as showPhoneBindView.
        showOnly(pcodeView);
        pcodeView.hideAgreement();
        pcodeView.setSubmitName("绑定");
        pcodeView.requestPhoneFocus();
    }

    /**
     * After error 30054: the account must be verified with the code sent to its bound phone.
     */
    public void showPhoneIdentifyView(String phoneNum) {
        showOnly(pcodeView);
        pcodeView.hideAgreement();
        pcodeView.setSubmitName("验证");
        if (!TextUtils.isEmpty(phoneNum)) {
            pcodeView.setPhoneNum(phoneNum);
            pcodeView.setNameEditable(false);
        }
    }

    /**
     * After error 30055: the account needs a phone bound before it can log in.
     */
    public void showPhoneBindView() {
        showOnly(pcodeView);
        pcodeView.hideAgreement();
        pcodeView.setSubmitName("绑定");
        pcodeView.requestPhoneFocus();
    }

    public void onSmsCodeEntered(String code) {
        pcodeView.setSMSCode(code);
    }

    public void showCodeFailTip() {
        pcodeView.setCodeFailVisible(View.VISIBLE);
    }

    public void setGetCodeState(boolean isInCountingDown, boolean needShowVoiceCode, String text) {
        // While a countdown runs, the view gets false as its second argument.
        pcodeView.setGetCode(true, !isInCountingDown, text);
    }

    /**
     * Back from the account and password forms to the quick page; false when it is showing.
     */
    public boolean goBackToQuickLogin() {
        // The password form is opened from the quick page, so going back restores quickView as
        // well as the code form.
        if (passwordView != null && passwordView.getVisibility() == View.VISIBLE) {
            initQuickLoginView();
            return true;
        }
        if (changePwdView != null && changePwdView.getVisibility() == View.VISIBLE) {
            // The change form is opened from the link under the code form, so going back shows
            // both again without the platform buttons.
            showOnly(pcodeView);
            changeByPwdLink.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPress() {
        if (goBackToQuickLogin()) {
            return true;
        }
        // When no form is left to back out of, the presenter decides, and its answer tells the
        // host whether the press was handled.
        return mPresenter.confirmExit();
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, android.content.Intent data) {
        // The forget password page answers request 1 with result 1 and the phone it used.
        if (requestCode == 1 && resultCode == 1 && data != null) {
            // A result without a "phone" extra passes null to setPhoneNum.
            passwordView.setPhoneNum(data.getStringExtra("phone"));
        }
    }
}
