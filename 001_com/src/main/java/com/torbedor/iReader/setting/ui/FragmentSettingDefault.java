/*
 * Builds the reading settings screen. It inflates the preference XML, finds each switch and list
 * by key, copies current values from ConfigMgr into them, and sends each user change back through
 * ConfigChanger or the config objects while logging an analytics event. The class is its own
 * change and click listener: onPreferenceChange splits by ListPreference or SwitchPreference, and
 * each handler then matches the exact field by reference. syncPreferences runs again on every
 * resume and after activity results, so it must tolerate repeated calls. For logged-in users a
 * bookshelf-recommend switch is added; its state is queried from the server on resume, cached in
 * SPHelper, and sent back on stop once the user has changed it.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

/**
 * onCreate runs the protected initPreferences, syncPreferences and bindListeners steps in that
 * order, so an override must leave every field that bindListeners dereferences assigned.
 */
public class FragmentSettingDefault extends AbsFragmentSetting implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Values of the "type" query parameter built by buildRecommendUrl; only TYPE_UPDATE also
     * appends a status parameter.
     */
    private static final int TYPE_QUERY = 1;   // 查询状态
    private static final int TYPE_UPDATE = 2;  // 更新状态

    /**
     * Private and null-checked wherever it is used, unlike the other switches.
     */
    private PreferenceSwitch immersiveSwitch;
    protected PreferenceSwitch sysBarSwitch;
    protected PreferenceSwitch batteryNumberSwitch;
    protected PreferenceSwitch volumeKeySwitch;

    protected PreferenceItem protectEyesItem;

    protected PreferenceSwitch cloudSwitch;

    protected PreferenceRightIcon autoBuyIcon;

    protected PreferenceSwitch topBarSwitch;
    protected PreferenceSwitch bottomBarSwitch;

    protected PreferenceSwitch realBookSwitch;

    protected PreferenceSwitch twoPageSwitch;
    protected PreferenceSwitch autoDownloadFontSwitch;
    protected PreferenceSwitch animationSwitch;

    protected PreferenceSwitch sendIdeaSwitch;

    protected ListPreference screenCloseTimeList;
    protected ListPreference restMindTimeList;
    protected ListPreference readProgressTypeList;
    protected ListPreference readProgressModeList;

    protected PreferenceSwitch gestureKeySwitch;
    protected PreferenceSwitch recommendSwitch;  // 书籍推荐

    /**
     * Assigned last in onCreate; only the change handlers use it, and they fire on user input
     * after onCreate has returned.
     */
    protected ConfigChanger configChanger;

    /**
     * Becomes true once a server reply yields a status other than -1; while it is false the load
     * handler falls back to the cached SPHelper value. Nothing in this class sets it back to
     * false.
     */
    private boolean recommendLoaded = false;
    /**
     * Set only by a user flip that passes the Device.getNetType() check; saveRecommendState sends nothing
     * while it is false. It is never reset, so every later onStop resends the current state.
     */
    private boolean recommendChanged = false;
    /**
     * While false, handlePreferenceClick swallows every click; onActivityResult sets it back to
     * true when a login request returns without an OK result or data.
     */
    protected boolean clickEnabled = true;

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(R.string.setting);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be inflated before initPreferences, since findPreference only finds keys
        // already on the screen.
        addPreferencesFromResource(R.xml.setting_txt);
        initPreferences();
        syncPreferences();
        bindListeners();
        configChanger = new ConfigChanger();
    }

    protected void initPreferences() {
        immersiveSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_show_immersive));
        sysBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_state));
        batteryNumberSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_battery_type));
        volumeKeySwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_sound_key));
        animationSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_use_open_book_animation));

        protectEyesItem = (PreferenceItem) findPreference(getString(R.string.setting_key_protect_eyes_model));

        cloudSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_cloud_sysch));

        autoBuyIcon = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_read_auto_buy));

        topBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_topbar));
        bottomBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_bottombar));

        realBookSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_book_bian));

        twoPageSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_cover_flower));

        autoDownloadFontSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_auto_download_font_string));
        sendIdeaSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_sendidea_onlyforself));

        screenCloseTimeList = (ListPreference) findPreference(getString(R.string.setting_key_screen_close_time));
        restMindTimeList = (ListPreference) findPreference(getString(R.string.setting_key_title_sleep));
        readProgressTypeList = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_show_type));
        readProgressModeList = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_mode));
        // Without gesture navigation the entry is removed and gestureKeySwitch stays null. Sync
        // and bind guard on the same check, and the change handler only compares the field by
        // reference.
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKeySwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_mask_gesture_key));
        } else {
            removePreference2(getString(R.string.setting_key_mask_gesture_key));
        }
    }


    /**
     * Copies every stored setting into its preference so the screen matches the config. This runs
     * from onCreate, onResume and onActivityResult, so it must stay idempotent.
     */
    protected void syncPreferences() {
        immersiveSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive);
        volumeKeySwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        // Mirrors mDisableAnimation, so a checked switch means animation is disabled; the change
        // handler passes the same boolean to disableAnimation.
        animationSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation);
        sendIdeaSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself);
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKeySwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableGesturekey);
        }
        sysBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);

        topBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar);
        bottomBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar);
        batteryNumberSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBatteryNumber);

        realBookSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableRealBook);

        twoPageSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableTwoPage);
        cloudSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud);
        autoDownloadFontSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont);

        boolean enableProtectEye = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        // The eye-protection entry has no switch, so only its summary shows the on or off state;
        // tapping it opens a separate screen.
        protectEyesItem.setSummary(APP.getString(enableProtectEye ? R.string.setting_protect_eyes_model_on : R.string.setting_protect_eyes_model_off));

        // Values are set before the summaries because updateListSummary looks the value up among
        // each list's entry values.
        syncListPreferenceValues();
        updateListSummary(screenCloseTimeList, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
        updateListSummary(restMindTimeList, ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");
        Bundle bundle = getArguments();
        boolean isLocal = (bundle != null ? bundle.getBoolean("setting_local_book", false) : false);
        // In free mode, unless the caller's arguments mark a local book with "setting_local_book",
        // both progress lists are removed; otherwise their summaries are filled. A missing Bundle
        // counts as not local.
        if (FreeControl.getInstance().isCurrentFreeMode() && !isLocal) {
            removePreference2(getString(R.string.setting_key_read_progress_show_type));
            removePreference2(getString(R.string.setting_key_read_progress_mode));
        } else {
            updateListSummary(readProgressTypeList, ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
            updateListSummary(readProgressModeList, ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode + "");
        }

        hideImmersiveIfUnsupported();

        // Runs on every sync, so a user who logs in while the screen is open gets the switch on
        // the next resume or activity result.
        addRecommendPreference();
    }


    /**
     * Only setValue is touched here, not summaries; onPreferenceClick calls this to reload config
     * values before handling a click.
     */
    private void syncListPreferenceValues() {
        screenCloseTimeList.setValue(ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
        restMindTimeList.setValue(ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");
        readProgressTypeList.setValue(ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
        readProgressModeList.setValue(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode + "");
    }

    protected void hideImmersiveIfUnsupported() {
        // removePreferenceById ignores a missing key, so repeated syncs are harmless here.
        if (!DeviceInfor.isCanImmersive(APP.getAppContext())) {
            removePreferenceById(R.string.setting_key_setting_show_immersive);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        syncPreferences();
        // Runs after syncPreferences so the recommend switch, if the user is logged in, already
        // exists; loadRecommendState returns early when it is null.
        loadRecommendState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pushes the recommend state to the server only when the user flipped it; see
        // recommendChanged.
        saveRecommendState();
    }

    protected void bindListeners() {
        // A null immersiveSwitch gets no listener, so its branch in onSwitchPreferenceChange can
        // never fire.
        if (immersiveSwitch != null) {
            immersiveSwitch.setOnPreferenceChangeListener(this);
        }
        if (DeviceInfor.hasGestureNavMode()) {
            gestureKeySwitch.setOnPreferenceChangeListener(this);
        }
        volumeKeySwitch.setOnPreferenceChangeListener(this);
        animationSwitch.setOnPreferenceChangeListener(this);

        sendIdeaSwitch.setOnPreferenceChangeListener(this);

        protectEyesItem.setOnPreferenceClickListener(this);

        sysBarSwitch.setOnPreferenceChangeListener(this);
        topBarSwitch.setOnPreferenceChangeListener(this);
        bottomBarSwitch.setOnPreferenceChangeListener(this);
        batteryNumberSwitch.setOnPreferenceChangeListener(this);

        realBookSwitch.setOnPreferenceChangeListener(this);

        twoPageSwitch.setOnPreferenceChangeListener(this);

        autoBuyIcon.setOnPreferenceClickListener(this);

        cloudSwitch.setOnPreferenceChangeListener(this);

        autoDownloadFontSwitch.setOnPreferenceChangeListener(this);

        screenCloseTimeList.setOnPreferenceChangeListener(this);
        restMindTimeList.setOnPreferenceChangeListener(this);
        readProgressTypeList.setOnPreferenceChangeListener(this);

        screenCloseTimeList.setOnPreferenceClickListener(this);
        restMindTimeList.setOnPreferenceClickListener(this);
        readProgressTypeList.setOnPreferenceClickListener(this);

        readProgressModeList.setOnPreferenceChangeListener(this);
        readProgressModeList.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Reloads list values from config before dispatch, so a list shows the stored value even
        // if a previous change was not kept.
        syncListPreferenceValues();
        return handlePreferenceClick(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Preferences of any other type report false, which rejects the change.
        boolean res = false;
        if (preference instanceof ListPreference) {
            res = onListPreferenceChange(preference, o);
        } else if (preference instanceof SwitchPreference) {
            res = onSwitchPreferenceChange(preference, o);
        }
        return res;
    }

    public boolean onListPreferenceChange(Preference preference, Object o) {
        // Every list entry value must be an integer string, because each branch below feeds it to
        // Integer.parseInt; a non-numeric value throws. For example, choosing entry value "1" on
        // the progress-style list calls restReadProgStyleTo(1).
        String v = (String) o;
        if (APP.getString(R.string.setting_key_screen_close_time).equals(preference.getKey())) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("set", v);
            BEvent.event("ScreenOffTime", params);

            int i = Integer.parseInt(v);
            configChanger.customLightUpTimeTo(i);
        } else if (APP.getString(R.string.setting_key_title_sleep).equals(preference.getKey())) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("set", v);
            BEvent.event("breakTips_mode", params);

            int i = Integer.parseInt(v);
            configChanger.restMindTimeTo(i);
        } else if (APP.getString(R.string.setting_key_read_progress_show_type).equals(preference.getKey())) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("set", v + "");
            BEvent.event("proForm", params);

            int i = Integer.parseInt(v);
            configChanger.restReadProgStyleTo(i);
        } else if (APP.getString(R.string.setting_key_read_progress_mode).equals(preference.getKey())) {
            int i = Integer.parseInt(v);
            configChanger.restReadProgressModeTo(i);
        }

        // The summary is updated with the new value before returning true. Returning true lets
        // ListPreference store that value.
        updateListSummary((ListPreference) preference, v);

        return true;
    }

    /**
     * currentValue must match one of pref's entry values, because its index from findIndexOfValue
     * is used directly into getEntries(). For example, value "2" at index 1 shows entries[1] as
     * the summary.
     */
    protected void updateListSummary(ListPreference pref, String currentValue) {
        int i = pref.findIndexOfValue(currentValue);
        pref.setSummary(pref.getEntries()[i]);
    }

    /**
     * Every branch logs an event whose "tg" parameter is "1" or "0", applies the setting and sets
     * an accessibility description. Returning true lets the switch keep the new state.
     */
    public boolean onSwitchPreferenceChange(Preference preference, Object o) {

        boolean enabled = ((Boolean) o).booleanValue();
        if (preference == animationSwitch) {
            configChanger.disableAnimation(enabled);
            Util.setContentDesc(preference, enabled ? "disable_animation/on" : "disable_animation/off");
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("mu_animationEffect", params);
        } else if (twoPageSwitch == preference) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("hScreenTurning", params);
            configChanger.enableTwoPage(enabled);
            Util.setContentDesc(preference, enabled ? "enable_two_page/on" : "enable_two_page/off");
        } else if (realBookSwitch == preference) {
            configChanger.enableGlobalRealBook(enabled);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("mu050806", params);
            Util.setContentDesc(preference, enabled ? "real_book_edge/on" : "real_book_edge/off");
        } else if (volumeKeySwitch == preference) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("volPageTurn", params);
            Util.setContentDesc(preference, enabled ? "volume_key_turn_page/on" : "volume_key_turn_page/off");
            configChanger.enableVolumeKey(enabled);
        } else if (gestureKeySwitch == preference) {
            // Writes the read config directly instead of going through configChanger, and shows
            // the same toast whether the key is turned on or off.
            ConfigMgr.getInstance().getReadConfig().enableGestureKey(enabled);
            APP.showToast(R.string.setting_turn_on_gesture);
        } else if (topBarSwitch == preference) {

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("mu050808", params);

            configChanger.enableShowTopInfoBar(enabled);
            Util.setContentDesc(preference, enabled ? "show_top_bar/on" : "show_top_bar/off");
        } else if (bottomBarSwitch == preference) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("mu050809", params);

            configChanger.enableShowBottomInfoBar(enabled);
            Util.setContentDesc(preference, enabled ? "show_bottom_bar/on" : "show_bottom_bar/off");
        } else if (batteryNumberSwitch == preference) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("mu_ShowBattery", params);

            configChanger.enableShowBatteryNumber(enabled);
            Util.setContentDesc(preference, enabled ? "show_battery_number/on" : "show_battery_number/off");
        } else if (sysBarSwitch == preference) {

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("systemState", params);

            configChanger.enableShowSysBar(enabled);
            Util.setContentDesc(preference, enabled ? "show_system_bar/on" : "show_system_bar/off");
            // System bar and immersive mode are kept exclusive: turning the bar on also unchecks
            // immersive mode and turns it off in config.
            if (enabled) {
                if (immersiveSwitch != null) {
                    immersiveSwitch.setChecked(false);
                }
                configChanger.enableShowImmersive(false);
                Util.setContentDesc(preference, "full_screen/off");
            }

        } else if (immersiveSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", enabled ? "1" : "0");
            BEvent.event("full_screen", map);
            configChanger.enableShowImmersive(enabled);
            Util.setContentDesc(preference, enabled ? "full_screen/on" : "full_screen/off");
            // The reverse rule: turning immersive on unchecks the system-bar switch and turns the
            // bar off in config.
            if (enabled) {
                sysBarSwitch.setChecked(false);
                configChanger.enableShowSysBar(false);
                Util.setContentDesc(preference, "show_system_bar/off");
            }
        } else if (cloudSwitch == preference) {

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("synProgress", params);

            configChanger.enableCloud(enabled);
            Util.setContentDesc(preference, enabled ? "auto_cloud/on" : "auto_cloud/off");
        } else if (autoDownloadFontSwitch == preference) {
            ConfigMgr.getInstance().getGeneralConfig().changeAutoDownloadFontSwitch(enabled);

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", enabled ? "1" : "0");
            BEvent.event("TFaudo_wifi", params);

            Util.setContentDesc(preference, enabled ? "auto_download_font/on" : "auto_download_font/off");
        } else if (sendIdeaSwitch == preference) {
            ConfigMgr.getInstance().getReadConfig().changeSendIdeaOnlyForself(enabled);
        } else if (recommendSwitch == preference) {

            // With no network the flip is rejected. The revert is posted to the handler because
            // returning true below makes the framework apply the new checked state after this
            // listener returns, which would overwrite an immediate setChecked.
            if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        recommendSwitch.setChecked(!enabled);
                    }
                });
            } else {
                // The server is not called here; saveRecommendState sends the switch's state when
                // the fragment stops.
                recommendChanged = true;
                EventMapData data = new EventMapData();
                data.page_type = "setting_reading";
                data.page_name = "阅读设置页";
                data.cli_res_type = enabled ? "book_open" : "book_close";
                data.cli_res_name = enabled ? "打开书架推荐" : "关闭书架推荐";
                Util.clickEvent(data);
            }

        }
        return true;
    }

    protected boolean handlePreferenceClick(Preference preference) {
        // Returning true marks the click handled, so nothing else reacts to it.
        if (!clickEnabled) {
            return true;
        }

        if (protectEyesItem == preference) {
            BEvent.event("mu050801");
            Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
            // With a negative request code Android delivers no result, so this screen does not
            // come back through onActivityResult; onResume resyncs instead.
            getActivity().startActivityForResult(intent, -1);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else if (autoBuyIcon == preference) {
            startAutoBuyActivity();
        } else if (readProgressTypeList == preference) {
            SettingsEventReporter.clickReadingSetting("read_speed", "进度显示形式", "", "");
        } else if (readProgressModeList == preference) {
            SettingsEventReporter.clickReadingSetting("read_speed", "进度显示范围", "", "");
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request CODE_LOGIN_ACTIVITY, a non-OK result or missing data only re-enables clicks and skips the
        // resync; every other result resyncs all preferences.
        if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY && (resultCode != Activity.RESULT_OK || data == null)) {
            clickEnabled = true;
            return;
        }
        syncPreferences();
    }

    private void startAutoBuyActivity() {
        Intent intent = new Intent(getActivity(), ActivitySettingAutoBuy.class);
        startActivity(intent);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * A key that is not on the screen is ignored.
     */
    protected void removePreferenceById(int id) {
        Preference p = findPreference(getString(id));
        if (p != null) {
            getPreferenceScreen().removePreference(p);
        }
    }

    protected PreferenceSwitch createSwitchPreference(String key,
                                                      String title,
                                                      Preference.OnPreferenceChangeListener listener) {
        PreferenceSwitch pref = new PreferenceSwitch(getActivity());
        pref.setKey(key);
        pref.setTitleText(title);
        // The preference is added to the screen before its listener is attached, and is returned
        // so the caller can keep a reference.
        getPreferenceScreen().addPreference(pref);
        pref.setOnPreferenceChangeListener(listener);
        return pref;
    }

    /**
     * Shows a progress dialog, then queries the server with type=TYPE_QUERY. Each result path that
     * is handled hides the dialog on the UI thread; when the server value cannot be used, the
     * switch falls back to the SPHelper cache.
     */
    private void loadRecommendState() {
        if (recommendSwitch == null) {
            return;
        }

        showLoading();
        HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask t, int event, Object obj) {
                // Replies that arrive after the fragment has left its activity are dropped, so no
                // UI is touched and the dialog is not hidden here.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                switch (event) {
                    case 5:
                        // The body is handled as a JSON string. A reply with "code" 0 and a
                        // body.status other than -1 sets the switch to on when status is 1, caches
                        // the status and marks the state loaded.
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (obj != null) {
                                    final String body = (String) obj;
                                    try {
                                        JSONObject json = new JSONObject(body);
                                        final int result = json.getInt("code");
                                        if (result == 0) {
                                            // A missing "body" object throws inside the try and is
                                            // logged, leaving recommendLoaded unchanged, so the
                                            // cached state is restored below.
                                            int status = json.optJSONObject("body").optInt("status", -1);
                                            if (status != -1) {
                                                recommendSwitch.setChecked(status == 1);
                                                SPHelper.getInstance().setInt("sp_bkshelf_recommend", status);
                                                recommendLoaded = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        LOG.e(e);
                                    }
                                }
                                if (!recommendLoaded) {
                                    restoreRecommendState();
                                }
                                hideLoading();
                            }
                        });
                        break;
                    // On this event the switch is reset from the cache without reading any reply.
                    case 0:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                restoreRecommendState();
                                hideLoading();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        ch.get2(buildRecommendUrl(TYPE_QUERY, -1));
    }

    /**
     * Reads the switch when the fragment stops and sends it with type=TYPE_UPDATE. Only a reply
     * with "code" 0 writes the new status to the cache; any other code shows the server's "msg"
     * when it is non-empty.
     */
    private void saveRecommendState() {
        if (recommendSwitch != null && recommendChanged) {
            if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
                return;
            }
            HttpChannel ch = new HttpChannel();
            // Captured once before the request, so the cached value matches what was sent even if
            // the switch changes while the request is in flight.
            final int status = recommendSwitch.isChecked() ? 1 : 0;
            ch.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequestTask t, int event, Object obj) {
                    switch (event) {
                        case 0:
                            break;
                        case 5:
                            if (obj != null) {
                                String body = (String) obj;

                                try {
                                    JSONObject json = new JSONObject(body);
                                    final int result = json.getInt("code");
                                    if (result != 0) {
                                        String msg = json.optString("msg");
                                        if (!TextUtils.isEmpty(msg)) {
                                            APP.showToast(msg);
                                        }
                                    } else {
                                        SPHelper.getInstance().setInt("sp_bkshelf_recommend", status);
                                    }
                                } catch (Exception e) {
                                    LOG.e(e);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                }
            });
            ch.get2(buildRecommendUrl(TYPE_UPDATE, status));
        }
    }

    /**
     * Example: TYPE_QUERY gives base + "?type=1"; TYPE_UPDATE with status 0 gives base +
     * "?type=2&status=0". Either string then passes through URL.appendURLParam.
     */
    private String buildRecommendUrl(int type, int status) {
        StringBuilder builder = new StringBuilder(URL.URL_BKSHELF_RECOMMEND_STATE);
        builder.append("?type=").append(type);
        if (type == TYPE_UPDATE) {
            builder.append("&status=").append(status);
        }
        return URL.appendURLParam(builder.toString());
    }

    private void restoreRecommendState() {
        // Defaults to 1, so with nothing cached the switch shows as on.
        int status = SPHelper.getInstance().getInt("sp_bkshelf_recommend", 1);
        recommendSwitch.setChecked(status == 1);
    }

    private void showLoading() {
        APP.showProgressDialog("加载中");
    }

    private void hideLoading() {
        APP.hideProgressDialog();
    }

    /**
     * 添加推荐书籍开关选项
     * 已登录时显示
     */
    private void addRecommendPreference() {
        // Logged in means a non-empty user name. The null check creates the switch only once
        // across repeated syncs, while the listener is attached again on each call.
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) { // 已登录
            if (recommendSwitch == null) {
                recommendSwitch = new PreferenceSwitch(getActivity());
                recommendSwitch.setTitleText(getString(R.string.setting_bookshelf_recommend));
                recommendSwitch.setKey(getString(R.string.setting_key_setting_bookshelf_recommend));
                getPreferenceScreen().addPreference(recommendSwitch);
            }
            recommendSwitch.setOnPreferenceChangeListener(this);
        }
    }
}
