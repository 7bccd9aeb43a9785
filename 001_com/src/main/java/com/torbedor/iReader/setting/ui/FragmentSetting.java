/*
 * Builds the main settings screen from XML, wiring each row to a presenter action and keeping some
 * rows in line with account, free-mode and server state. onCreate inflates the screen, creates and
 * attaches the presenter, finds the rows and then registers listeners, in that order. Finding the
 * rows also fetches the personal recommendation status and drops rows that do not apply. Clicks
 * are debounced and dispatched by row identity to presenter methods, while the night-mode and
 * personal-recommendation switches go through onPreferenceChange. onResume re-reads night mode,
 * the login session, free mode and the cloud sync guide flag, adding or removing rows each time
 * the screen comes back.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.model.LoginManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;
import url.TextCallback;

public class FragmentSetting extends AbsFragmentSetting<SettingPresenter> implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        IAddThemeView, OnThemeChangedListener, IToolbar {

    private Preference advanceSettingPref;
    private Preference accountSafetyPref;
    private PreferenceRightIcon notificationPref;
    private Preference plugPref;
    private Preference checkUpdatePref;
    private PreferenceRightIcon aboutPref;
    private Preference themePref;
    private Preference fontPref;
    private Preference exitLoginPref;
    private PreferenceRightIcon shelfBackupPref;
    private Preference readPref;
    private Preference infoEditPref;
    private PreferenceSwitch nightModePref;
    private Preference cacheClearPref;
    private Preference privacyPolicyPref;
    private Preference agreementPref;
    private PreferenceSwitch personalRecommendPref;
    private Preference autoPaymentPref;
    /**
     * Checked together with the quick-click test at the top of onPreferenceClick; while false,
     * every click is swallowed.
     */
    private boolean clickable = true;

    public FragmentSetting() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_my);
        // Order matters: presenter must be set before findPreferences, which calls
        // presenter.fetchAccountStatus, and the rows must be inflated before they are looked up.
        presenter = new SettingPresenter(this);
        attachPresenter(presenter);
        findPreferences();
        bindListeners();
    }

    private void findPreferences() {
        advanceSettingPref = findPreference(getString(R.string.setting_key_advance_setting));
        accountSafetyPref = findPreference(getString(R.string.setting_key_my_account_safety));
        plugPref = findPreference(getString(R.string.setting_key_my_plug));
        checkUpdatePref = findPreference(getString(R.string.setting_key_my_check_update));
        notificationPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_my_notification));
        themePref = findPreference(getString(R.string.setting_key_my_theme));
        fontPref = findPreference(getString(R.string.setting_key_my_font));
        shelfBackupPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_my_shelf_backup_restore));
        aboutPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_my_about));
        exitLoginPref = findPreference(getString(R.string.setting_key_setting_exit_login));
        nightModePref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_night_mode));
        readPref = findPreference(getString(R.string.setting_key_my_read_pref));
        infoEditPref = findPreference(getString(R.string.setting_key_my_info_edit));
        cacheClearPref = findPreference(getString(R.string.setting_key_my_cache_clear));
        privacyPolicyPref = findPreference(getString(R.string.setting_key_my_privacy_policy));
        agreementPref = findPreference(getString(R.string.setting_key_my_agreement));
        autoPaymentPref = findPreference(getString(R.string.setting_key_my_auto_payment));
        personalRecommendPref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_personal_recommand));
        // The cached value, default true, is shown at once; the fetchAccountStatus callback below
        // may replace it.
        personalRecommendPref.setChecked(SPHelperTemp.getInstance().getBoolean("sp_personal_recommand_status", true));
        presenter.fetchAccountStatus(new TextCallback() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onResult(final String result) {
                // The result is applied through the fragment's handler and dropped if there is
                // none; "open" checks the switch and caches true, while any other text, null
                // included, unchecks it and caches false.
                if (getHandler() != null) {
                    getHandler().post(new Runnable() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void run() {
                            if (personalRecommendPref != null) {
                                boolean isChecked = TextUtils.equals(result, "open");
                                personalRecommendPref.setChecked(isChecked);
                                SPHelperTemp.getInstance().setBoolean("sp_personal_recommand_status", isChecked);
                            }
                        }
                    });
                }
            }

            // On error nothing changes, so the cached value shown earlier stays.
            @Override
            public void onError(String error) {

            }
        });
        // These run before bindListeners; removed rows keep their field references, so registering
        // listeners on them afterwards still works.
        hideAutoPaymentIfUnavailable();
        removeAccountPrefs();
    }


    public void removeAccountPrefs() {
        // When LoginManager.isAppIdMatch() is true the privacy policy and user agreement rows
        // stay; otherwise both are taken off the screen.
        if (LoginManager.isAppIdMatch()) {

        } else {
            getPreferenceScreen().removePreference(privacyPolicyPref);
            getPreferenceScreen().removePreference(agreementPref);
        }
    }

    private void hideAutoPaymentIfUnavailable() {
        // 后台开启 或者 限免
        if (!SPHelperTemp.getInstance().getBoolean("autoPaymentOpen", false) || FreeControl.getInstance().isCurrentFreeMode()) {
            // The auto payment row is removed unless the autoPaymentOpen flag is true and the app
            // is not in free mode; for example, the flag true with free mode on still removes it.
            // The notification row's line is hidden along with it.
            notificationPref.setLineVisible(false);
            getPreferenceScreen().removePreference(autoPaymentPref);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        nightModePref.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        // Without a session the exit-login row is removed and the about row's line hidden. With
        // one, the row is re-added if missing and its click listener set again, because
        // addOrFindPreference may return a new row that has no listener.
        if (!Account.getInstance().hasSession()) {
            aboutPref.setLineVisible(false);
            removePreference2(getString(R.string.setting_key_setting_exit_login));
        } else {
            aboutPref.setLineVisible(true);
            exitLoginPref = addOrFindPreference(getString(R.string.setting_key_setting_exit_login), getString(R.string.setting_exit_login));
            exitLoginPref.setOnPreferenceClickListener(this);
        }
        // The restore-fee row is kept only in free mode.
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            removePreference2(getString(R.string.setting_key_my_restore_fee));
        }
        boolean hasShowedSyncGuide = SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false);
        // The red point shows until KEY_CLOUD_SYNC_GUIDE is true. Only when it was visible is the
        // root adapter told to redraw, so a change from visible takes effect on screen; the else
        // branch sets the same value without a redraw.
        if (shelfBackupPref.isRedPointVisible()) {
            shelfBackupPref.setRedPointVisible(!hasShowedSyncGuide);
            if (getPreferenceScreen() != null) {
                ListAdapter rootAdapter = getPreferenceScreen().getRootAdapter();
                if (rootAdapter instanceof BaseAdapter) {
                    ((BaseAdapter) rootAdapter).notifyDataSetChanged();
                }
            }
        } else {
            shelfBackupPref.setRedPointVisible(!hasShowedSyncGuide);
        }
    }

    protected void bindListeners() {
        advanceSettingPref.setOnPreferenceClickListener(this);
        accountSafetyPref.setOnPreferenceClickListener(this);
        notificationPref.setOnPreferenceClickListener(this);
        plugPref.setOnPreferenceClickListener(this);
        checkUpdatePref.setOnPreferenceClickListener(this);
        themePref.setOnPreferenceClickListener(this);
        fontPref.setOnPreferenceClickListener(this);
        shelfBackupPref.setOnPreferenceClickListener(this);
        aboutPref.setOnPreferenceClickListener(this);
        exitLoginPref.setOnPreferenceClickListener(this);
        readPref.setOnPreferenceClickListener(this);
        infoEditPref.setOnPreferenceClickListener(this);
        cacheClearPref.setOnPreferenceClickListener(this);
        privacyPolicyPref.setOnPreferenceClickListener(this);
        agreementPref.setOnPreferenceClickListener(this);
        autoPaymentPref.setOnPreferenceClickListener(this);
        nightModePref.setOnPreferenceChangeListener(this);
        personalRecommendPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true without acting when clicks are disabled or Util.inQuickClick(200) reports
        // true, so the click still counts as handled.
        if (!clickable || Util.inQuickClick(200)) {
            return true;
        }

        // Rows are matched by object identity against the fields set in findPreferences and
        // onResume; some branches log a BEvent id before calling the presenter.
        if (preference == advanceSettingPref) {
            BEvent.event("readSet_0");
            presenter.openReadSetting();
        } else if (preference == accountSafetyPref) {
            BEvent.event("accSafe");
            presenter.openAccountSafety();
        } else if (preference == notificationPref) {
            presenter.openMessageNotification();
        } else if (preference == plugPref) {
            BEvent.event("sd02");
            presenter.openPlugin();
        } else if (preference == checkUpdatePref) {
            presenter.checkUpdate();
        } else if (preference == aboutPref) {
            BEvent.event("mu08");// 关于
            presenter.openAbout();
        } else if (preference == themePref) {
            BEvent.event("Skin");//换主题
            presenter.openTheme();
        } else if (preference == fontPref) {
            BEvent.event("Typeface0");
            presenter.openFont();
        } else if (preference == shelfBackupPref) {
            //备份与恢复
            presenter.openBackup();
        } else if (preference == exitLoginPref) {
            // exitLoginPref is compared as last set by onResume, which may have replaced it with a
            // newly created row.
            presenter.logout();
        } else if (preference == readPref) {
            //阅读偏好
            presenter.openReadPreference();
        } else if (preference == infoEditPref) {
            //资料修改
            presenter.openDataEdit();
        } else if (preference == cacheClearPref) {
            //清空缓存
            presenter.clearCache();
        } else if (preference == privacyPolicyPref) {
            //隐私政策
            presenter.openPrivacyAgreement();
        } else if (preference == agreementPref) {
            //用户协议
            presenter.openUserAgreement();
        } else if (preference == autoPaymentPref) {
            //自动购书
            presenter.openAutoPayment();
        }
        // Every click that gets this far is reported as handled, even one on a row with no
        // matching branch.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value is taken as a Boolean, which both switches send.
        boolean on = (boolean) newValue;
        if (preference == nightModePref) {
            presenter.setNightMode(on);
        } else if (preference == personalRecommendPref) {
            // The method returns true, so the switch shows the new value at once; the callback
            // only confirms it or, on error, undoes it.
            presenter.updateAccountStatus(on, new TextCallback() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onResult(String result) {
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            @Override
                            public void run() {
                                if (personalRecommendPref != null) {
                                    // On success the switch is set to the requested value again
                                    // and the value is cached, both from the posted Runnable.
                                    personalRecommendPref.setChecked(on);
                                    SPHelperTemp.getInstance().setBoolean("sp_personal_recommand_status", on);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            @Override
                            public void run() {
                                if (personalRecommendPref != null) {
                                    // On failure the switch goes back to the previous value, the
                                    // cache is left as it was, and a network error toast is shown.
                                    personalRecommendPref.setChecked(!on);
                                }
                                APP.showToast(R.string.tip_internet_error);
                            }
                        });
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(R.string.dialog_menu_setting);
    }

    public void removeExitLoginPref() {
        // Does the same removal as the no-session branch of onResume, outside the resume cycle.
        aboutPref.setLineVisible(false);
        removePreference2(getString(R.string.setting_key_setting_exit_login));
    }

    public void setNightMode(boolean on) {
        // Only updates the switch shown on screen.
        nightModePref.setChecked(on);
    }

    protected Preference addOrFindPreference(String prefKey, String title) {
        // Returns the existing row for the key if there is one. Otherwise it creates a
        // PreferenceCenterHoriz with the given title and key and appends it to the end of the
        // screen. Example: after the row was removed with no session, logging in and resuming adds
        // a fresh exit-login row here.
        Preference preference = findPreference(prefKey);
        if (preference == null) {
            preference = new PreferenceCenterHoriz(getActivity());
            preference.setTitle(title);
            preference.setKey(prefKey);
            getPreferenceScreen().addPreference(preference);
        }
        return preference;
    }

}
