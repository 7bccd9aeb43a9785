/*
 * Bridges web-page requests, passed in as JSONObjects, to the app's account and listening-app
 * features: login through weibo, qq or the in-app LoginActivity, SMS-based phone binding and
 * auto-registration, password change and launching or fetching a listening app. Each public method
 * reads its keys from the JSON and either calls the account and dialog helpers directly or opens
 * LoginActivity for a result under PluginRely.CODE_LOGIN_ACTIVITY. Third-party logins share the
 * static accountChangeCallback and report back through AuthCallback, which may navigate to a URL
 * taken from the same JSON once authorisation succeeds.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.AccountLoginListener;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.PlatformLoginTask;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.account.UserInfoFetcher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppDialogHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class AccountWebBridge {

    /**
     * Shared by every weibo and qq PlatformLoginTask; both hooks return true unconditionally.
     */
    private static IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String phone, String uin) {
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String phone, String uin) {
            return true;
        }
    };

    /**
     * minVersion, packageName, downloadUrl and data are all required; a missing key or wrong type
     * throws inside the try, which ends in the failure toast and does nothing else.
     */
    public static final void launchListening(final Activity perant,
                                      final WebView webView, final JSONObject jsonObject) {
        try {
            int minVersion = jsonObject.getInt("minVersion");
            String packageName = jsonObject.getString("packageName");
            final String url = jsonObject.getString("downloadUrl");
            String data = jsonObject.getString("data");
            boolean isInstalled = ApkInstaller.isVersionAtLeast(perant,
                    packageName, minVersion);

            // The go_listening event records the check result as tg "1" or "0" before either
            // branch runs.
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isInstalled ? "1" : "0");
            BEvent.event("go_listening", map);

            // When the check passes, data is handed to the installed app; otherwise the WebView
            // loads downloadUrl, posted to the UI thread because WebView calls must be made there.
            if (isInstalled) {
                ApkInstaller.launchApp(perant, packageName, data);
            } else {
                perant.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            APP.showToast("启动听书失败");
        }
    }
    
    /**
     * A null object or one whose text is empty leaves p as "", so parseLoginResponse is only
     * reached with non-empty JSON text.
     */
    public void loginWithJson(JSONObject jp) {
        String p = "";
        if (jp != null && !jp.toString().equals("")) {
            p = jp.toString();
        }
        if (!StringUtil.isEmpty(p)) {
            Account.getInstance().parseLoginResponse(p, false);
        }
    }

    /**
     * TailNo, Command and ResultUrl are required; a missing one returns false before any SMS
     * request or dialog. A true result only means the request was started, not that the phone was
     * bound.
     */
    public boolean bindPhone(JSONObject j) {
        try {
            final String phone = j.getString("TailNo");
            String cmd = j.getString("Command");
            String validUrl = j.getString("ResultUrl");
            AppDialogHelper.requestSms(phone, cmd,
                    new AppDialogHelper.SMSListener() {
                        @Override
                        public void onResult(int errorCode, Object val) {
                            // Both the result listener and the trailing Runnable hide the progress
                            // dialog shown below.
                            APP.hideProgressDialog();
                            // errorCode 1 forwards val to the app's message handler with code 13;
                            // any other code shows the bind-error toast.
                            if (errorCode == 1) {
                                APP.sendMessage(13,
                                        val);
                            } else {
                                APP.showToast(R.string.app_bind_phone_num_error);
                            }
                        }
                    }, validUrl, new Runnable() {
                        @Override
                        public void run() {
                            APP.hideProgressDialog();
                        }
                    });
            APP.showProgressDialog(APP.getString(R.string.app_bind_phone_num),
                    new APP.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object token) {
                            AppDialogHelper.cancelRequest();
                        }
                    }, null);
        } catch (Exception e) {
            LOG.E("json", "onBindPhone");
            return false;
        }
        return true;
    }

    /**
     * TailNo, Command, RedirectUrl and CheckUrl are required; a missing one returns false.
     */
    public boolean autoRegister(JSONObject j) {
        try {
            String phone = j.getString("TailNo");
            String cmd = j.getString("Command");
            String redirectUrl = j.getString("RedirectUrl");
            String checkUrl = j.getString("CheckUrl");
            AppDialogHelper.requestSms(phone, cmd,
                    new AppDialogHelper.SMSListener() {
                        @Override
                        public void onResult(int errorCode, Object val) {
                            // errorCode 1 forwards val with message 16; any other code sends empty
                            // message 19.
                            if (errorCode == 1) {
                                APP.sendMessage(16,
                                        val);
                            } else {
                                APP.sendEmptyMessage(19);
                            }
                        }
                    }, checkUrl + "|" + redirectUrl, null);
            APP.showProgressDialog(APP.getString(R.string.app_auto_register),
                    new APP.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object token) {
                            AppDialogHelper.cancelRequest();
                        }
                    }, null);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * A missing platform key clears under ""; any exception from the clear is swallowed.
     */
    public void thirdPartyAuth(JSONObject jp) {
        try {
            String type = jp.optString("platform", "");
            ThirdAuthManager.clearAccount(APP.getAppContext(), type);
        } catch (Exception e) {

        }
    }

    /**
     * Type is matched case-insensitively; a value other than weibo, qq or ireader does nothing.
     */
    public void login(final Activity activity, final JSONObject jp) {
        String type = jp.optString("Type", "");
        if (type.equalsIgnoreCase("weibo")) {
            // Each weibo or qq login is posted to the application handler, builds a fresh
            // PlatformLoginTask and AuthCallback from the same JSON text, and differs only in the
            // platform name passed to ThirdAuthorLogin.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PlatformLoginTask loginTask = new PlatformLoginTask();
                    loginTask.setListener(new AuthCallback(
                            jp.toString()));
                    loginTask.setAccountChangeCallback(accountChangeCallback);
                    ThirdAuthorLogin authorLogin = new ThirdAuthorLogin(
                            loginTask);
                    authorLogin.login(APP.getAppContext(), "weibo");
                }
            });

        } else if (type.equalsIgnoreCase("qq")) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PlatformLoginTask loginTask = new PlatformLoginTask();
                    loginTask.setListener(new AuthCallback(
                            jp.toString()));
                    loginTask.setAccountChangeCallback(accountChangeCallback);
                    ThirdAuthorLogin authorLogin = new ThirdAuthorLogin(
                            loginTask);
                    authorLogin.login(APP.getAppContext(), "qq");
                }
            });
        } else if (type.equalsIgnoreCase("ireader")) {
            // BySwitchUser true opens LoginActivity as JSSwitchUser, otherwise as JSAuthor; the
            // full JSON travels as the data extra.
            boolean bySwitchUser = false;
            if (jp != null) {
                bySwitchUser = jp.optBoolean("BySwitchUser");
            }
            LauncherByType launcherBy = bySwitchUser ? LauncherByType.JSSwitchUser
                    : LauncherByType.JSAuthor;
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("data", jp.toString());
            intent.putExtra("LauncherBy", launcherBy);
            activity.startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
            Util.overridePendingTransition(activity,
                    R.anim.push_bottom_in,
                    R.anim.options_panel_out);
            // The profile listener is cleared after LoginActivity has been started.
            Account.getInstance().setProfileListener(null);
        }
    }

    public void changePassword(final Activity activity, final JSONObject jp) {
        // Both a logged-in account and a session are needed; otherwise only the please-login toast
        // is shown.
        if (!Account.getInstance().isLoggedIn() || !Account.getInstance().hasSession()) {
            APP.showToast(R.string.please_login);
            return;
        }
        UserInfoFetcher fetcher = new UserInfoFetcher();
        // The progress dialog opens in onStart and closes first thing in onResult, so it is hidden
        // on both success and failure.
        fetcher.setCallback(new AccountLoginListener() {
            @Override
            public void onStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onResult(boolean success, Bundle bundle) {
                APP.hideProgressDialog();
                if (success) {
                    LauncherByType launcherBy = LauncherByType.JSChangePwd;
                    LauncherForType launcherFor = LauncherForType.CHANGE_PWD;
                    // A non-empty phone from the fetched user info is passed as LoginPhoneNum,
                    // alongside the JSChangePwd and CHANGE_PWD launch types.
                    String phone = bundle.getString("phone");
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("LauncherBy", launcherBy);
                    intent.putExtra("LauncherFor", launcherFor);
                    if (jp != null) {
                        intent.putExtra("data", jp.toString());
                    }
                    if (!TextUtils.isEmpty(phone)) {
                        intent.putExtra("LoginPhoneNum", phone);
                    }
                    activity.startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
                    Util.overridePendingTransition(activity,
                            R.anim.push_bottom_in,
                            R.anim.options_panel_out);
                } else {
                    // A server errmsg is shown when present; otherwise the generic network-error
                    // toast appears.
                    String errmsg = bundle.getString("errmsg");
                    if (TextUtils.isEmpty(errmsg)) {
                        APP.showToast(R.string.tip_net_error);
                    } else {
                        APP.showToast(errmsg);
                    }
                }
            }
        });
        fetcher.fetchUserInfo();

    }

    /**
     * Opens LoginActivity in bind-phone mode straight away, with no login check or user-info
     * fetch; the JSON is attached only when non-null.
     */
    public void startBindPhone(Activity activity, final JSONObject jp) {
        LauncherByType launcherBy = LauncherByType.JSBindPhone;
        LauncherForType launcherFor = LauncherForType.BIND_PHONE;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("LauncherBy", launcherBy);
        intent.putExtra("LauncherFor", launcherFor);
        if (jp != null) {
            intent.putExtra("data", jp.toString());
        }
        activity.startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
        Util.overridePendingTransition(activity,
                R.anim.push_bottom_in,
                R.anim.options_panel_out);
    }

    /**
     * Carries the post-authorisation navigation taken from the login request JSON: ActionType, Url
     * and NavIndex.
     */
    private static class AuthCallback implements AccountBindCallback {
        private String actionType;
        private String url;
        private String navIndex;

        /**
         * Defaults are "" for ActionType and Url and "0" for NavIndex, so absent keys lead to no
         * navigation.
         */
        public AuthCallback(String s) {
            try {
                JSONObject jp = new JSONObject(s);
                actionType = jp.optString("ActionType", "");
                url = jp.optString("Url", "");
                navIndex = jp.optString("NavIndex", "0");
            } catch (Exception e) {
            }
        }

        @Override
        public void onAuthBegin() {

        }

        @Override
        public void onAuthEnd() {

        }

        @Override
        public void onAuthResult(boolean success, int p) {
            // Failed authorisations do nothing; success toasts, then posts navigation to the
            // current handler and skips it when there is none.
            if (success) {
                APP.showToast(APP.getString(R.string.authorize_sucess));
                Handler handler = APP.getCurrHandler();
                if (handler == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // activity is captured before the current activity may be finished
                            // below, so the later page launch uses that same instance.
                            Activity activity = APP.getCurrActivity();
                            // Navigation only happens for ActionType goUrl (any case) with a
                            // non-empty Url; the current activity is finished unless it is
                            // ActivityBookShelf.
                            if (actionType.equalsIgnoreCase("goUrl")
                                    && !TextUtils.isEmpty(url)) {
                                if (!(APP.getCurrActivity() instanceof ActivityBookShelf)) {
                                    APP.getCurrActivity().finish();
                                }
                                // NavIndex "-1" opens Url with startWebPage; with any other index
                                // and a non-bookshelf activity, startOnlineUrlWithRight opens it.
                                if (navIndex.equalsIgnoreCase("-1")) {
                                    if (activity != null) {
                                        OnlineNavigator.startWebPage(
                                                activity, url, false);
                                    }

                                } else if (APP.getCurrActivity() instanceof ActivityBookShelf) {
                                    ActivityBookShelf bs = (ActivityBookShelf) APP
                                            .getCurrActivity();
                                } else {
                                    OnlineNavigator.startOnlineUrlWithRight(
                                            activity, url, "");
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }
}
