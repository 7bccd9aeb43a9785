package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.ReaderDbHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_General;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings' local backup copies the book database and settings out; a restore brings the settings back
 * in use (night mode, the app-lock pattern), and they stay when the next setting is written.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreThreadTest {

    @Rule
    public MeTab meTab = new MeTab();

    /** The settings objects outlive the test in this JVM: night, the lock pattern and push as a new install has them. */
    @After
    public void settingsAsNew() {
        Config_General general = ConfigMgr.getInstance().getGeneralConfig();
        general.changeNight(false);
        general.changeAppLockPassword(null);
        general.changePush(true);
    }

    @Test
    public void restoredSettingsAreBackInUse() throws Exception {
        ConfigMgr.getInstance().load();   // the settings objects outlive a test: read as a new process reads them
        Activity settings = MeTab.settings();
        File db = new File(PATH.getDataBaseDir() + "iReader.db");
        if (!db.exists()) {   // the book database may be open from an earlier test, in its folder
            db.getParentFile().mkdirs();
            Files.copy(new File(ReaderDbHelper.getInstance().getWritableDatabase().getPath()).toPath(), db.toPath());
        }
        Config_General general = ConfigMgr.getInstance().getGeneralConfig();
        general.changeNight(true);
        general.changeAppLockPassword("0125");
        Activity screen = MeTab.tap(settings, R.string.setting_key_my_shelf_backup_restore);
        assertTrue(screen instanceof ActivitySettingBackup);

        MeTab.tap(screen, R.string.setting_key_local_backup_restore);
        tapListItem(APP.getString(R.string.setting_soft_backUp));
        File backup = new File(PATH.getBackupDir() + "GeneralSetting.xml");
        for (int i = 0; i < 50 && !backup.exists(); i++) Launcher.run(screen, 100, null);
        assertTrue(new File(PATH.getBackupDir() + "iReader.db").exists());

        general.changeNight(false);   // changed after the backup
        general.changeAppLockPassword("7777");
        MeTab.tap(screen, R.string.setting_key_local_backup_restore);
        tapListItem(APP.getString(R.string.setting_soft_recovery));
        for (int i = 0; i < 50 && !ConfigMgr.getInstance().getGeneralConfig().mEnableNight; i++) {
            Launcher.run(screen, 100, null, APP.getString(R.string.btn_ok));
        }
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals("0125", ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);

        ConfigMgr.getInstance().getGeneralConfig().changePush(false);   // the next setting written keeps them
        ConfigMgr.getInstance().load();
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals("0125", ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
    }

    /** Taps the row with this text in the list dialog that is open. */
    static void tapListItem(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
