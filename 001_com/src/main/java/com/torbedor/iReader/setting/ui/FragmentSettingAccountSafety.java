/*
 * Shows the account safety settings screen and routes each action to a web page, a login screen,
 * an app-lock screen or a phone-binding flow. The preferences are inflated from XML, looked up by
 * key, wired to this fragment as click or change listener, and the phone item's summary is filled
 * from an asynchronous account info request. Actions that need a signed-in user go through
 * checkLoginRequired. The LauncherSource passed to login comes back in the result, so
 * onActivityResult can resume the action that asked for it. The appLockToggling flag carries a
 * pending app-lock toggle from a login result to the next refreshAppLockState call in onResume,
 * and reloadPreferences rebuilds the whole screen.
 */
package com.torbedor.iReader.setting.ui;

import login.LauncherSource;
import login.AccountInfoRequest;
import login.AccountInfoListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import setting.AccountSafetyPresenter;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import web.WebNavigator;

import bind.PhoneBindHelper;
import com.torbedor.iReader.plugin.PluginRely;

public class FragmentSettingAccountSafety extends AbsFragmentSetting<AccountSafetyPresenter>
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public static final String SAFETY_CENTER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index"; // 安全中心url
    public PhoneBindHelper phoneBindHelper;
    /**
     * Set only in the refreshAccountInfo callback and false until its first result;
     * onPreferenceClick reads it to decide whether to start binding and which "tg" value to log.
     */
    public boolean phoneBound;// 是否绑定过手机号
    public PreferenceSwitch appLockSwitch; //应用加密开关
    public PreferenceRightIcon resetAppLockPreference; //修改应用加密密码条目
    public PreferenceItem bindPhonePreference; // 绑定手机号条目
    public PreferenceRightIcon changePasswordPreference; // 修改密码条目
    public PreferenceRightIcon safetyCenterPreference; // 进入安全中心
    public PreferenceRightIcon untiePhonePreference; // 解绑手机号条目
    public PreferenceRightIcon replacePhonePreference; // 更换手机号条目
    public PreferenceRightIcon cancelAutoPayPreference; // 取消自动付费条目
    /**
     * Set to true only in onActivityResult when a login started by the app-lock switch succeeds;
     * refreshAppLockState consumes it and clears it.
     */
    public boolean appLockToggling; //应用加密中

    /**
     * 刷新账户信息
     */
    private void refreshAccountInfo() {
        // A failed request is handled like an account with no phone: both show the bind tip and
        // leave phoneBound false.
        AccountInfoRequest accountInforRequest = new AccountInfoRequest();
        accountInforRequest.setListener(new AccountInfoListener() {
            @Override
            public void onStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onResult(boolean isSuccess, Bundle bundle) {
                // The progress dialog opened in onStart is hidden before any branching, so it
                // closes on failure as well as on success.
                APP.hideProgressDialog();
                String show;
                if (isSuccess) {
                    String phone = bundle.getString("phone");
                    if (TextUtils.isEmpty(phone)) {
                        phoneBound = false;
                        show = APP.getString(R.string.setting_bind_phone_tip);
                    } else {
                        phoneBound = true;
                        show = phone;
                    }
                } else {
                    phoneBound = false;
                    show = APP.getString(R.string.setting_bind_phone_tip);
                }
                // Both helpers post their update through the activity's UI thread and do nothing
                // once the fragment has no activity.
                if (phoneBound) {
                    showBoundSummary(show);
                } else {
                    showUnboundSummary();
                }
            }
        });
        accountInforRequest.request();
    }

    /**
     * 重新刷新页面
     */
    private void reloadPreferences() {
        // The screen is cleared first because addPreferencesFromResource adds to the existing
        // hierarchy, so items would otherwise appear twice; initPreferences then points every
        // field at the new instances.
        getPreferenceScreen().removeAll();
        initPreferences();
    }

    /**
     * 判断手机是否绑定相关
     */
    private void checkAccountState() {
        // A logged-out user gets the bind tip at once, but the account info request still runs
        // either way.
        if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
            showUnboundSummary();
        }
        refreshAccountInfo();
    }

    private void bindPreferenceListeners() {
        appLockSwitch.setOnPreferenceChangeListener(this);
        bindPhonePreference.setOnPreferenceClickListener(this);
        changePasswordPreference.setOnPreferenceClickListener(this);
        resetAppLockPreference.setOnPreferenceClickListener(this);
        safetyCenterPreference.setOnPreferenceClickListener(this);
        untiePhonePreference.setOnPreferenceClickListener(this);
        replacePhonePreference.setOnPreferenceClickListener(this);
        cancelAutoPayPreference.setOnPreferenceClickListener(this);
    }

    /**
     * Changes only the summary; the title keeps whatever it had, unlike showBoundSummary, which
     * also sets the title.
     */
    private void showUnboundSummary() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void run() {
                    final String tip = APP.getString(R.string.setting_bind_phone_tip);
                    bindPhonePreference.setSummary(tip);
                }
            });
        }
    }

    /**
     * The phone string is final so the posted Runnable can read it after this method returns.
     */
    private void showBoundSummary(final String phone) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void run() {
                    bindPhonePreference.setTitle(APP.getString(R.string.setting_bind_phone));
                    bindPhonePreference.setSummary(phone);
                }
            });
        }
    }

    /**
     * 修改应用加密密码
     */
    private void resetAppLockPassword() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        // The reset item only acts while the lock is on; a logged-out user gets the login dialog
        // instead, and a successful login with RESETSOFTPSW calls this method again from
        // onActivityResult.
        final boolean enabled = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
        if (enabled && checkLoginRequired(LauncherSource.RESETSOFTPSW)) {
            BEvent.event("change_password");
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("setting_in", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * true opens the set-password screen to turn the lock on, false opens the lock screen with a
     * close flag; both log "encrypt" with tg "1" or "0".
     */
    private void navigateAppLock(boolean newValue) {
        if (newValue) {
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("tg", "1");
            BEvent.event("encrypt", hashMap);
            Intent intent = new Intent(getActivity(), AppLockSetPasswordActivity.class);
            intent.putExtra("open_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else {
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("tg", "0");
            BEvent.event("encrypt", hashMap);
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("close_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void initPreferences() {
        // Order matters: the XML must be inflated before findPreferences can find the keys, fields
        // must be set before listeners are bound, and the account check comes last because it
        // writes to bindPhonePreference.
        addPreferencesFromResource(R.xml.setting_account);
        findPreferences();
        bindPreferenceListeners();
        checkAccountState();
    }

    private void findPreferences() {
        // Each cast assumes the XML declares that preference type under that key; a missing key
        // gives null, and bindPreferenceListeners would then throw a NullPointerException.
        bindPhonePreference = (PreferenceItem) findPreference(getString(R.string.setting_key_setting_bind_phone));
        changePasswordPreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_login_change_pwd));
        appLockSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_open_app_lock));
        resetAppLockPreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_reset_app_lock));
        safetyCenterPreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_safety_center));
        untiePhonePreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_untie_phone_number));
        replacePhonePreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_replace_phone_number));
        cancelAutoPayPreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_cancel_automatic_payment));
    }

    /**
     * 刷新应用锁状态
     */
    private void refreshAppLockState() {
        boolean enable;
        // After a login for the switch, the switch still shows the old state because
        // onPreferenceChange returned false, so the wanted state is its opposite. For example,
        // with the lock off and the switch unchecked, a tap then login leads here to
        // navigateAppLock(true), and the reset item stays disabled until the lock is really on.
        if (appLockToggling) {
            enable = appLockSwitch.isChecked();
            appLockToggling = false;
            navigateAppLock(!appLockSwitch.isChecked());
        } else {
            // Without a pending toggle, the switch is synced from the saved config, which the
            // app-lock screens update.
            enable = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
            appLockSwitch.setChecked(enable);
        }
        if (enable) {
            resetAppLockPreference.setEnabled(true);
            resetAppLockPreference.setSelectable(true);
        } else {
            resetAppLockPreference.setEnabled(false);
            resetAppLockPreference.setSelectable(false);
        }
    }

    /**
     * 打开安全中心
     */
    private void openSafetyCenter() {
        // A logged-out user is sent to login tagged ACCOUNTSAFE; on success onActivityResult calls
        // this method again and the page opens.
        if (!Account.getInstance().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherSource.ACCOUNTSAFE);
            startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
        } else {
            Intent intent = new Intent(getActivity(), ActivityWeb.class);
            // The "pk" parameter is appended after URL.appendURLParam has added its own
            // parameters.
            intent.putExtra("url", URL.appendURLParam(SAFETY_CENTER_URL) + "&pk=client_secCenter");
            intent.putExtra("hideRightIcon", true);
            // onActivityResult matches this request code and reloads the screen whatever the
            // result code is.
            startActivityForResult(intent, 8450);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * 切换用户登录
     */
    private void openSwitchUserLogin() {
        // The SwitchUser source matches no resume branch in onActivityResult, so a successful
        // login only refreshes account info and reloads the screen.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherSource.SwitchUser);
        startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CODE_LOGIN_ACTIVITY is the request code for every LoginActivity launch in this class. The returned
        // LauncherSource extra tells which action started the login, so that action can be
        // resumed.
        if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // Account info is refreshed before the pending action resumes, so the phone
                // summary reflects the newly logged-in user.
                refreshAccountInfo();
                if (data != null) {
                    LauncherSource launchBy = (LauncherSource) data.getSerializableExtra("LauncherBy");
                    if (launchBy == LauncherSource.ACCOUNTSAFE) {
                        openSafetyCenter();
                    } else if (launchBy == LauncherSource.AppLock) {
                        // Only the flag is set here; the switch navigation happens in
                        // refreshAppLockState when onResume runs.
                        appLockToggling = true;
                    } else if (launchBy == LauncherSource.RESETSOFTPSW) {
                        resetAppLockPassword();
                    }
                    // The screen is rebuilt only for a logged-in account; otherwise the resumed
                    // action has run and the current items stay as they are.
                    if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
                        return;
                    }
                    reloadPreferences();
                }
            }
        } else if (requestCode == 8450) {
            reloadPreferences();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before initPreferences runs.
        presenter = new AccountSafetyPresenter(FragmentSettingAccountSafety.this);
        setPresenter(presenter);
        phoneBindHelper = new PhoneBindHelper();
        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast relies on appLockSwitch being the only preference given this change listener,
        // so newValue is always a Boolean.
        boolean enable = (boolean) newValue;
        if (preference == appLockSwitch) {
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return false;
            }
            if (checkLoginRequired(LauncherSource.AppLock)) {
                navigateAppLock(enable);
            }
            // Returning false keeps the switch from flipping by itself; its state is later set
            // from the config in refreshAppLockState.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Preferences are matched by identity against the fields that findPreferences last set.
        if (bindPhonePreference == preference) {
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("tg", phoneBound ? "1" : "0");
            BEvent.event("phoBind", hashMap);
            // When a phone is already bound, the click only logs the event.
            if (!phoneBound) {//未绑定去绑定
                phoneBindHelper.bindPhone(getActivity(), null);
            }
        } else if (changePasswordPreference == preference) {
            phoneBindHelper.changePassword(getActivity(), null);
            BEvent.event("chaPas");
        } else if (resetAppLockPreference == preference) {
            resetAppLockPassword();
        } else if (safetyCenterPreference == preference) {
            openSafetyCenter();
            BEvent.event("secCenter");
        }
        // This second chain is separate from the first; a click matches at most one field, so at
        // most one branch across both chains runs.
        if (untiePhonePreference == preference) {
            //打开Webview页
            WebNavigator.open(URL.URL_BASE_PHP + "/zyuc/unbind/mobile?ca=Feedback.Index", this);
        } else if (replacePhonePreference == preference) {
            WebNavigator.open(URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index", this);
        } else if (cancelAutoPayPreference == preference) {
            //打开Webview页
            WebNavigator.open(URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=TradeCenter_Vip.Create&pca=Vip.Index&projectSource=zybook3&orderType=setup", this);
        }
        // Always returns false, so the click is not marked as handled.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        //查询绑定信息
        if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
            removePreferenceByKey(getString(R.string.setting_key_login_change_pwd));
            bindPhonePreference.setItemEnabled(false);
        } else {
            reloadPreferences();
        }
        // Runs after any reload because reloadPreferences replaces appLockSwitch with a new
        // instance.
        refreshAppLockState();
    }

    public boolean checkLoginRequired(final LauncherSource launcherBy) {
        // The result is decided at once; the dialog's answer never changes the return value, and a
        // confirmed login only resumes the action through the LauncherSource extra.
        Boolean result = false;
        if (Account.getInstance().isLoggedIn()) {
            result = true;
        } else {
            AlertDialogController alert = new AlertDialogController();
            String title = getActivity().getString(R.string.login_tip);
            String msg = getActivity().getString(R.string.app_lock_bind_phone_msg);
            alert.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventType, Object msg) {
                    // eventType 1 returns early, and only 11 starts the login; any other value
                    // does nothing.
                    if (eventType == 1) {
                        return;
                    }
                    boolean yes = eventType == 11;
                    if (yes) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("LauncherBy", launcherBy);
                        // This starts the login from the activity, not the fragment. The result
                        // goes to the activity's onActivityResult, so the CODE_LOGIN_ACTIVITY branch here may
                        // not receive it.
                        getActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
                        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
                    }
                }
            });
            alert.showDialog(getActivity(), msg, title, R.array.alert_cloud_login);
        }

        return result;
    }
}
