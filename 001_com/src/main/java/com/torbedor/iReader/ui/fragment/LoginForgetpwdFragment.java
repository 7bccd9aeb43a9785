/*
 * Builds the forget-password form from a LoginViewPcode inside a ScrollView and routes its
 * callbacks to LoginForgetPwdPresenter. A code request goes to sendCode, and a submit goes to
 * login as LoginType.Forget, whatever type the view reports. The presenter answers through
 * showSmsCode, resetCodeFail and setGetCodeState, and all three assume onCreateView has already
 * made pcodeView.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginForgetPwdPresenter;
import com.vellelor.xincao.likan.R;

/**
 * Forget password: the phone gets a code, and a right code leads to LoginSetpwdFragment. The page
 * answers its opener (request 1) with result 1 and the phone used.
 */
public class LoginForgetpwdFragment extends BaseFragment<LoginForgetPwdPresenter> {

    private LoginViewPcode pcodeView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter is made here, so mPresenter is ready before the listeners set in
        // onCreateView can fire.
        setPresenter(new LoginForgetPwdPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundResource(R.color.color_fffcfcfc);
        pcodeView = new LoginViewPcode(getActivity());
        pcodeView.hideAgreement();
        pcodeView.setSubmitName("下一步");
        pcodeView.setPcodeListener(new PcodeListener() {
            @Override
            public void requestCode(String phone, int type) {
                // The third flag is true only for type 1, the voice code.
                mPresenter.sendCode(phone, type, type == 1);
            }
        });
        pcodeView.setLoginListener(new LoginListener() {
            @Override
            public void loginByType(LoginType type, String account, String code) {
                // Both callbacks force LoginType.Forget, so every submit from this page is treated
                // as the reset step.
                mPresenter.login(LoginType.Forget, account, code);
            }

            @Override
            public void onLogin(LoginType type, String account, String code) {
                mPresenter.login(LoginType.Forget, account, code);
            }
        });
        scrollView.addView(pcodeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    public void showSmsCode(String code) {
        pcodeView.setSMSCode(code);
    }

    public void resetCodeFail() {
        pcodeView.setCodeFailVisible(View.VISIBLE);
    }

    public void setGetCodeState(boolean isInCountingDown, boolean needShowVoiceCode, String text) {
        // The second argument is the negation of the countdown flag: while a countdown runs, the
        // view gets false. text is the label it shows.
        pcodeView.setGetCode(true, !isInCountingDown, text);
    }
}
