/*
 * Builds the CHM reading settings by running the default screen's initPreferences, then removing
 * thirteen items and three group dividers by key, and hiding the system-bar switch's divider.
 */
package com.torbedor.iReader.setting.ui;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;

public class FragmentSettingCHM extends FragmentSettingDefault {

    public FragmentSettingCHM() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void initPreferences() {
        // The parent must build its preferences first, so the items removed below exist.
        super.initPreferences();
        removePreferenceById(R.string.setting_key_use_open_book_animation);
        removePreferenceById(R.string.setting_key_read_sound_key);
        removePreferenceById(R.string.setting_key_mask_gesture_key);
        removePreferenceById(R.string.setting_key_read_cloud_sysch);
        removePreferenceById(R.string.setting_key_read_show_topbar);
        removePreferenceById(R.string.setting_key_read_show_bottombar);
        removePreferenceById(R.string.setting_key_book_bian);
        removePreferenceById(R.string.setting_key_cover_flower);
        removePreferenceById(R.string.setting_key_auto_download_font_string);
        removePreferenceById(R.string.setting_key_sendidea_onlyforself);
        removePreferenceById(R.string.setting_key_read_progress_show_type);
        removePreferenceById(R.string.setting_key_read_show_battery_type);
        removePreferenceById(R.string.setting_key_read_auto_buy);

	    /* 清除不必要的分割线 */
        removePreferenceById(R.string.setting_key_group_show);
        removePreferenceById(R.string.setting_key_group_show2);
        removePreferenceById(R.string.setting_key_group_show3);

        // sysBarSwitch is inherited from FragmentSettingDefault, and its line is hidden after the
        // removals.
        sysBarSwitch.setLineVisible(false);
    }
}
