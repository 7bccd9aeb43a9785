/*
 * Opens the cartoon reading settings by reusing ActivityReaderSetting: createSettingFragment
 * ignores the setting type and always returns a new FragmentSettingCartoon.
 */
package com.torbedor.iReader.cartoon.ui;

import android.app.Fragment;

import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.FragmentSettingCartoon;

/** 漫画阅读设置 (阅读菜单 设置 > 更多设置): 主持 FragmentSettingCartoon */
public class ActivitySettingCartoon extends ActivityReaderSetting {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return new FragmentSettingCartoon();
    }
}
