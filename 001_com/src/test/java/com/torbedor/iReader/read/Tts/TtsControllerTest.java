/*
 * Walks from app launch to the TXT reader and taps the menu's read-aloud button while no TTS
 * plugin is present. A one-chapter text file is put on the shelf, the first-start flow leads to
 * the shelf, and pressing the cover opens the reader. The menu is opened with helpers from
 * ReadBookFromShelfTest. The dialog that follows must show the not-installed message, and its
 * Install button must start ActivityPluginMain with plugin_tts's full download path as its only
 * download.
 */
package com.torbedor.iReader.read.Tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The reader menu's TTS button, with no read-aloud plugin yet, offers it, and Install opens the plugin screen to fetch plugin_tts. */
@RunWith(RobolectricTestRunner.class)
public class TtsControllerTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void ttsFromTheMenuOffersThePlugin() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "listen.txt");
        Shelf.put(txt, "第一章 春天来了。燕子飞回了北方。".getBytes(StandardCharsets.UTF_8), null);
        Launcher.grantManifestPermissions();
        // Launcher.run waits up to 20 s for the shelf. The last argument is text pressed on the
        // way, here the first-start agreement's, as "Install" is below.
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // A 50 ms press on the book's cover opens it, and the reader must be up within 5 s.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), txt.getPath()), 50);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        ReadBookFromShelfTest.openMenu(ReadBookFromShelfTest.opened(reader));

        Shelf.tap(reader.findViewById(R.id.menu_head_item_tts));
        ArrayList<View> offer = new ArrayList<>();
        // Only the newest dialog is searched, so the offer must be the last dialog shown after the
        // tap.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(offer,
                reader.getString(R.string.tts_dlg_notinstall_message), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(offer.get(0).isShown());
        ActivityPluginMain plugins = (ActivityPluginMain) Launcher.run(reader, 3000, ActivityPluginMain.class, "Install");
        // Exactly one path is expected in the downloads extra.
        assertArrayEquals(new String[] {FileDownloadConfig.getDownloadFullPath("plugin_tts")},
                plugins.getIntent().getStringArrayExtra("downloads"));
    }
}
