/*
 * Shows the message notification settings screen with three switches: receiving pushes, author
 * pushes and community tips. onCreate loads the preferences from XML, looks the switches up by key
 * and registers this fragment as their change listener. Every toggle then lands in
 * onPreferenceChange, which routes it by identity to one handler. Receive and community changes go
 * to ConfigChanger and are read back from ConfigMgr on each resume, while the author switch state
 * goes to the presenter and is set through applyAuthorPushState. Each handler also logs an
 * analytics event.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import notification.MessageNotificationPresenter;

public class FragmentMessageNotification extends AbsFragmentSetting<MessageNotificationPresenter>
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public static final String STATE_OPEN = "open";
    public static final String STATE_CLOSED = "closed";
    /**
     * Static, so the last author push state is shared by all instances and outlives this fragment;
     * only applyAuthorPushState writes it.
     */
    public static boolean authorPushEnabled = true;

    private PreferenceSwitchWithSummary receiveSwitch;
    private PreferenceSwitchWithSummary authorSwitch;
    private PreferenceSwitchWithSummary communitySwitch;
    /**
     * Created lazily by whichever of setPushEnabled or onCommunityTipChanged runs first, then
     * reused by both.
     */
    private ConfigChanger configChanger;

    public FragmentMessageNotification() {
        // The presenter is attached at construction, so it already exists when onCreate runs and
        // before any switch can call it.
        attachPresenter(new MessageNotificationPresenter(this));
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
    }

    private void initPreferences() {
        // The XML must be inflated first; findPreferences looks the switches up by key and would
        // get null otherwise, making bindListeners throw.
        addPreferencesFromResource(R.xml.setting_message_notification);
        findPreferences();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the receive and community switches are refreshed from the stored config on each
        // resume; the author switch keeps whatever applyAuthorPushState last set.
        receiveSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        communitySwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip);
    }
    /**
     * 设置接收作者推送接口返回值
     */
    public void applyAuthorPushState(String status) {
        // Null or empty statuses are ignored, and so is any status other than "0" (off) or "1"
        // (on), leaving both the switch and authorPushEnabled unchanged.
        if (StringUtil.isEmpty(status)) {
            return;
        }
        switch (status) {
            case "0": {
                authorPushEnabled = false;
                authorSwitch.setChecked(false);
                break;
            }
            case "1": {
                authorPushEnabled = true;
                authorSwitch.setChecked(true);
                break;
            }
        }
    }

    private void bindListeners() {
        receiveSwitch.setOnPreferenceChangeListener(this);
        authorSwitch.setOnPreferenceChangeListener(this);
        communitySwitch.setOnPreferenceChangeListener(this);
    }

    private void findPreferences() {
        receiveSwitch = (PreferenceSwitchWithSummary) findPreference(getString(R.string.setting_key_recv_notification));
        authorSwitch = (PreferenceSwitchWithSummary) findPreference(getString(R.string.setting_key_author_notification));
        communitySwitch = (PreferenceSwitchWithSummary) findPreference(getString(R.string.setting_key_community_notification));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast expects a Boolean, as the switches send; returning true accepts every change.
        boolean result = (boolean) newValue;
        if (preference == receiveSwitch) {
            setPushEnabled(result);
        } else if (preference == authorSwitch) {
            onAuthorPushChanged(result);
        } else if (preference == communitySwitch) {
            onCommunityTipChanged(result);
        }
        return true;
    }

    public void setPushEnabled(boolean result) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        // Example: turning the switch off calls enablePushSwitch(false) and logs mu0503 with tg =
        // "0".
        configChanger.enablePushSwitch(result);
        //埋点 mu0503
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", result ? "1" : "0");
        BEvent.event("mu0503", map);
    }
    //作者推送提醒埋点，关闭作者推送提醒
    public void onAuthorPushChanged(boolean result) {
        // The switch is put back to its state before the tap, and the new state is sent to the
        // presenter as "open" or "closed" with type 4; applyAuthorPushState is the method that
        // sets the switch from a "0"/"1" status.
        authorSwitch.setChecked(!result);
        EventMapData paramItem = new EventMapData();
        paramItem.page_type = "news_notice";
        paramItem.page_name = "消息通知";
        paramItem.cli_res_type = "close";
        paramItem.block_name = "作者推送提醒";
        Util.clickEvent(paramItem);
        presenter.updateSwitchStatus(4, result ? STATE_OPEN : STATE_CLOSED);
    }
    //互动消息埋点，打开/关闭互动消息提示的点击事件
    public void onCommunityTipChanged(boolean result) {
        // Same lazy creation as setPushEnabled; the new value is saved before the click event is
        // logged.
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableCommunityTipSwitch(result);
        EventMapData paramItem = new EventMapData();
        paramItem.page_key = "news_notice";
        paramItem.page_name = "消息通知";
        // cli_res_type follows the new state: "close" when turned off, "open" when turned on.
        if (!result) {
            paramItem.cli_res_type = "close";
        }else {
            paramItem.cli_res_type = "open";
        }
        paramItem.block_name = "互动消息";
        Util.clickEvent(paramItem);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves clicks to default handling; bindListeners registers this fragment
        // only for changes, not clicks.
        return false;
    }
}
