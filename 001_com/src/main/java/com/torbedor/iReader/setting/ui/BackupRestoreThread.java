/*
 * Copies the app database and three preference files between the app's private directories and the
 * folder dataDir on a background thread, with isBackup choosing the direction. Backup writes
 * iReader.db, ReadSetting.xml, theme_user.xml, GeneralSetting.xml and, when the PDF plugin is
 * installed, db_local_bookmarks into dataDir. Restore copies them back, re-ensures extra tables,
 * resets configs when the ReadSetting.xml or theme_user.xml copy is absent, and builds shelf items
 * when the restored database has no shelfitem table. A failed required copy ends the run with a
 * failure toast; success sends a code to the current handler and calls showSuccessToast.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DbTableCreator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;
import app.browser.FileUtils;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemInitializer;

import java.io.File;

/**
 * As a Thread it runs once, so each backup or restore needs a new instance and start(). dataDir is
 * joined to file names by plain concatenation, so it must end with a path separator.
 */
public class BackupRestoreThread extends Thread {
    private boolean isBackup;
    private String dataDir;
    /**
     * Picks the toast texts: "bak" or "restore". Any other value shows no toast, and only
     * "restore" closes the settings screen and sends 910037.
     */
    private String action;
    private Handler handler;

    public BackupRestoreThread(boolean isBackup, String dir, String action) {
        this.isBackup = isBackup;
        this.dataDir = dir;
        this.action = action;
        // Bound to the main looper so the voice-player stop posted at the end of a restore runs on
        // the UI thread, not on this worker.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        FileUtils fu = new FileUtils();
        // Path of the database copy inside dataDir; the restore branch later opens this file
        // read-only to look for the shelf table.
        String newFile = dataDir + "iReader.db";

        if (isBackup) {
            // 备份数据库和设置表
            if (!fu.copyFile(new File(PATH.getDataBaseDir() + "iReader.db"), new File(newFile))) {
                APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
                return;
            }
            File file = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            File backupCopy = new File(dataDir + "ReadSetting.xml");
            if (file.exists() && !fu.copyFile(file, backupCopy)) {
                showFailToast();
                return;
            }
            // When the live file is missing, the matching copy in dataDir is cleared so a later
            // restore does not bring back an older file.
            if (!file.exists()) {
                fu.deleteContents(backupCopy);
            }
            file = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            backupCopy = new File(dataDir + "theme_user.xml");
            if (file.exists() && !fu.copyFile(file, backupCopy)) {
                showFailToast();
                return;
            }
            if (!file.exists()) {
                fu.deleteContents(backupCopy);
            }
            file = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            backupCopy = new File(dataDir + "GeneralSetting.xml");
            if (file.exists() && !fu.copyFile(file, backupCopy)) {
                showFailToast();
                return;
            }
            if (!file.exists()) {
                fu.deleteContents(backupCopy);
            }

            // The result of this copy is ignored, so a bookmark failure neither stops the backup
            // nor changes the toast.
            if (PluginManager.isInstall("pluginwebdiff_pdf")) {
                fu.copyFile(new File(PATH.getDataBaseDir() + "db_local_bookmarks"),
                        new File(dataDir + "db_local_bookmarks"));
            }

            Handler h = APP.getCurrHandler();
            if (h != null) {
                h.sendEmptyMessage(2005);
            }

            showSuccessToast();

        } else {
            File file = new File(PATH.getDataBaseDir() + "iReader.db");
            File backupCopy = new File(dataDir + "iReader.db");
            if (!fu.copyFile(backupCopy, file)) {
                showFailToast();
                return;
            }
            // Create flags are cleared so the ensure calls check the newly copied database instead
            // of relying on flags set for the replaced one.
            DbTableCreator.resetCreateFlags();
            DbTableCreator.ensureSignTable();
            DbTableCreator.ensureIdeaTable();
            DbTableCreator.ensurePercentIdeaTable();
            OpenModeManager.getInstance().ensureTable();

            file = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            backupCopy = new File(dataDir + "ReadSetting.xml");
            if (backupCopy.exists() && !fu.copyFile(backupCopy, file)) {
                showFailToast();
                return;
            }
            // With no ReadSetting.xml in the backup, the in-memory read config is reset rather
            // than left at its current values.
            if (!backupCopy.exists()) {
                ConfigMgr.getInstance().getReadConfig().reset();
            }
            file = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            backupCopy = new File(dataDir + "theme_user.xml");
            if (backupCopy.exists() && !fu.copyFile(backupCopy, file)) {
                showFailToast();
                return;
            }
            // A missing theme_user.xml copy resets the general config; no reset follows the
            // GeneralSetting.xml step.
            if (!backupCopy.exists()) {
                ConfigMgr.getInstance().getGeneralConfig().reset();
            }
            file = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            backupCopy = new File(dataDir + "GeneralSetting.xml");
            if (backupCopy.exists() && !fu.copyFile(backupCopy, file)) {
                showFailToast();
                return;
            }

            if (PluginManager.isInstall("pluginwebdiff_pdf")) {
                fu.copyFile(new File(dataDir + "db_local_bookmarks"),
                        new File(PATH.getDataBaseDir() + "db_local_bookmarks"));
            }
            // 增加还原云书架同步
            CloudBookshelfSync.getInstance().markDataStale();
            // newFile is the copy that was just restored, so this checks the restored content. If
            // it has no shelfitem table, or the check throws, shelf items are generated.
            if (!hasShelfTable(newFile)) {
                BookshelfItemInitializer itemInitializer = new BookshelfItemInitializer();
                itemInitializer.createShelfItems();
            }

            Handler h = APP.getCurrHandler();
            if (h != null) {
                h.sendEmptyMessage(2004);
            }

            showSuccessToast();

            ChapterBean chapterBean = VoicePlayer.getInstance().currentChapter;
            // Playback stops only when the chapter being read aloud belongs to a book found in the
            // restored database, and the stop is posted to the main thread.
            if (chapterBean != null && DBAdapter.getInstance().queryBookID(chapterBean.mBookId,chapterBean.mType) != null) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        VoicePlayer.getInstance().stop();
                    }
                });
            }
        }

    }

    private void showFailToast() {
        if (action.equals("bak"))
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
        else if (action.equals("restore"))
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_fail));
    }

    private void showSuccessToast() {
        // Only the restore branch does more than toast. It calls addOtherMagazine, closes
        // ActivityMySetting with a right-slide transition if that is the current activity, and
        // sends 910037 through APP.
        if (action.equals("bak"))
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_succ));
        else if (action.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_succ));
            DBAdapter.getInstance().addOtherMagazine();
            Activity activity = APP.getCurrActivity();
            if (activity != null && activity instanceof ActivityMySetting) {
                activity.finish();
                Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
            }
            Message msg = Message.obtain();
            msg.what = 910037;
            APP.sendMessage(msg);
        }
    }

    /**
     * Counts sqlite_master rows of type table named shelfitem. count starts at -1, so a missing
     * file or an SQL error returns false; one matching row gives 1 and true.
     */
    private synchronized boolean hasShelfTable(String dbPath) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String sql = "select count(*) from sqlite_master where type == ? and name == ?";
        int count = -1;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            c = db.rawQuery(sql, new String[]{"table", "shelfitem"});
            if (c.moveToNext()) {
                count = c.getInt(0);
            }
            c.close();
            db.close();
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return count > 0 ? true : false;
    }

}
