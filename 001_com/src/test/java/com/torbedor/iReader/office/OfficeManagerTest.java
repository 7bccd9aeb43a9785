/*
 * Covers the hand-off of Office documents to an external viewer package and back. The first test
 * imports an empty .docx onto the shelf, registers a package under the name the app looks for,
 * taps the book's cover and catches the viewer intent. It then sends the viewer's close broadcast
 * and reads the saved position back from DBAdapter. The second test stores a position first and
 * checks that OfficeManager.openFile puts it into the intent's extras. Both tests depend on the
 * same conversion: progress 40 matches mReadPercent 0.4, scale 1.5 matches mReadZoom 150, and
 * scroll 120 is kept as 120.
 */
package com.torbedor.iReader.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.ui.activity.Launcher;

import app.browser.BookshelfImporter;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An Office file on the shelf opens in WPS from a tap on its cover; WPS's close broadcast saves where it was left. */
@RunWith(RobolectricTestRunner.class)
public class OfficeManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shelfTapOpensWpsAndItsCloseSavesTheView() throws Exception {
        File doc = new File(app.getFilesDir(), "plan.docx");
        // Passes whether the file is created now or was already left there.
        assertTrue(doc.createNewFile() || doc.exists());
        assertTrue(new BookshelfImporter().importBook(new FileItem(doc), true, false));
        // Registers a package with the shadow package manager, so that the app's check for the
        // viewer finds it installed.
        PackageInfo wpsApp = new PackageInfo(); // WPS Office is on the phone
        wpsApp.packageName = "cn.wps.moffice_eng";
        wpsApp.applicationInfo = new ApplicationInfo();
        wpsApp.applicationInfo.packageName = wpsApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(wpsApp);
        Launcher.grantManifestPermissions();
        // Runs the launcher for up to 20 s until ActivityBookShelf is in front, tapping the
        // agreement text on the way.
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // Drains every intent already started during launch, so the loop below sees only the
        // intent that comes from the cover tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        ViewGridBookShelf grid = find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
        // The grid is measured and laid out at 480x800 by hand, so its first child has real
        // bounds; without this the touch point computed from the child's size would be
        // meaningless.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View cover = grid.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        float x = cover.getLeft() + cover.getWidth() / 2f, y = cover.getTop() + cover.getHeight() / 2f;
        // A down and an up at the same point, 50 ms apart, form a single tap on the centre of the
        // first cover.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent wps = null;
        // Gives up after 3 s of real time. Each pass advances the main looper 100 ms and sleeps 20
        // ms, so that work on other threads can post back.
        for (long end = System.currentTimeMillis() + 3000; wps == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the cover's opening animation
            wps = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(wps);
        assertEquals("cn.wps.moffice_eng", wps.getComponent().getPackageName());
        assertEquals(app.getPackageName(), wps.getStringExtra("ThirdPackage"));
        assertTrue(wps.getBooleanExtra("SendCloseBroad", false));

        // The CloseFile path must equal the imported book's path, since that path is the key the
        // book is queried by below.
        app.sendBroadcast(new Intent("cn.wps.moffice.file.close").putExtra("ThirdPackage", app.getPackageName())
                .putExtra("CloseFile", doc.getPath()).putExtra("ViewProgress", 40f).putExtra("ViewScale", 1.5f).putExtra("ViewScrollY", 120));
        // Idling delivers the broadcast to its receiver before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        BookItem book = DBAdapter.getInstance().queryBook(doc.getPath());
        // Progress 40 is stored as 0.4, scale 1.5 as zoom 150, and scroll 120 as offset 120f.
        assertEquals(0.4f, book.mReadPercent, 1e-6f);
        assertEquals(150, book.mReadZoom);
        assertEquals(120f, book.mReadOffsetY, 0f);
    }

    /** A document with a saved position reopens there: WPS is handed the progress, zoom and scroll. */
    @Test
    public void savedPositionIsHandedToWps() throws Exception {
        File doc = new File(app.getFilesDir(), "report.docx");
        assertTrue(doc.createNewFile() || doc.exists());
        BookItem book = new BookItem(doc.getPath());
        book.mReadPercent = 0.4f;
        book.mReadZoom = 150;
        book.mReadOffsetY = 120f;
        DBAdapter.getInstance().insertBook(book);
        OfficeManager.setOpener(null, app);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent is read from this activity's shadow, so the activity must be the current one
        // when openFile starts the viewer.
        APP.setCurrActivity(page);

        assertTrue(OfficeManager.openFile(doc.getPath()));
        Intent wps = shadowOf(page).getNextStartedActivity();
        // The stored 0.4 goes back out as progress 40 and zoom 150 as scale 1.5, the reverse of
        // the first test.
        assertEquals(40f, wps.getFloatExtra("ViewProgress", 0f), 1e-4f);
        assertEquals(1.5f, wps.getFloatExtra("ViewScale", 0f), 1e-6f);
        assertEquals(120, wps.getIntExtra("ViewScrollY", 0));
    }

    /**
     * The same pre-order depth-first search as in the message test, typed so the caller needs no
     * cast; it returns null when no view matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
