/*
 * A settings host that always shows FragmentSettingProtectEye, whatever setting type it is given.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/** Eye protection settings. */
public class ActivitySettingProtectEyes extends ActivitySettingHost {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return new FragmentSettingProtectEye();
    }
}
