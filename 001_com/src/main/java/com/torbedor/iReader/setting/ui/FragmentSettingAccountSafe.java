/*
 * Builds the account-security settings screen, with items for binding a phone, changing the
 * password, an app-lock switch, resetting the app-lock password and a security center, and routes
 * all of their events to this fragment. Actions that need a session go through a login step first.
 * The login result comes back in onActivityResult, which reads the LauncherBy extra to pick up the
 * interrupted action again. The pendingAppLockToggle flag carries an app-lock toggle across that
 * login round trip until refreshAppLockState uses it on resume. After a login, or after the
 * security-center page closes, the screen is rebuilt, which also fetches the bound-phone status
 * again.
 */
package com.torbedor.iReader.setting.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginListener;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.UserInfoFetcher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.webbridge.AccountWebBridge;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * This fragment is the change listener for the app-lock switch and the click listener for the
 * other four items, all registered in bindPreferenceListeners.
 */
public class FragmentSettingAccountSafe extends AbsFragmentSetting implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private PreferenceItem bindPhonePref;
    private PreferenceSwitch appLockSwitch;
    private PreferenceRightIcon changePasswordPref;
    private PreferenceRightIcon resetAppLockPref;
    private PreferenceRightIcon safetyCenterPref;

    private AccountWebBridge accountPresenter;
    /**
     * openSecureCenter adds the common URL parameters and then "&pk=client_secCenter" to this base
     * before loading it in ActivityWeb.
     */
    private final static String secureCenterUrl = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index";
    /**
     * Only the loadBindPhoneStatus callback sets this: true when the fetch succeeds with a
     * non-empty "phone", false otherwise. onPreferenceClick uses it for the event tag and to
     * decide whether to open the bind-phone flow.
     */
    private boolean phoneBound;// 是否绑定手机

    /**
     * onActivityResult sets this after a successful login that the app-lock switch started.
     * refreshAppLockState clears it and performs the toggle the login interrupted.
     */
    private boolean pendingAppLockToggle;  // 修改加密设置之前先触发登录,这个字段置为true

    public FragmentSettingAccountSafe() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is created before the preferences are wired, so the bind-phone and
        // change-password clicks always have an object to call.
        accountPresenter = new AccountWebBridge();
        setupPreferences();
    }

    private void setupPreferences() {
        // The order matters: the XML must be inflated before the lookups, and the lookups must run
        // before listeners are set. rebuildPreferences also calls this method after removeAll, so
        // each rebuild starts a new phone-status fetch.
        addPreferencesFromResource(R.xml.setting_account_safe);
        findPreferences();
        bindPreferenceListeners();
        checkAccountStatus();
    }

    private void bindPreferenceListeners() {
        appLockSwitch.setOnPreferenceChangeListener(this);
        bindPhonePref.setOnPreferenceClickListener(this);
        changePasswordPref.setOnPreferenceClickListener(this);
        resetAppLockPref.setOnPreferenceClickListener(this);
        safetyCenterPref.setOnPreferenceClickListener(this);
    }

    private void findPreferences() {
        // findPreference returns null for a key missing from setting_account_safe, and
        // bindPreferenceListeners would then fail on that field. Each key must also map to the
        // type it is cast to.
        bindPhonePref = (PreferenceItem) findPreference(getString(R.string.setting_key_setting_bind_phone));
        changePasswordPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_login_change_pwd));
        appLockSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_open_app_lock));
        resetAppLockPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_reset_app_lock));
        safetyCenterPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_safety_center));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast holds because only the app-lock switch is registered with this listener.
        boolean checked = (Boolean) newValue;
        if (preference == appLockSwitch) {
            // In multi-window mode the toggle is refused with a toast, and returning false keeps
            // the switch in its old state.
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return false;
            }
            // With a session, the enable or disable activity opens at once. Without one, a login
            // prompt appears and the toggle is resumed after login through pendingAppLockToggle.
            if (requireLoginForAppLock(LauncherByType.AppLock)) {
                setAppLockEnabled(checked);
            }
            // 这里我们先不自动勾选switch,等待登录成功后再自动勾选
            return false;
        }
        // Any other preference accepts its new value.
        return true;
    }

    @Override
    public void setPresenter(Object presenter) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a logged-in account and a session, the whole screen is rebuilt, which restores any
        // removed items. Otherwise the change-password item is removed and the bind-phone divider
        // hidden. refreshAppLockState runs after either branch, so it works on the freshly
        // looked-up switch.
        if (Account.getInstance().isLoggedIn() && Account.getInstance().hasSession()) {
            rebuildPreferences();
        } else {
            removePreference2(getString(R.string.setting_key_login_change_pwd));
            bindPhonePref.setShowLine(false);
        }
        refreshAppLockState();
    }

    private void rebuildPreferences() {
        getPreferenceScreen().removeAll();
        setupPreferences();
    }

    private void refreshAppLockState() {
        boolean enableAppLock;
        // After an interrupted login the switch still shows the old state, so its inverse is what
        // the user asked for. For example, if the switch is unchecked, setAppLockEnabled(true)
        // opens the set-password screen. enableAppLock keeps the old state, so the reset item
        // follows the lock as it was before this toggle.
        if (pendingAppLockToggle) {
            // 由于被登录中断,我们在恢复状态时候,临时取反
            enableAppLock = appLockSwitch.isChecked();
            pendingAppLockToggle = false;
            setAppLockEnabled(!appLockSwitch.isChecked());
        } else {
            // Without a pending toggle, the switch mirrors the stored mEnableAppLock value.
            enableAppLock = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
            appLockSwitch.setChecked(enableAppLock);
        }
        // 如果加密开关关闭,重置加密密码的选项也不能点击
        if (enableAppLock) {
            resetAppLockPref.setEnabled(true);
            resetAppLockPref.setSelectable(true);
        } else {
            resetAppLockPref.setEnabled(false);
            resetAppLockPref.setSelectable(false);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every bind-phone click logs "phoBind" with tg "1" if a phone is bound and "0" if not.
        // Only the unbound case opens the bind flow.
        if (bindPhonePref == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", phoneBound ? "1" : "0");
            BEvent.event("phoBind", map);
            if (!phoneBound) {//没绑定手机则跳绑定页面
                accountPresenter.startBindPhone(getActivity(), null);
            }
        } else if (changePasswordPref == preference) {
            accountPresenter.changePassword(getActivity(), null);
            BEvent.event("chaPas");
        } else if (resetAppLockPref == preference) {
            startResetAppLock();
        } else if (safetyCenterPref == preference) {
            openSecureCenter();
            BEvent.event("secCenter");
        }
        // Returning false leaves the click unmarked as handled for every item.
        return false;
    }

    /* 如果没有登录，则弹出登录对话框 */
    public boolean requireLoginForAppLock(final LauncherByType launcherBy) {
        // The method returns true only when a session exists. Otherwise it shows a login prompt
        // and returns false, so callers run their action only in the first case.
        if (Account.getInstance().hasSession()) {
            return true;
        }
        AlertDialogController controller = new AlertDialogController();
        String title = getActivity().getString(R.string.login_tip);
        String message = getActivity().getString(R.string.app_lock_bind_phone_msg);
        controller.setListenerResult(new IDefaultFooterListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onEvent(int which, Object obj) {
                // Result 1 closes the prompt with no action. Only 11 starts LoginActivity, and any
                // other value does nothing.
                if (which == 1) {
                    return;
                }
                boolean login = (which == 11);
                if (login) {
                    Intent data = new Intent(getActivity(), LoginActivity.class);
                    // onActivityResult reads this extra back to decide which action to resume
                    // after login.
                    data.putExtra("LauncherBy", launcherBy);
                    // Unlike openSecureCenter, this starts the login on the activity rather than
                    // the fragment, so the result goes to the activity's onActivityResult first.
                    getActivity().startActivityForResult(data, PluginRely.CODE_LOGIN_ACTIVITY);
                    Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
                }
            }
        });
        // The dialog's button set comes from R.array.alert_cloud_login.
        controller.showDialog(getActivity(), message, title, R.array.alert_cloud_login);
        // Returns false as soon as the dialog is shown, before the user has answered it.
        return false;
    }

    /* 打开/关闭 软加密 */
    private void setAppLockEnabled(boolean enableLock) {
        // Logs "encrypt" tagged "1" or "0", then opens the set-password screen with open_app_lock
        // or the lock screen with close_app_lock. This method does not change the stored
        // mEnableAppLock flag itself.
        if (enableLock) {
            ArrayMap<String, String> tgOn = new ArrayMap<>();
            tgOn.put("tg", "1");
            BEvent.event("encrypt", tgOn);

            Intent data = new Intent(getActivity(), AppLockSetPasswordActivity.class);
            data.putExtra("open_app_lock", true);
            getActivity().startActivity(data);
            // 覆盖动画
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else {
            ArrayMap<String, String> tgOff = new ArrayMap<>();
            tgOff.put("tg", "0");
            BEvent.event("encrypt", tgOff);

            Intent i = new Intent(getActivity(), AppLockActivity.class);
            i.putExtra("close_app_lock", true); // 表示是关闭软加密
            getActivity().startActivity(i);
            // 覆盖动画
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /* 重置软加密密码 */
    private void startResetAppLock() {
        // Blocked in multi-window mode. Because && short-circuits, no login prompt appears when
        // the stored lock is off, and the reset screen opens only when the lock is on and a
        // session exists.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && requireLoginForAppLock(LauncherByType.RESETSOFTPSW)) {
            BEvent.event("change_password");
            Intent data = new Intent(getActivity(), AppLockActivity.class);
            data.putExtra("setting_in", true);
            getActivity().startActivity(data);
            // 覆盖动画
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /* 打开帐号安全中心 */
    private void openSecureCenter() {
        // Without a session this starts a login from the fragment, tagged ACCOUNTSAFE.
        // onActivityResult then calls this method again after the login succeeds, and it takes the
        // web branch.
        if (!Account.getInstance().hasSession()) {// 没有登录则跳到登录页
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.ACCOUNTSAFE);
            startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in,
                    R.anim.options_panel_out);
        } else {
            Intent intent = new Intent(getActivity(), ActivityWeb.class);

            String url = URL.appendURLParam(secureCenterUrl) + "&pk=client_secCenter";
            intent.putExtra("url", url);
            intent.putExtra("hideRightIcon", true);
            // onActivityResult matches request code 8450 and rebuilds the screen when the page
            // returns, whatever the result code.
            startActivityForResult(intent, 8450);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /* 切换帐号 */
    private void startSwitchUser() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.SwitchUser);
        startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /* 获取绑定手机信息 */
    private void loadBindPhoneStatus() {
        // A progress dialog shows from fetch start until the result arrives. The callback sets
        // phoneBound and then sets either the phone number or the bind tip.
        UserInfoFetcher userInfoFetcher = new UserInfoFetcher();
        userInfoFetcher.setCallback(new AccountLoginListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onLoadStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onLoadResult(boolean succees, Bundle bundle) {
                APP.hideProgressDialog();
                String summary;
                // A failed fetch, a missing "phone" and an empty "phone" all count as not bound.
                if (succees) {
                    summary = bundle.getString("phone");
                    if (TextUtils.isEmpty(summary)) {
                        phoneBound = false;
                        summary = APP.getString(R.string.setting_bind_phone_tip);
                    } else {
                        phoneBound = true;
                    }
                } else {
                    phoneBound = false;
                    summary = APP.getString(R.string.setting_bind_phone_tip);
                }
                // When a phone is bound, its number becomes the summary under the bind-phone
                // title. Otherwise the tip text is shown.
                if (phoneBound) {
                    updateBindPhoneTitle(summary);
                } else {
                    showBindPhoneTip();
                }
            }
        });
        userInfoFetcher.fetchUserInfo();
    }

    private void checkAccountStatus() {
        // Without login or session the tip is shown at once. The fetch runs in every case, and its
        // callback later overwrites the summary.
        if (!Account.getInstance().isLoggedIn()||!Account.getInstance().hasSession()) {
            showBindPhoneTip();
        }
        loadBindPhoneStatus();
    }

    private void showBindPhoneTip() {
        // The update is posted to the UI thread so the fetch callback can call this from any
        // thread. A detached fragment has no activity, so nothing is done then.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @SuppressLint("RtlHardcoded")
                @Override
                public void run() {
                    String summary = APP.getString(R.string.setting_bind_phone_tip);
                    bindPhonePref.setSummary(summary);
                }
            });
        }
    }

    /**
     * 更新绑定手机号显示
     */
    private void updateBindPhoneTitle(final String phone) {
        // Posted to the UI thread and skipped when the fragment is detached, the same as
        // showBindPhoneTip.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @SuppressLint("RtlHardcoded")
                @Override
                public void run() {
                    bindPhonePref.setTitle(APP.getString(R.string.setting_bind_phone));
                    bindPhonePref.setSummary(phone);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PluginRely.CODE_LOGIN_ACTIVITY://登录成功后刷新绑定手机信息，并按拉起来源继续操作
                // Only a successful login is handled. A cancelled login leaves the switch and
                // screen unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    loadBindPhoneStatus();
                    if (data != null) {
                        LauncherByType launcherBy = (LauncherByType) data.getSerializableExtra("LauncherBy");
                        if (launcherBy == LauncherByType.ACCOUNTSAFE) {// 拉起帐号安全中心
                            // There is now a session, so this call opens the web page instead of
                            // logging in again.
                            openSecureCenter();
                        } else if (launcherBy == LauncherByType.AppLock) {// 登录成功后,手动切换一下状态
                            // Only the flag is set here. The toggle itself runs in
                            // refreshAppLockState when the fragment resumes.
                            pendingAppLockToggle = true;
                        } else if (launcherBy == LauncherByType.RESETSOFTPSW) {
                            startResetAppLock();
                        }
                        // The rebuild sits inside the data != null check, so a successful login
                        // without extras only reloads the phone status.
                        if (Account.getInstance().isLoggedIn() && Account.getInstance().hasSession()) {
                            rebuildPreferences();
                        }
                    }
                }
                break;
            case 8450:
                // The screen is rebuilt whenever the security-center page returns, whatever the
                // result code.
                rebuildPreferences();
                break;
        }
    }

}
