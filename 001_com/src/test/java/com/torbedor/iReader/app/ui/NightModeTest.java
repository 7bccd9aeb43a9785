/*
 * Measures night mode by drawing a window into a bitmap and taking the mean of its red, green and
 * blue over every pixel, after idling past the fade. Each test turns night on through a real
 * control. It compares brightness with a day reading or with the 120 threshold, and checks text
 * contrast with ReaderMenuWordsTest.contrast. The night setting is kept JVM-wide, so the After
 * step turns it off after every test. The comic test writes a chapter head file and a book record
 * so the shelf has a comic to open, with its page URL pointing at StandInServer.
 */
package com.torbedor.iReader.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.ReaderMenuWordsTest;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Night mode, turned on from the launcher's shelf, darkens each screen that supports it with
 * all its pages (those opened after the switch too) and comes back wherever it is turned off; the
 * comic reader's night item darkens its pages; the TXT reader's own night page is not darkened twice.
 * The comic menu, which draws its own night, is darkened once; the shelf's + menu, made at night, is a night panel.
 * Each window is drawn after the 200 ms fade; its mean brightness is 0-255.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NightModeTest {

    @Rule
    public StandInServer server = new StandInServer();
    @Rule
    public MeTab meTab = new MeTab();

    /** The night setting and the read theme outlive the test in this JVM: day again. */
    @After
    public void dayAgain() {
        new ConfigChanger().enableNightMode(false, false);
    }

    /** The Me tab's Night mode row turns it on; a page over the main screen, the shelf's + menu and Settings, opened after it, are dark; Settings' switch turns it off. */
    @Test
    public void nightShadesAPageOverTheShelfAndSettingsUntilSettingsTurnsItOff() throws Exception {
        ActivityBookShelf shelf = MeTab.open();
        // The day reading, kept to compare with the shelf once night is off again.
        int shelfDay = brightness(shelf.getWindow().getDecorView());
        DigestLayoutTest.touch(shelf.findViewById(R.id.me_list_item__nightmode));
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);

        DigestLayoutTest.touch(shelf.findViewById(R.id.me_list_item_help)); // Help, a page over the main screen
        assertTrue(shelf.getCoverFragmentManager().getTopFragment() instanceof WebFragment);
        // Below 120 counts as shaded throughout these tests.
        assertTrue(brightness(shelf.getWindow().getDecorView()) < 120);
        shelf.onBackPressed();
        // Lets the close of Help settle before the top fragment is read again.
        Shelf.idle(600);

        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        // The shelf's tab is taken as the first child of the Me tab view's parent.
        DigestLayoutTest.touch(((ViewGroup) tabs.getMeTabView().getParent()).getChildAt(0)); // the shelf's tab
        // The + button is found by a tag holding its resource id, not by its view id.
        DigestLayoutTest.touch(Shelf.fragment(shelf).getView().findViewWithTag(Integer.valueOf(R.id.actionbar_bookshelf_plus)));
        Dialog plus = ShadowDialog.getLatestDialog(); // the + menu, a window of its own, made at night
        assertTrue(brightness(plus.getWindow().getDecorView()) < 120);
        // The menu text must still read on the night panel, with a contrast above 4.5.
        assertTrue(ReaderMenuWordsTest.contrast((TextView) plus.findViewById(R.id.bookshelf_menu_cloud)) > 4.5);
        plus.onBackPressed();
        DigestLayoutTest.touch(tabs.getMeTabView());

        DigestLayoutTest.touch(shelf.findViewById(R.id.me_list_item_setting));
        Activity settings = Launcher.run(shelf, 3000, ActivityMySetting.class);
        int settingsNight = brightness(settings.getWindow().getDecorView());
        assertTrue(settingsNight < 120);
        MeTab.tap(settings, R.string.setting_key_night_mode);
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        // Turning night off must at least double the settings brightness, and the shelf must come
        // back to its day reading within 3.
        assertTrue(brightness(settings.getWindow().getDecorView()) > 2 * settingsNight);
        assertEquals(shelfDay, brightness(shelf.getWindow().getDecorView()), 3);
    }

    /** The comic reader's menu item Night darkens the pages; the menu, which draws its own night, is darkened once and reads; Day brings the pages back. */
    @Test
    public void theComicReadersNightItemShadesItsPagesAndItsMenuReads() throws Exception {
        String book = "7384";
        // One chapter of book 7384 with a single page whose URL is on the server's base address;
        // the JSON is written where the reader looks for chapter 1's head.
        FILE.writeFile(("{\"bookID\":\"" + book + "\",\"bookName\":\"海上\",\"chapID\":1,\"chapName\":\"第1话\",\"pageList\":[{\"index\":1,"
                + "\"type\":\"p1\",\"url\":\"" + server.base() + "/api/cartoon_page/" + book + "/1/1\",\"width\":0,\"height\":600,\"size\":480}]}")
                .getBytes("UTF-8"), PATH.getCartoonPaintHeadPath(book, "1"));
        // Saves the book so it shows on the shelf.
        CartoonUtils.saveBookItem(book, 1, 1, "海上", 0, false, null);
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // Presses the book's cover on the shelf for 50 to open the comic reader.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), PATH.getPaintPath(book, "1")), 50);
        ActivityCartoon reader = (ActivityCartoon) Launcher.run(shelf, 3000, ActivityCartoon.class);
        View window = reader.getWindow().getDecorView();
        int day = brightness(window);
        ReadBookFromShelfTest.touch(reader, window); // the page's centre: the menu
        ReadBookFromShelfTest.touch(reader, shown(window, reader.getString(R.string.menu_setting_read_mode_night)));
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertTrue(ReaderMenuWordsTest.contrast((TextView) shown(window, reader.getString(R.string.menu_setting_read_mode_day))) > 2.5); // 1.31 shaded twice
        ReadBookFromShelfTest.touch(reader, window); // the menu closes
        // With the menu closed, the pages must read under half their day brightness.
        assertTrue(brightness(window) < day / 2);

        ReadBookFromShelfTest.touch(reader, window);
        ReadBookFromShelfTest.touch(reader, shown(window, reader.getString(R.string.menu_setting_read_mode_day)));
        ReadBookFromShelfTest.touch(reader, window);
        // Day must bring the window back to its first reading within 3.
        assertEquals(day, brightness(window), 3);
    }

    /** The TXT reader draws its own night: its Night item leaves the window as the reader draws it, with no shade over it. */
    @Test
    public void theTxtReadersNightPageIsNotShadedTwice() throws Exception {
        // 2048 zero bytes give the TXT reader a file to open from the shelf.
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "night.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(new byte[2048]);
        }
        Activity_BookBrowser_TXT reader = ReadBookFromShelfTest.openFromShelf(txt);
        ReadBookFromShelfTest.openMenu(reader.bookFragment);
        View window = reader.getWindow().getDecorView();
        ReadBookFromShelfTest.touch(reader, shown(window, reader.getString(R.string.menu_setting_read_mode_night)));
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        int seen = brightness(window);
        // Hides every layer after the first that spans the window's full height, which is where a
        // shade over the reader would sit.
        for (int i = 1; i < ((ViewGroup) window).getChildCount(); i++) {
            View layer = ((ViewGroup) window).getChildAt(i);
            if (layer.getHeight() == window.getHeight()) layer.setVisibility(View.GONE);
        }
        assertEquals(brightness(window), seen, 2); // as with no layer over the whole window
    }

    /** The shown view with this word. */
    private static View shown(View root, String word) {
        // findViewsWithText matches any view whose text contains the word, ignoring case, so
        // several may be found; the first shown one is returned.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        for (View each : found) {
            if (each.isShown()) return each;
        }
        throw new AssertionError("no " + word);
    }

    /** The view drawn after the 200 ms fade: its mean brightness. */
    private static int brightness(View view) {
        // Idling 300 leaves 100 ms of margin past the fade.
        Shelf.idle(300);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        long sum = 0;
        // The sum is kept in a long: a 1080 x 1920 window of white sums 3 x 255 x 2,073,600, about
        // 1.59e9, close to the int limit.
        for (int p : pixels) sum += Color.red(p) + Color.green(p) + Color.blue(p);
        // Dividing by 3 and by the pixel count gives the mean of one channel, so white reads 255
        // and black reads 0.
        return (int) (sum / 3 / pixels.length);
    }
}
