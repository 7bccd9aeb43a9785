/*
 * A settings host that always shows FragmentSettingBackup, whatever setting type it is given.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/** Bookshelf backup and restore settings. */
public class ActivitySettingBackup extends ActivitySettingHost {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return new FragmentSettingBackup();
    }
}
