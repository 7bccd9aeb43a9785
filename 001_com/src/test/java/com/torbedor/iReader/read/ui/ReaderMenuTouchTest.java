package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J29, J33, J43: on a phone's screen, a finger on the reader menu's Night, Settings' Scroll, the
 * brightness panel's Eye protection and a search hit does what each says, in a book opened from
 * its cover on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderMenuTouchTest {

    private Activity_BookBrowser_TXT reader;
    private BookBrowserFragment fragment;

    @Before
    public void openTheBookFromTheShelf() throws Exception {
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(1);
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        byte[] text = new byte[5 * 2048];
        Arrays.fill(text, (byte) 'a');
        System.arraycopy("needle".getBytes(), 0, text, 4200, 6);
        System.arraycopy("needle".getBytes(), 0, text, 8300, 6);
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(text);
        }
        reader = ReadBookFromShelfTest.openFromShelf(txt);
        fragment = reader.bookFragment;
        ReadBookFromShelfTest.openMenu(fragment);
    }

    /** The read config outlives the test in this JVM: day, page curl, no eye protection again. */
    @After
    public void putTheConfigBack() {
        fragment.configChanger.enableNightMode(false, false);
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(1);
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
    }

    @Test
    public void nightTurnsNightModeOn() {
        touch("Night");
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals(Config_Read.THEME_NIGHT, ConfigMgr.getInstance().getReadConfig().mUseTheme);
    }

    @Test
    public void scrollSetsTheEffectMode() {
        touch("Settings");
        touch("Scroll");
        assertEquals(3, ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
        assertEquals(3, fragment.layoutCore.getcurrentEffectMode());
    }

    @Test
    public void eyeProtectionTurnsOn() {
        touch("Brightness");
        touch("Eye protection");
        assertTrue(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
    }

    @Test
    public void aSearchHitMovesThePage() throws Exception {
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.read_more));
        touch("Search");
        ((EditText) reader.findViewById(R.id.search_edit_id)).setText("needle");
        ReadBookFromShelfTest.touch(reader, reader.findViewById(R.id.search_tv));
        ListView hits = reader.findViewById(R.id.reading__search_text_view__result);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && hits.getChildCount() < 2; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReadBookFromShelfTest.touch(reader, hits.getChildAt(1));
        assertEquals(8300 / 2048, fragment.layoutCore.getPageIndexCur());
    }

    /** A finger on the shown view with the text (the newest one where several have it). */
    private void touch(String text) {
        ArrayList<View> found = new ArrayList<>();
        reader.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = null;
        for (View each : found) {
            view = each.isShown() ? each : view;
        }
        ReadBookFromShelfTest.touch(reader, view);
    }
}
