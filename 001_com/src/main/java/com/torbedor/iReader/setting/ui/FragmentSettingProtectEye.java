/*
 * Settings screen for eye-protection mode. It loads the preference tree from XML, then looks up
 * the intro row, the on/off switch, three seek bars and a restore-defaults row, and keeps them in
 * step with the read config held by ConfigMgr. A seek-bar event updates its value label and, if
 * the mode is on or the event's flag is set, writes the value to config and starts
 * ScreenFilterService. Switch changes go through Util.changeProtectEyesMIUILocal, and the restore
 * row resets config and all three bars. onCreate must inflate, find, bind and then refresh, in
 * that order, and onActivityResult refreshes everything again from config.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.tools.Util;

/**
 * 护眼模式
 */
public class FragmentSettingProtectEye extends AbsFragmentSetting implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, PreferenceSeekBar.SeekListener {

    private Preference introPreference;         //护眼说明
    private PreferenceSwitch switchPreference;  //开关
    private PreferenceSeekBar colorSeekBar;
    private PreferenceSeekBar alphaSeekBar;
    private PreferenceSeekBar brightnessSeekBar;
    private PreferenceRightIcon defaultPreference;

    /**
     * Set when a seek event with its flag set tries to turn the mode on while it is off; the next
     * event with code 3 re-reads the switch state from config and clears this flag.
     */
    private boolean needRefresh;
    long timestamp;

    public FragmentSettingProtectEye() {
        // Required empty public constructor
    }

