package com.torbedor.iReader.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J49: an Office file is shelved and handed to WPS at its last view; WPS's close broadcast saves the new view. */
@RunWith(RobolectricTestRunner.class)
public class OfficeManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openInWpsThenSaveTheViewOnClose() throws Exception {
        File doc = new File(app.getFilesDir(), "plan.docx");
        assertTrue(doc.createNewFile() || doc.exists());
        OfficeManager.setOpener(null, app);
        APP.setCurrActivity(null); // no screen in front: WPS is started from the app
        assertFalse(OfficeManager.openFile(new File(app.getFilesDir(), "none.docx").getPath()));
        assertFalse(OfficeManager.openFile(""));

        assertTrue(OfficeManager.openFile(doc.getPath()));
        Intent wps = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.wps.moffice_eng", wps.getComponent().getPackageName());
        assertEquals("ReadMode", wps.getStringExtra("OpenMode"));
        assertEquals(app.getPackageName(), wps.getStringExtra("ThirdPackage"));
        assertTrue(wps.getBooleanExtra("SendCloseBroad", false));
        BookItem book = DBAdapter.getInstance().queryBook(doc.getPath());
        assertNotNull(book);

        Intent closed = new Intent().putExtra("CloseFile", doc.getPath()).putExtra("ViewProgress", 40f)
                .putExtra("ViewScale", 1.5f).putExtra("ViewScrollY", 120);
        new OfficeCloseReceiver().onReceive(app, new Intent(closed).putExtra("ThirdPackage", "other.app"));
        assertEquals(0f, DBAdapter.getInstance().queryBook(doc.getPath()).mReadPercent, 0f);

        new OfficeCloseReceiver().onReceive(app, closed.putExtra("ThirdPackage", app.getPackageName()));
        book = DBAdapter.getInstance().queryBook(doc.getPath());
        assertEquals(0.4f, book.mReadPercent, 1e-6f);
        assertEquals(150, book.mReadZoom);
        assertEquals(120f, book.mReadOffsetY, 0f);

        assertTrue(OfficeManager.openFile(doc.getPath()));
        wps = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(wps);
    }
}
