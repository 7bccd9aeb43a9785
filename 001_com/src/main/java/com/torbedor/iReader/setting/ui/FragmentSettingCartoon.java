/*
 * Extends the PDF reading settings with three cartoon switches: double-tap zoom, the screen sensor
 * and the network prompt. Each switch writes its value through CartoonHelper and sets its content
 * description to a "name/on" or "name/off" string. onResume reads the same CartoonHelper values
 * back, so each switch reflects the stored state every time the screen returns.
 */
package com.torbedor.iReader.setting.ui;

import android.preference.Preference;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;

public class FragmentSettingCartoon extends FragmentSettingPDF {

    /**
     * initPreferences creates these switches, and onResume re-syncs them.
     */
    private PreferenceSwitch zoomSwitch, sensorSwitch, networkSwitch;

    public FragmentSettingCartoon() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void initPreferences() {
        // The PDF items must exist before protectEyesItem, inherited from the parent, can have its
        // line hidden and the new switches be added.
        super.initPreferences();
        protectEyesItem.setShowLine(false);
        // Each listener saves the new value, then updates the content description. For example,
        // checking this switch stores true and sets "double_click_zoom/on".
        zoomSwitch = createSwitchPreference(getString(R.string.setting_key_double_click_zoom), getString(R.string.cartoon_read_double_click_zoom), new Preference.OnPreferenceChangeListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                CartoonHelper.setDoubleClickZoomEnabled(checked);
                Util.setContentDesc(zoomSwitch, checked ? "double_click_zoom/on" : "double_click_zoom/off");
                // Returning true lets the switch take the new checked state.
                return true;
            }
        });
        sensorSwitch = createSwitchPreference(getString(R.string.setting_key_cartoon_read_sensor), getString(R.string.cartoon_read_sensor), new Preference.OnPreferenceChangeListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                CartoonHelper.setSensorEnabled(checked);
                Util.setContentDesc(sensorSwitch, checked ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
                return true;
            }
        });
        networkSwitch = createSwitchPreference(getString(R.string.setting_key_read_network_prompt), getString(R.string.cartoon_read_network_prompt), new Preference.OnPreferenceChangeListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                CartoonHelper.setNetworkAlertEnabled(checked);
                Util.setContentDesc(networkSwitch, checked ? "network_read/on" : "network_read/off");
                return true;
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        // The switches are re-synced from CartoonHelper on every resume, so a value changed while
        // the screen was hidden shows correctly.
        zoomSwitch.setChecked(CartoonHelper.isDoubleClickZoomEnabled());
        sensorSwitch.setChecked(CartoonHelper.isSensorEnable());
        networkSwitch.setChecked(CartoonHelper.isNetworkAlertEnabled());
        // The content descriptions are recomputed from the same getters, so they match the checked
        // states just set. For example, sensor off gives "horiz_screen_sensor/off".
        Util.setContentDesc(zoomSwitch, CartoonHelper.isDoubleClickZoomEnabled() ? "double_click_zoom/on" : "double_click_zoom/off");
        Util.setContentDesc(sensorSwitch, CartoonHelper.isSensorEnable() ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
        Util.setContentDesc(networkSwitch, CartoonHelper.isNetworkAlertEnabled() ? "network_read/on" : "network_read/off");
    }
}
