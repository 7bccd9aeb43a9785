/*
 * A settings host that always shows the message notification page, whatever setting type it is
 * given.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/** Message notification settings. */
public class ActivityMessageNotification extends ActivitySettingHost {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return new FragmentMessageNotification();
    }
}
