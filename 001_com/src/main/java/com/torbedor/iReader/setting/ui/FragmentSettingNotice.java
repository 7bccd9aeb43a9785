/*
 * Shows one push-message switch that starts from the general config's mEnablePush. Each toggle
 * sets the switch, writes the value through ConfigChanger and logs an analytics event.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class FragmentSettingNotice extends AbsFragmentSetting {

    private ConfigChanger configChanger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_notice);
        initPushSwitch();
        // Assigned after initPushSwitch; the listener reads this field only when the user toggles
        // the switch, after onCreate has finished.
        configChanger = new ConfigChanger();
    }

    private void initPushSwitch() {
        final PreferenceSwitch pushSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_push_message));
        pushSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        pushSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean enabled = (Boolean) o;
                pushSwitch.setChecked(enabled);
                configChanger.enablePushSwitch(enabled);

                ArrayMap<String, String> params = new ArrayMap<String, String>();
                params.put("tg", enabled ? "1" : "0");
                BEvent.event("mu0503", params);

                // Returning false tells the framework not to apply or persist the new value
                // itself; the visible state still follows the toggle because the listener set it
                // already.
                return false;
            }
        });
    }
}