    @Override
    public void setPresenter(Object presenter) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, because findPreference only finds keys in a tree that has
        // already been inflated.
        addPreferencesFromResource(R.xml.setting_protecteyes);
        initViews();
        bindPreferenceListeners();
        refreshAll();
    }


    private void initViews() {
        introPreference = findPreference(getString(R.string.setting_key_protect_eyes_how));

        switchPreference = (PreferenceSwitch) findPreference(getString(R.string.setting_key_protect_eyes_switch));

        colorSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_color));
        alphaSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_alpha));
        brightnessSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_screenbrightness));

        // The casts here assume the XML declares these exact preference classes for each key; any
        // other type throws ClassCastException.
        defaultPreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_protect_default));
        //改变文字颜色
        defaultPreference.setListener(new PreferenceRightIcon.BindListener() {
            @Override
            public void onBind() {
                // Set inside the bind callback, so the accent title colour is applied once the
                // row's view exists rather than at lookup time.
                defaultPreference.setTitleColor(getResources().getColor(R.color.colorAccent));
            }
        });

    }

    /**
     * Each refresh reads one ReadConfig field, so calling this brings the switch and all three
     * bars back to the stored values.
     */
    private void refreshAll() {
        refreshSwitch();
        refreshColorSeekBar();
        refreshAlphaSeekBar();
        refreshBrightnessSeekBar();
    }

    /**
     * Skipped if the switch key was not found in the inflated XML.
     */
    private void refreshSwitch() {
        boolean isOpen = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        if (switchPreference != null) {
            switchPreference.setChecked(isOpen);
        }
    }

    private void refreshColorSeekBar() {
        //主标题
        colorSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_color));
        //取值范围-当前值
        colorSeekBar.setMaxValue(3500);
        // Bar range is 1000 to 3500 and the stored mProtectEyesColor is shown on it; event labels
        // add a "k" suffix, so 2500 displays as "2500k".
        colorSeekBar.setMinValue(1000);
        int value = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
        colorSeekBar.setProgressValue(value);
    }

    private void refreshAlphaSeekBar() {
        alphaSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_alpha));
        alphaSeekBar.setMaxValue(100);
        // Intensity range is 1 to 100, and labels show it as a percent, for example "40%".
        alphaSeekBar.setMinValue(1);
        int value = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
        alphaSeekBar.setProgressValue(value);
    }

    private void refreshBrightnessSeekBar() {
        brightnessSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_screenBrightness));
        // Dim range is 0 to 80, also labelled as a percent.
        brightnessSeekBar.setMaxValue(80);
        brightnessSeekBar.setMinValue(0);
        int value = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
        brightnessSeekBar.setProgressValue(value);
    }


    /**
     * The fragment itself receives all callbacks: clicks for the intro and default rows, changes
     * for the switch, and seek events for the three bars.
     */
    protected void bindPreferenceListeners() {
        introPreference.setOnPreferenceClickListener(this);
        switchPreference.setOnPreferenceChangeListener(this);
        defaultPreference.setOnPreferenceClickListener(this);
        colorSeekBar.setListener(this);
        alphaSeekBar.setListener(this);
        brightnessSeekBar.setListener(this);
    }

    /**
     * Runs in three stages. Code 0 only updates the bar's label. Code 2 updates the label, writes
     * config if the flag b is set or the mode is on, and then starts the filter or asks to turn
     * the mode on. Code 3 re-reads the switch if a pending refresh was flagged. Example: alpha
     * dragged to 40 with code 2 while the mode is on gives the label "40%", then
     * changeProtectEyesIntensity(40), then the service starts.
     */
    @Override
    public void onSeekEvent(Preference preference, int what, int progress, boolean b) {
        {
            if (preference == colorSeekBar) {
                if (what == 2) {
                    //更新显示
                    colorSeekBar.setValueText(progress + "k");
                    //更新配置+护眼关闭的时候拖动不生效
                    if (b || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        // When the mode is off and b is false, only the label changes and config
                        // keeps the old colour.
                        ConfigMgr.getInstance().getReadConfig().changeProtectEyesColor(progress);
                    }
                } else if (what == 0) {
                    colorSeekBar.setValueText(progress + "k");
                }
            } else if (preference == alphaSeekBar) {
                if (what == 2) {
                    //更新显示
                    alphaSeekBar.setValueText(progress + "%");
                    //更新配置+护眼关闭的时候拖动不生效
                    if (b || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        ConfigMgr.getInstance().getReadConfig().changeProtectEyesIntensity(progress);
                    }
                } else if (what == 0) {
                    alphaSeekBar.setValueText(progress + "%");
                }
            } else if (preference == brightnessSeekBar) {
                if (what == 2) {
                    //更新显示
                    brightnessSeekBar.setValueText(progress + "%");
                    if (b || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        ConfigMgr.getInstance().getReadConfig().changeProtectEyesDim(progress);
                    }

                } else if (what == 0) {
                    brightnessSeekBar.setValueText(progress + "%");
                }
            }


            // Second stage: after the bar's own value is stored, apply it on screen or request
            // that the mode be enabled.
            if (what == 2) {
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes && what != 0) {
                    //护眼开启-启动服务
                    if (!ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(true);
                    }
                    // Uses the application context, so starting the service does not depend on
                    // this fragment's activity.
                    ScreenFilterService.startFilterService(APP.getAppContext());
                } else {
                    // The mode is off but the event's flag asks for it: request enabling through
                    // Util, and both callbacks uncheck the switch.
                    if (b && what != 0) {
                        boolean enableProtectEyesMode = true;
                        Util.changeProtectEyesMIUILocal(switchPreference, enableProtectEyesMode, new Runnable() {
                            @Override
                            public void run() {
                                switchPreference.setChecked(false);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                switchPreference.setChecked(false);
                            }
                        });
                        //护眼开关状态发生变化-状态需要稍后刷新
                        needRefresh = true;
                    }
                }
            }

            // Code 3 re-syncs the switch with config only after a code-2 event flagged it, then
            // clears the flag.
            if (what == 3 && needRefresh) {
                refreshSwitch();
                needRefresh = false;
            }
        }

    }


    @Override
    public void onTouchChanged(boolean flag) {
        // Turns the host's gestures off while a bar is touched (flag true) and back on when it is
        // released; the cast assumes the host activity is an ActivityBase.
        ActivityBase activityBase = (ActivityBase) getActivity();
        activityBase.setGuestureEnable(!flag);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        return handlePreferenceClick(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only switch rows are handled; for any other preference, returning false rejects the
        // change so its state is not updated.
        if (preference instanceof SwitchPreference) {
            return handleSwitchChange(preference, newValue);
        }

        return false;
    }

    /**
     * The result from Util decides whether the switch accepts the new checked state; both
     * callbacks force it back to unchecked.
     */
    protected boolean handleSwitchChange(Preference preference, Object newValue) {
        boolean handle = true;
        Boolean isChecked = (Boolean) newValue;
        if (switchPreference == preference) {
            handle = Util.changeProtectEyesMIUILocal(switchPreference, isChecked.booleanValue(), new Runnable() {
                @Override
                public void run() {
                    switchPreference.setChecked(false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    switchPreference.setChecked(false);
                }
            });
            // 开关 打点
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) { // 变为开的状态
                // The content description is chosen from config after the Util call, so it
                // reflects the mode as it stands after that call.
                Util.setContentDesc(switchPreference, "eye_protect/on");
            } else {
                Util.setContentDesc(switchPreference, "eye_protect/off");
            }
        }
        return handle;
    }

    /**
     * Always returns true, which marks every click as consumed, including clicks on rows that
     * match neither branch.
     */
    protected boolean handlePreferenceClick(Preference preference) {
        if (introPreference == preference) {
            // Opens the eye-protection introduction page; nothing in config changes.
            OnlineNavigator.startWebPage(getActivity(), URL.EYES_PROTECT_INTRODUCTION_URL, false);
        } else if (defaultPreference == preference) {
            //恢复默认配置
            ConfigMgr.getInstance().getReadConfig().recoveryProtectEyesSetting();
            //恢复seekbar
            int colorValue = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
            int alphaValue = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
            int brightnessValue = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
            // The bars are set from the values just restored in config, so what they show matches
            // what is stored.
            colorSeekBar.setProgressValue(colorValue);
            alphaSeekBar.setProgressValue(alphaValue);
            brightnessSeekBar.setProgressValue(brightnessValue);

            // The filter service restarts only when the mode is on, so the restored defaults take
            // effect on screen.
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                ScreenFilterService.startFilterService(getActivity());
            }
            //恢复提示
            ConfigMgr.getInstance().getReadConfig().changeProtectEyesPop(true);
        }

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-reads every control from config when a launched activity returns.
        super.onActivityResult(requestCode, resultCode, data);
        refreshAll();
    }
}
