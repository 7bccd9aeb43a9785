/*
 * Builds the settings screen used while reading a PDF. It takes every preference the default
 * settings fragment creates and removes the ones that do not apply, each looked up by its
 * string-resource key.
 */
package com.torbedor.iReader.setting.ui;

import com.vellelor.xincao.likan.R;

public class FragmentSettingPDF extends FragmentSettingDefault {

    public FragmentSettingPDF() {
    }

    @Override
    protected void initPreferences() {
        // The parent must build the preference list first, because each removal below can only act
        // on entries that already exist.
        super.initPreferences();

        removePreferenceById(R.string.setting_key_use_open_book_animation);

        removePreferenceById(R.string.setting_key_read_cloud_sysch);
        removePreferenceById(R.string.setting_key_read_show_topbar);// 是否自动显示顶部工具栏
        removePreferenceById(R.string.setting_key_read_show_bottombar);// 是否自动显示底部工具栏
        removePreferenceById(R.string.setting_key_book_bian);
        removePreferenceById(R.string.setting_key_cover_flower);

        removePreferenceById(R.string.setting_key_auto_download_font_string);
        removePreferenceById(R.string.setting_key_sendidea_onlyforself);
        removePreferenceById(R.string.setting_key_read_progress_show_type);
        removePreferenceById(R.string.setting_key_read_show_battery_type);
        removePreferenceById(R.string.setting_key_read_auto_buy);

        // Hides the divider line under the inherited protect-eyes entry, since the groups that
        // followed it are removed just below.
        protectEyesItem.setShowLine(false);
        removePreferenceById(R.string.setting_key_group_show2);
        removePreferenceById(R.string.setting_key_group_show3);
        removePreferenceById(R.string.setting_key_setting_show_immersive);// 沉浸模式
    }

}
