/*
 * Starts either the personal settings screen or the reader settings screen, passing the requested
 * setting type to the latter.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

public class SettingNavigator {
    public static void startMySetting(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityMySetting.class));
    }

    public static void startReaderSetting(Activity activity, String settingType) {
        Intent intent = new Intent(activity, ActivityReaderSetting.class);
        intent.putExtra("setting_type", settingType);
        // Launched through APP with request code 17 rather than through the given activity;
        // settingType travels as the "setting_type" extra.
        APP.startActivityForResult(intent, 17);
    }

}
