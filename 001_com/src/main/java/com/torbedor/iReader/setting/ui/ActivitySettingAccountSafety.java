/*
 * A settings host that always shows FragmentSettingAccountSafe, whatever setting type it is given.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/** Account and security settings. */
public class ActivitySettingAccountSafety extends ActivitySettingHost {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return new FragmentSettingAccountSafe();
    }
}
