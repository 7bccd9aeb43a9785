/*
 * A settings host that picks the CHM page only for exactly "chm"; any other type, null included,
 * gets the default page.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/** Reading settings of one book format: "chm" or "default" (the intent's "setting_type"). */
public class ActivityReaderSetting extends ActivitySettingHost {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return "chm".equals(settingType) ? new FragmentSettingCHM() : new FragmentSettingDefault();
    }
}
