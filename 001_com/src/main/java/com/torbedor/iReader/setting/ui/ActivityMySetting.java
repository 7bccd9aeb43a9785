/*
 * A settings host that always shows FragmentSetting, whatever setting type the intent carries.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/** The main settings screen. */
public class ActivityMySetting extends ActivitySettingHost {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return new FragmentSetting();
    }
}
