/*
 * Runs the set-password page that follows code verification. submitPassword hands the new password
 * to a LoginManager seeded with the verify token and forget-password flag from the fragment
 * arguments. When the model calls onSkipVerify, the result goes out as an ordered broadcast:
 * MSG_NOTIFIY_CHANGE_PWD_SUCCESSS in the forget-password flow and MSG_NOTIFIY_LOGIN_FINISH
 * otherwise. Only the login-finish path first asks LoginLauncher for a delay. The receiver listens
 * for both actions at the lowest priority of the three login presenters and is removed in
 * onDestroy.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginManager;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;

public class SetPwdPresenter extends FragmentPresenter<LoginSetpwdFragment> implements LoginBroadReceiver.LoginResultListener, LoginManager.LoadingView, LoginManager.LoginView {
    private final LoginManager loginModel;
    private LoginBroadReceiver loginReceiver;
    /** 是否为忘记密码流程 */
    private boolean isForgetPwd;
    /**
     * Delay shared between the two posted steps. In the forget-password flow it is never assigned
     * and stays 0.
     */
    private int loginDelay;

    public SetPwdPresenter(LoginSetpwdFragment fragment) {
        super(fragment);
        loginModel = new LoginManager(fragment.getActivity());
        loginModel.setLoadingView(this);
        loginModel.setLoginView(this);
        // The fragment must have arguments, or these reads throw; the token comes from "pcodeSid"
        // and the flow flag from "isForgetPwd".
        loginModel.setVerifyToken(getView().getArguments().getString("pcodeSid"));
        isForgetPwd = getView().getArguments().getBoolean("isForgetPwd");

        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        // Priority 1 is the lowest of the three presenters registered for these actions.
        filter.setPriority(1);

        ActionManager.registerBroadcastReceiver(loginReceiver, filter);

    }


    public void goBack() {
        if (isViewAttached()) {
            getView().getActivity().onBackPressed();
        }
    }

    public void submitPassword(String pwd) {
        // The model picks the forget-password or change-password request from isForgetPwd.
        loginModel.changePasswordWithFlag(pwd, isForgetPwd);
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
    public void showError(int code, String msg, String message) {
    }

    @Override
    public void finishPage(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment(getView());
        }
    }

    @Override
    public void onSkipVerify(final boolean success) {
        if (!isViewAttached()) {
            return;
        }
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Example: in the change-password flow a delay of 300 sends LOGIN_FINISH after 300
                // ms with needFinishAnimation false. In the forget-password flow the delay stays
                // 0, so CHANGE_PWD_SUCCESSS goes out on the next loop turn with true.
                if (!isForgetPwd) {
                    loginDelay = LoginLauncher.onLoginResult(success);
                }
                if (!isViewAttached()) {
                    return;
                }
                getView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        Intent intent = new Intent();
                        // The action follows the flow: login finish for a password change,
                        // change-password success for a forgotten password.
                        intent.setAction(!isForgetPwd ? "MSG_NOTIFIY_LOGIN_FINISH" : "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
                        intent.putExtra("loginSuccess", success);
                        intent.putExtra("needFinishAnimation", loginDelay == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, loginDelay);
            }
        });
        // Reported with 1 only for a successful change-password flow. It runs synchronously,
        // before either posted step.
        if (success && !isForgetPwd) {
            //修改密码成功上报
            LoginManager.reportChangePwdSuccess(1);
        }
    }

    @Override
    public void onLoginComplete(boolean success) {

    }

    @Override
    public void finishWithAnimation(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation(getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }
}
