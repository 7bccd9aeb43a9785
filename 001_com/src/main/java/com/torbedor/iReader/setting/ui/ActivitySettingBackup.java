package com.torbedor.iReader.setting.ui;

import android.app.Fragment;
import android.os.Message;

import com.vellelor.xincao.likan.R;

/** Bookshelf backup and restore settings. */
public class ActivitySettingBackup extends ActivitySettingHost {

    @Override
    protected Fragment createSettingFragment(String settingType) {
        return new FragmentSettingBackup();
    }

    /** What a backup or restore sends the screen in front (BackupRestoreThread: 2004, 910037) is its page's to handle. */
    @Override
    public boolean handleMessage(Message msg) {
        Fragment page = getFragmentManager().findFragmentById(R.id.activity_setting);
        if (page instanceof FragmentSettingBackup && ((FragmentSettingBackup) page).presenter.handleMessage(msg)) {
            return true;
        }
        return super.handleMessage(msg);
    }
}
