/*
 * Shows seven switches that turn start-up features on or off, and keeps each choice in shared
 * preferences through PluginRely. Each switch uses two keys: a "_sdk_setted" flag that records
 * whether the user has ever flipped it, and a status key that holds its on/off value. onCreateView
 * binds the switches, then initSwitchStates works out every state, writes it back and only then
 * attaches the change listener. onCheckedChanged marks the switch as set and stores the new state;
 * for three of the switches it also hands the change to the presenter.
 */
package com.torbedor.iReader.setting.ui;

import ad.SdkStartUpManagePresenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import m2.SdkManager;

public class SdkStartUpManageFragment extends BaseFragment<SdkStartUpManagePresenter> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public View            rootView;
    public SwitchCompat weiboSwitch;
    public SwitchCompat douyinSwitch;
    public SwitchCompat qqSwitch;
    public SwitchCompat wpsSwitch;
    public SwitchCompat ttsSwitch;
    public SwitchCompat dictionarySwitch;
    public SwitchCompat umengLoginSwitch;

    /**
     * The presenter is attached at construction, before any view or callback exists.
     */
    public SdkStartUpManageFragment() {
        super();
        setPresenter(new SdkStartUpManagePresenter(this));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {

    }

    /**
     * For each switch, a true flag means the stored status is used, with true when that key is
     * missing; a false or missing flag means the shared default is used. Example: a switch never
     * flipped, with a default of false, shows off, and false is written to its status key even
     * though that key's own fallback is true.
     */
    private void initSwitchStates() {
        // Switches the user never touched fall back to the default status
        boolean isHit = SdkManager.getDefaultSdkStatus();
        boolean weiboSwitchState = PluginRely.getSPBoolean("weibo_sdk_setted", false) ? PluginRely.getSPBoolean("sdk_manager_weibo_status", true) : isHit;
        boolean douyinSwitchState = PluginRely.getSPBoolean("douyin_sdk_setted", false) ? PluginRely.getSPBoolean("sdk_manager_douyin_login_status", true) : isHit;
        boolean qqSwitchState = PluginRely.getSPBoolean("qq_sdk_setted", false) ? PluginRely.getSPBoolean("sdk_manager_qq_status", true) : isHit;
        boolean wpsSwitchState = PluginRely.getSPBoolean("wps_sdk_setted", false) ? PluginRely.getSPBoolean("sdk_manager_wps_status", true) : isHit;
        boolean ttsSwitchState = PluginRely.getSPBoolean("tts_sdk_setted", false) ? PluginRely.getSPBoolean("sdk_manager_tts_status", true) : isHit;
        boolean dictionarySwitchState = PluginRely.getSPBoolean("dictionary_sdk_setted", false) ? PluginRely.getSPBoolean("sdk_manager_dictionary_status", true) : isHit;
        boolean umengLoginSwitchState = PluginRely.getSPBoolean("umeng_login_sdk_setted", false) ? PluginRely.getSPBoolean("sdk_manager_umeng_login_status", true) : isHit;
        // Writing the chosen states back means every status key holds the shown value once this
        // screen has opened, whether it came from the user or from the default.
        PluginRely.setSPBoolean("sdk_manager_weibo_status", weiboSwitchState);
        PluginRely.setSPBoolean("sdk_manager_douyin_login_status", douyinSwitchState);
        PluginRely.setSPBoolean("sdk_manager_qq_status", qqSwitchState);
        PluginRely.setSPBoolean("sdk_manager_wps_status", wpsSwitchState);
        PluginRely.setSPBoolean("sdk_manager_tts_status", ttsSwitchState);
        PluginRely.setSPBoolean("sdk_manager_dictionary_status", dictionarySwitchState);
        PluginRely.setSPBoolean("sdk_manager_umeng_login_status", umengLoginSwitchState);
        weiboSwitch.setChecked(weiboSwitchState);
        douyinSwitch.setChecked(douyinSwitchState);
        qqSwitch.setChecked(qqSwitchState);
        wpsSwitch.setChecked(wpsSwitchState);
        ttsSwitch.setChecked(ttsSwitchState);
        dictionarySwitch.setChecked(dictionarySwitchState);
        umengLoginSwitch.setChecked(umengLoginSwitchState);
        // Listeners are attached only after setChecked, because setChecked on a changed state
        // fires onCheckedChanged when a listener is present. That would set every flag and freeze
        // the current default as if the user had chosen it.
        weiboSwitch.setOnCheckedChangeListener(this);
        douyinSwitch.setOnCheckedChangeListener(this);
        qqSwitch.setOnCheckedChangeListener(this);
        wpsSwitch.setOnCheckedChangeListener(this);
        ttsSwitch.setOnCheckedChangeListener(this);
        dictionarySwitch.setOnCheckedChangeListener(this);
        umengLoginSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Must run before initSwitchStates, which dereferences these fields without null checks.
     */
    private void bindViews() {
        weiboSwitch = rootView.findViewById(R.id.sdk_manager_weibo_switch_button);
        douyinSwitch = rootView.findViewById(R.id.sdk_manager_douyin_switch_button);
        qqSwitch = rootView.findViewById(R.id.sdk_manager_qq_switch_button);
        wpsSwitch = rootView.findViewById(R.id.sdk_manager_wps_switch_button);
        ttsSwitch = rootView.findViewById(R.id.sdk_manager_tts_switch_button);
        dictionarySwitch = rootView.findViewById(R.id.sdk_manager_dictionary_switch_button);
        umengLoginSwitch = rootView.findViewById(R.id.sdk_manager_umeng_login_switch_button);
        weiboSwitch.setOnClickListener(this);
        douyinSwitch.setOnClickListener(this);
        qqSwitch.setOnClickListener(this);
        wpsSwitch.setOnClickListener(this);
        ttsSwitch.setOnClickListener(this);
        dictionarySwitch.setOnClickListener(this);
        umengLoginSwitch.setOnClickListener(this);
    }

    /**
     * Each case first sets the switch's flag, and this method only ever writes true to it, so from
     * then on initSwitchStates reads the stored status instead of the default. Example: the user
     * turns off a switch never flipped before; its flag becomes true and its status false, so it
     * opens off next time whatever the default is.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The view's id is read next, so a null view is dropped here.
        if (buttonView == null) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.sdk_manager_dictionary_switch_button:
                if (!PluginRely.getSPBoolean("dictionary_sdk_setted", false)) {
                    PluginRely.setSPBoolean("dictionary_sdk_setted", true);
                }
                PluginRely.setSPBoolean("sdk_manager_dictionary_status", isChecked);
                break;
            case R.id.sdk_manager_douyin_switch_button:
                if (!PluginRely.getSPBoolean("douyin_sdk_setted", false)) {
                    PluginRely.setSPBoolean("douyin_sdk_setted", true);
                }
                PluginRely.setSPBoolean("sdk_manager_douyin_login_status", isChecked);
                break;
            case R.id.sdk_manager_qq_switch_button:
                if (!PluginRely.getSPBoolean("qq_sdk_setted", false)) {
                    PluginRely.setSPBoolean("qq_sdk_setted", true);
                }
                PluginRely.setSPBoolean("sdk_manager_qq_status", isChecked);
                break;
            case R.id.sdk_manager_tts_switch_button:
                if (!PluginRely.getSPBoolean("tts_sdk_setted", false)) {
                    PluginRely.setSPBoolean("tts_sdk_setted", true);
                }
                PluginRely.setSPBoolean("sdk_manager_tts_status", isChecked);
                // The preference is stored before the presenter is told. The presenter gets the
                // status key, the switch and the new state; only this case and the two other
                // presenter cases below do this.
                mPresenter.onSdkSwitchChanged("sdk_manager_tts_status", ttsSwitch, isChecked);
                break;
            case R.id.sdk_manager_umeng_login_switch_button:
                if (!PluginRely.getSPBoolean("umeng_login_sdk_setted", false)) {
                    PluginRely.setSPBoolean("umeng_login_sdk_setted", true);
                }
                PluginRely.setSPBoolean("sdk_manager_umeng_login_status", isChecked);
                break;
            case R.id.sdk_manager_weibo_switch_button:
                if (!PluginRely.getSPBoolean("weibo_sdk_setted", false)) {
                    PluginRely.setSPBoolean("weibo_sdk_setted", true);
                }
                PluginRely.setSPBoolean("sdk_manager_weibo_status", isChecked);
                mPresenter.onSdkSwitchChanged("sdk_manager_weibo_status", weiboSwitch, isChecked);
                break;
            case R.id.sdk_manager_wps_switch_button:
                if (!PluginRely.getSPBoolean("wps_sdk_setted", false)) {
                    PluginRely.setSPBoolean("wps_sdk_setted", true);
                }
                PluginRely.setSPBoolean("sdk_manager_wps_status", isChecked);
                mPresenter.onSdkSwitchChanged("sdk_manager_wps_status", wpsSwitch, isChecked);
                break;
            // Every switch registered in initSwitchStates has a case above, so any other id leaves
            // the preferences untouched.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the states are read, because initSwitchStates uses the fields
        // that bindViews fills.
        rootView = inflater.inflate(R.layout.fragment_sdk_startup_management, null);
        bindViews();
        initSwitchStates();
        return rootView;
    }
}
