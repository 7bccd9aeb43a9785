/*
 * Opens a TXT book from the shelf, lets simulated time run past the default rest time, and checks
 * the rest reminder screen the reader starts. The reminder must name the book and show its
 * message. Ticking "don't remind" and confirming must finish it and set the read config's rest
 * time to 0. That 0 must hold both in the live config and in what Config_Read.load reads back from
 * storage.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** After the rest time set in the settings, the reader opened from the shelf shows the rest reminder; "don't remind" and yes close it and store a rest time of 0. */
@RunWith(RobolectricTestRunner.class)
public class Activity_RestMinderTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reminderAfterTheReadingTime() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the reader leaves at once without storage
        File file = tmp.newFile("三体.txt");
        // The book holds 4096 zero bytes; its shelf name is the file name without .txt, which the
        // reminder later receives as bname.
        Shelf.put(file, new byte[4096], "刘慈欣");
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), file.getPath()), 50);
        Activity reader = Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        assertEquals(Activity_BookBrowser_TXT.class, reader.getClass());

        // 90 × 60 × 1000 = 5,400,000 ms of idle time, which reaches the default rest time.
        Shelf.idle(90 * 60 * 1000); // the settings' rest time as it comes, 90 minutes of reading
        Activity reminder = Launcher.run(reader, 3000, Activity_RestMinder.class);
        assertEquals(Activity_RestMinder.class, reminder.getClass());
        assertEquals("三体", reminder.getIntent().getStringExtra("bname"));
        assertTrue(Launcher.texts(reminder).contains(reminder.getString(R.string.read_restminder_message)));
        // "Don't remind" is ticked before yes, and it is that pair which is expected to leave the
        // rest time at 0.
        Shelf.tap(reminder.findViewById(R.id.restminder_no_id));
        Shelf.tap(reminder.findViewById(R.id.yes_btn_id));
        assertTrue(reminder.isFinishing());
        assertEquals(0, ConfigMgr.getInstance().getReadConfig().mRestMindTime);
        // Reading the config afresh shows the 0 was written out, not only set in memory.
        assertEquals(0, Config_Read.load().mRestMindTime); // stored, as the next start reads it
    }
}
