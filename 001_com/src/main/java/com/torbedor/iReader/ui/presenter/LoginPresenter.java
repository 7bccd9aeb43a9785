/*
 * Runs the main login page. Its mode (plain login, change password, bind phone, identity check or
 * forced bind) comes from the fragment arguments read in onViewCreated. User actions become calls
 * on a LoginManager, which reports back through the SMS-code, loading, login and bind callbacks
 * implemented here. The mode decides the login type and model flag passed to loginByType. Error
 * codes 30054 and 30055 open a nested login page in NEED_VERIFY or NEED_BIND mode that carries the
 * account just used. onSkipVerify turns a result into an ordered MSG_NOTIFIY_LOGIN_FINISH
 * broadcast after a delay taken from LoginLauncher.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginManager;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.ActivityHelper;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.SdkInitializer;

public class LoginPresenter extends FragmentPresenter<LoginFragment> implements LoginBroadReceiver.LoginResultListener, LoginManager.SmsCodeView, LoginManager.LoadingView, LoginManager.LoginView,
        AccountBindCallback {
    private LauncherByType launchedBy;
    private LauncherForType launchFor;
    /**
     * Account from the LoginUserName argument. In NEED_VERIFY and NEED_BIND mode, login() sends it
     * as the verify code.
     */
    private String userName;
    private String phoneNum;
    /**
     * Account last passed to login(). showError forwards it as LoginUserName to the follow-up
     * page.
     */
    private String loginUser = "";
    /**
     * Set by loginWithCode and never cleared in this class. confirmExit reads it to decide whether
     * to ask before leaving.
     */
    private boolean verifying;

    private LoginBroadReceiver loginReceiver;
    private LoginManager loginModel;

    /**
     * Bound to the looper of the thread that constructs the presenter, so the steps posted by
     * onSkipVerify run on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    public LoginPresenter(LoginFragment fragment) {
        super(fragment);
        loginModel = new LoginManager(fragment.getActivity());
        loginModel.setBindCallback(this);
        loginModel.setSmsCodeView(this);
        loginModel.setLoadingView(this);
        loginModel.setLoginView(this);

        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        // Priority 3 is the highest of the three login presenters registered for this action.
        filter.setPriority(3);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    @Override
    public void onAttached() {

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Defaults are set before the arguments are read, so a null bundle or a missing key leaves
        // Unknow and LOGIN.
        launchedBy = LauncherByType.Unknow;
        launchFor = LauncherForType.LOGIN;
        Bundle args = getView().getArguments();
        if (args != null) {
            Serializable by = args.getSerializable("LauncherBy");
            Serializable tp = args.getSerializable("LauncherFor");
            launchedBy = by == null ? LauncherByType.Unknow : (LauncherByType) by;
            launchFor = tp == null ? LauncherForType.LOGIN : (LauncherForType) tp;

            phoneNum = args.getString("LoginPhoneNum");
            userName = args.getString("LoginUserName");

            // Runs only when arguments exist; with a null bundle the model's skip-verify setting
            // is not touched.
            loadLoginArgs(args);
        }
        // 根据登录来源显示对应的模式
        initLauncherView();
        // Cancelling the progress dialog is wired only after the page mode is set up.
        initDialogListener();

        //记录打开登录界面的时间
        SPHelper.getInstance().setLong("login_remind_time", System.currentTimeMillis());

        HashMap<String, String> map = new HashMap<>();
        map.put("origin", String.valueOf(launchedBy.ordinal()));
        // The origin is reported as the enum ordinal, so reordering the LauncherByType constants
        // changes the value sent.
        BEvent.event("launchLogin", map);
    }

    private void initLauncherView() {
        // NEED_VERIFY and NEED_BIND skip fillPhoneFromDevice. Any unlisted value falls back to the
        // LOGIN setup.
        switch (launchFor) {
            case LOGIN:
                getView().initQuickLoginView();
                getView().fillPhoneFromDevice();
                break;
            case CHANGE_PWD:
                getView().initChangePwdView(phoneNum);
                getView().fillPhoneFromDevice();
                break;
            case BIND_PHONE:
                getView().initBindPhoneView();
                getView().fillPhoneFromDevice();
                SettingsEventReporter.showBindAccount();
                break;
            case NEED_VERIFY:
                getView().showPhoneIdentifyView(phoneNum);
                break;
            case NEED_BIND:
                getView().showPhoneBindView();
                break;
            default:
                getView().initQuickLoginView();
                getView().fillPhoneFromDevice();
                break;
        }
    }

    //-----------------------login------------------------------

    public void loginWithCode(String phone, int typeBelong, boolean isVoiceShow) {
        verifying = true;
        // Flag 2 is set only in change-password mode; other modes leave whatever flag the model
        // already holds.
        if (launchFor == LauncherForType.CHANGE_PWD) {
            loginModel.setLoginFlags(2); //修改密码
        }
        loginModel.requestSmsCode(phone, typeBelong, isVoiceShow);
    }

    public void loginWithPassword(String account, String pwd) {
        loginModel.changePasswordTo(account,pwd);
    }

    public void onPlatformLogin(OnUiPlatformClickListener.Platform platform) {
        switch (platform) {
            case weixin:
                loginModel.loginThirdParty("weixin");
                break;
            case qq:
                loginModel.loginThirdParty("qq");
                break;
            case sina:

                // The record call runs on every weibo tap, but the login starts only when
                // SdkInitializer reports it is initialized. Otherwise the tap has no further
                // effect.
                ActivityHelper.getInstance().record("group_id_weibo_sdk_init");
                if (SdkInitializer.isInitialized()) {
                    loginModel.loginThirdParty("weibo");
                }

                break;
        }
    }

    public void openForgetPwd() {
        if (getView() != null) {
            LoginForgetpwdFragment f = new LoginForgetpwdFragment();
            // Request code 1. LoginForgetPwdPresenter finishes with result 1 and a "phone" extra.
            getView().getCoverFragmentManager().startFragmentForResult(f, 1);
        }
    }

    public void login(LoginType type, String userName, String pwd, String verifyCode) {
        // Saved before the mode switch so that showError can pass the typed account to a follow-up
        // page.
        loginUser = userName;
        // launchFor overrides the caller's type. CHANGE_PWD and BIND_PHONE set flags 2 and 4, and
        // NEED_VERIFY and NEED_BIND replace verifyCode with the bundle's userName. Example: after
        // a 30054 error for account "a", the nested page holds userName "a", so login(t, u, pwd,
        // c) becomes loginByType(NeedVerify, u, pwd, "a").
        if (launchFor == LauncherForType.CHANGE_PWD) {
            loginModel.setLoginFlags(2); //修改密码
            type = LoginType.ChangePwd;
        } else if (launchFor == LauncherForType.BIND_PHONE) {
            loginModel.setLoginFlags(4); // 换绑手机号
            type = LoginType.BundPhone;
        } else if (launchFor == LauncherForType.NEED_VERIFY) {
            type = LoginType.NeedVerify;
            verifyCode = this.userName;

            // The confirm click is reported before the login request starts.
            EventMapData mapData = new EventMapData();
            mapData.page_type = "account_code";
            mapData.page_name = "\u9a8c\u8bc1\u7801\u6821\u9a8c\u8d26\u53f7";
            mapData.cli_res_type = "confirm";
            Util.clickEvent(mapData);
        } else if (launchFor == LauncherForType.NEED_BIND) {
            type = LoginType.NeedBindPhone;
            verifyCode = this.userName;
            loginModel.setLoginFlags(4);

            EventMapData mapData = new EventMapData();
            mapData.page_type = "account_phone";
            mapData.page_name = "\u624b\u673a\u53f7\u6821\u9a8c\u8d26\u53f7";
            mapData.cli_res_type = "confirm";
            Util.clickEvent(mapData);
        }
        loginModel.loginByType(type, userName, pwd, verifyCode);
    }

    private void initDialogListener() {
        if (isViewAttached()) {
            ((ActivityBase) getView().getActivity()).setDialogListener(new APP.ProgressCancelListener() {
                @Override
                public void onCancel(Object obj) {
                    // Cancelling the progress dialog cancels the model's pending request.
                    loginModel.cancelLoading();
                }
            }, null);
        }
    }

    @Override
    public void fillVerifyCode(String code) {
        getView().onSmsCodeEntered(code);
    }

    /**
     * 短信验证码结果接收
     */
    @Override
    public void onSmsResult(int result) {
        // Any result value shows the same failure tip; the code itself is not inspected.
        if (isViewAttached()) {
            getView().showCodeFailTip();
        }
    }

    /**
     * 更新重发验证码按钮状态及显示文本
     *
     * @param isInCountingDown 是否需要置灰
     * @param needShowVoiceCode 是否显示语音验证码
     * @param countdownText 文本
     */
    @Override
    public void setResendState(boolean isInCountingDown, boolean needShowVoiceCode, String countdownText) {
        if (isViewAttached()) {
            getView().setGetCodeState(isInCountingDown, needShowVoiceCode, countdownText);
        }
    }

    @Override
    public void showLoginProgress() {
        if (isViewAttached()) {
            getView().showProgressDialog(APP.getString(R.string.progressing));
        }
    }

    @Override
    public void onAuthorizeResult(boolean isAuthorized, int state) {
        // The progress dialog is hidden first. An authorized result then follows the same
        // broadcast path as a verified login, through onSkipVerify(true).
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
        if (isAuthorized) {
            onSkipVerify(isAuthorized);
        } else {
            APP.showToast(R.string.authorize_failure);
        }
    }
    //-----------------------pwd------------------------------

    public void goBack() {
        getView().getActivity().onBackPressed();
    }

    //-----------------------login------------------------------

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
    public void onLoginComplete(boolean success) {
        if (success && isViewAttached()) {
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getVerifyToken(), false));
        }
    }

    @Override
    public void onSkipVerify(final boolean success) {
        if (!isViewAttached()) {
            return;
        }
        // Two posted steps. The first asks LoginLauncher for a delay; the second sends the ordered
        // finish broadcast after that delay. Example: delay 0 sends on the next loop turn with
        // needFinishAnimation true, while delay 500 sends after 500 ms with false. Each step
        // rechecks attachment because the view can go away between posts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final int delay = LoginLauncher.onLoginResult(success);
                if (!isViewAttached()) {
                    return;
                }
                handler.postDelayed(new Runnable() { //再处理登录后逻辑
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", success);
                        intent.putExtra("needFinishAnimation", delay == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, delay);

            }
        });
        // Runs synchronously, so the report goes out before either posted step.
        if (success && launchFor == LauncherForType.CHANGE_PWD) {
            //修改密码成功上报
            LoginManager.reportChangePwdSuccess(2);
        }
    }

    @Override
    public void showError(int code, String msg, String message) {
        // Only 30054 and 30055 need the view; other codes still show their toast when the view is
        // detached.
        if ((code == 30054 || code == 30055) && !isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        switch (code) {
            case 30054:
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_VERIFY);
                bundle.putString("LoginUserName", loginUser);
                // When no phone can be parsed, LoginPhoneNum is left out, so the nested page reads
                // it as null.
                String phone = parsePhone(message);
                if (!TextUtils.isEmpty(phone)) {
                    bundle.putString("LoginPhoneNum", phone);
                }
                LoginFragment loginFg = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(loginFg);
                break;
            case 30055:
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_BIND);
                bundle.putString("LoginUserName", loginUser);
                loginFg = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(loginFg);
                break;
            default:
                if (!TextUtils.isEmpty(msg)) {
                    APP.showToast(msg);
                }
                break;
        }
    }

    /**
     * Reads body.phone from a JSON message. Example: {"body":{"phone":"p"}} gives "p". Empty text,
     * a missing body or phone, or any parse failure (Throwable is caught) gives "".
     */
    private String parsePhone(String msg) {
        String phone = "";
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject json = new JSONObject(msg);
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    phone = body.optString("phone", "");
                }
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
        return phone;
    }

    public boolean confirmExit() {
        // Asks only after a code request has been made and the host is an ActivityBase. It returns
        // true once the dialog message is posted; otherwise it reports a failed login result and
        // returns false.
        if (verifying && isViewAttached() && getView().getActivity() instanceof ActivityBase) {
            ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object obj) {
                    // Event 11 closes the page and reports a failed login; any other event leaves
                    // the page open.
                    boolean isOK = type == 11;
                    if (isOK && isViewAttached()) {
                        getView().finish();
                        LoginLauncher.onLoginResult(false);
                    }
                }
            }, null);
            Message message = new Message();
            String[] tips = new String[]{"登录提醒",
                    "未完成验证，是否退出"};
            message.what = 3103;
            message.arg1 = R.array.alert_btn_tip_exit_pcode;
            message.arg2 = 0;
            message.obj = tips;
            ((ActivityBase) getView().getActivity()).getHandler().sendMessage(message);
            return true;
        } else {
            LoginLauncher.onLoginResult(false);
            return false;
        }
    }

    @Override
    public void finishWithAnimation(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation(getView());
        }
    }

    @Override
    public void finishPage(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment(getView());
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the progress dialog before the base teardown, then removes the receiver
        // registered in the constructor.
        hideLoading();
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    public void openUserAgreement() {
        OnlineNavigator.startOnlineUrl(URL.URL_AGREEMENT);
    }

    public void openPrivacyPolicy() {
        OnlineNavigator.startOnlineUrl(URL.URL_PRIVACY);
    }

    private void loadLoginArgs(Bundle args) {
        if (loginModel == null || args == null) {
            return;
        }

        // "data" holds a JSON string. Example: {"loginFromBindPhone":true} turns skip-verify on.
        // An absent or malformed string leaves false, which is still written to the model.
        boolean loginFromBindPhone = false;
        String jsonStr = args.getString("data");
        if (!StringUtil.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                loginFromBindPhone = json.optBoolean("loginFromBindPhone", false);
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
        }

        loginModel.setSkipVerify(loginFromBindPhone);
    }

    /**
     * 需要解绑手机号页面
     */
    public void openUnbindPage() {
        OnlineNavigator.startOnlineUrl(URL.URL_UNBIND_PAGE);

        EventMapData mapData = new EventMapData();
        mapData.page_type = "account_code";
        // Reports a "change" click on the same page event that login() reports as "confirm" in
        // NEED_VERIFY mode.
        mapData.page_name = "\u9a8c\u8bc1\u7801\u6821\u9a8c\u8d26\u53f7";
        mapData.cli_res_type = "change";
        Util.clickEvent(mapData);
    }

    public void showAgreementDialog(IDefaultFooterListener callback) {
        if (!isViewAttached()) {
            return;
        }
        // The layout root is cast to TextView, so the layout must inflate to a TextView; its text
        // is then replaced with a fixed notice.
        TextView v = (TextView) View.inflate(getView().getActivity(), R.layout.dialog_agreement_privacy_policy, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 24 dp left, right and top margins, converted to pixels by Util.dipToPixel2; no bottom
        // margin is set.
        params.leftMargin = Util.dipToPixel2(24);
        params.rightMargin = Util.dipToPixel2(24);
        params.topMargin = Util.dipToPixel2(24);
        v.setLayoutParams(params);
        v.setText("根据相关政策要求，需要阅读并同意“用户协议和隐私策略”后才能进行登录操作。");
        AlertDialogController controller = new AlertDialogController();
        controller.showDialog(getView().getActivity(), v, "", R.array.alert_login_agreement, true, false);
        // The caller's listener receives the dialog's footer events.
        controller.setListenerResult(callback);
    }
}
