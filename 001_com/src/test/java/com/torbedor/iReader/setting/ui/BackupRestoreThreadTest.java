package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J97: a backup copies the book database and settings out, a restore brings them back. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreThreadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void backupThenRestore() throws Exception {
        DBAdapter.getInstance().open();
        File db = new File(PATH.getDataBaseDir() + "iReader.db");
        if (!db.exists()) {   // the app's database object may be left open from an earlier test
            db.getParentFile().mkdirs();
            FileOutputStream file = new FileOutputStream(db);
            file.write(new byte[64]);
            file.close();
        }
        File prefs = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
        prefs.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(prefs);
        out.write("<map/>".getBytes("UTF-8"));
        out.close();

        String dir = folder.getRoot().getPath() + File.separator;
        new BackupRestoreThread(true, dir, "backup").run();
        assertEquals(db.length(), new File(dir + "iReader.db").length());
        assertEquals(6, new File(dir + "ReadSetting.xml").length());

        prefs.delete();
        new BackupRestoreThread(false, dir, "restore").run();
        assertEquals(6, prefs.length());

        String empty = folder.newFolder("empty").getPath() + File.separator;
        new BackupRestoreThread(false, empty, "restore").run();   // nothing to restore from
        assertTrue(db.exists());
        assertFalse(new File(empty + "ReadSetting.xml").exists());
    }
}
