/*
 * Runs the forget-password page. It requests an SMS code for a phone, logs in with that code under
 * model flag 1, and on success opens the set-password page with the model's verify token. A
 * LoginManager built in the constructor calls back into this presenter through its SMS-code,
 * loading and login view interfaces, and each callback that touches the view first checks
 * isViewAttached. When a code request returns 30023, the phone is remembered and a confirm dialog
 * is raised through the host activity's handler. Later logins for that phone are sent as
 * LoginType.Phone.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginManager;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;

public class LoginForgetPwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> implements LoginBroadReceiver.LoginResultListener, LoginManager.SmsCodeView, LoginManager.LoadingView, LoginManager.LoginView {
    private String phoneNum;
    /**
     * Phones for which onSmsResult got 30023. It stays null until the first such result and skips
     * duplicates; login() looks accounts up here to force the Phone type.
     */
    private ArrayList<String> unregisteredPhones;
    private final LoginManager loginModel;
    private LoginBroadReceiver loginReceiver;

    public LoginForgetPwdPresenter(LoginForgetpwdFragment fragment) {
        super(fragment);
        loginModel = new LoginManager(fragment.getActivity());
        loginModel.setSmsCodeView(this);
        loginModel.setLoadingView(this);
        loginModel.setLoginView(this);
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        // Priority 2 sits between LoginPresenter's 3 and SetPwdPresenter's 1, which register for
        // the same actions.
        filter.setPriority(2);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    public void goBack() {
        if (isViewAttached()) {
            getView().getActivity().onBackPressed();
        }
    }

    public void login(LoginType type, String phoneNumOrEmail, String verifyCode) {
        loginModel.setLoginFlags(1); //忘记密码
        LoginType forgetPwdType = type;
        // Example: if sendCode for phone "p" got 30023, "p" is in the list, so login(Email, "p",
        // code) calls loginByType(Phone, "p", code, ""). Any other account keeps the caller's
        // type.
        if (unregisteredPhones != null && unregisteredPhones.contains(phoneNumOrEmail)) {
            forgetPwdType = LoginType.Phone;
        }
        loginModel.loginByType(forgetPwdType, phoneNumOrEmail, verifyCode, "");
    }

    public void sendCode(String phone, int typeBelong, boolean isVoice) {
        loginModel.setLoginFlags(1); //忘记密码
        loginModel.requestSmsCode(phone, typeBelong, isVoice);
        // Stored after the request is made. onSmsResult and the dialog's re-request both read this
        // field, so they use the phone from the latest sendCode.
        phoneNum = phone;
    }

    @Override
    public void showLoading(String content) {
        if (isViewAttached()) {
            getView().showProgressDialog(content);
        }
    }

    @Override
    public void hideLoading() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void fillVerifyCode(String code) {
        if (isViewAttached()) {
            getView().showSmsCode(code);
        }
    }

    @Override
    public void onSmsResult(int result) {
        if (!isViewAttached()) {
            return;
        }
        // Only 30023 takes the dialog path; every other result resets the code field through
        // resetCodeFail.
        if (result == 30023) {
            if (unregisteredPhones == null) {
                unregisteredPhones = new ArrayList<>();
            }
            if (!unregisteredPhones.contains(phoneNum)) {
                unregisteredPhones.add(phoneNum);
            }

            // The dialog is raised only when the host is an ActivityBase. Otherwise the phone is
            // still recorded but nothing is shown.
            if (getView().getActivity() instanceof ActivityBase) {
                ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object obj) {
                        // Footer event 11 re-requests a text code for the stored phone with
                        // typeBelong 0 and voice off; other event types do nothing here.
                        boolean isOK = type == 11;
                        if (isOK) {
                            loginModel.requestSmsCode(phoneNum, 0, false);
                        }
                    }
                }, null);
                // The dialog is requested by posting message 3103 to the activity handler. The two
                // tip strings go in obj and the button set in arg1.
                Message message = new Message();
                String[] tips = new String[]{APP.getString(R.string.phone_number_not_register), APP.getString(R.string.phone_number_not_register_tip)};
                message.what = 3103;
                message.arg1 = R.array.alert_btn_d;
                message.arg2 = 0;
                message.obj = tips;
                ((ActivityBase) getView().getActivity()).getHandler().sendMessage(message);
            }
        } else {
            if (isViewAttached()) {
                getView().resetCodeFail();
            }
        }
    }

    @Override
    public void setResendState(boolean isInCountingDown, boolean needShowVoiceCode, String countInfo) {
        if (isViewAttached()) {
            getView().setGetCodeState(isInCountingDown, needShowVoiceCode, countInfo);
        }
    }

    //-----------------------getpwd------------------------------

    @Override
    public void onLoginComplete(boolean success) {
        if (success && isViewAttached()) {
            // Passes true as the second argument, where LoginPresenter passes false, so the
            // set-password page knows it is in the forget-password flow.
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getVerifyToken(), true));
        }
    }

    @Override
    public void onSkipVerify(boolean success) {
        if (isViewAttached()) {
            // Closes this page whether or not the skip succeeded.
            getView().getCoverFragmentManager().finishFragment(getView());
        }
    }

    @Override
    public void showError(int code, String msg, String message) {
        if (!isViewAttached()) {
            return;
        }
        // Only 30055 is handled: it opens a login page built from the host activity's intent
        // extras. Other codes are ignored.
        switch (code) {
            case 30055:
                LoginFragment loginFg = LoginFragment.newInstance(getView().getActivity().getIntent().getExtras());
                getView().getCoverFragmentManager().startFragment(loginFg);
                break;
        }
    }

    @Override
    public void finishWithAnimation(boolean success) {
        if (isViewAttached()) {
            Intent data = new Intent();
            // Both finish paths return result 1 with the model's phone number under "phone"; they
            // differ only in whether the finish is animated.
            data.putExtra("phone", loginModel.getPhoneNumber());
            getView().setResult(1, data);
            getView().finish();
        }
    }

    @Override
    public void finishPage(boolean success) {
        if (isViewAttached()) {
            Intent data = new Intent();
            data.putExtra("phone", loginModel.getPhoneNumber());
            getView().setResult(1, data);
            getView().finishWithoutAnimation();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the constructor.
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }
}
