/*
 * Hands VIEW intents to ShelfIntentHandler.handleIntent from a bare host activity and reads back
 * the next activity it started, which is null when none was started. A web link goes to
 * ActivityOnline with the link as the url extra, and an HTML file in the external files dir opens
 * the HTML reader. A file under the internal files dir, a missing file and an unknown scheme start
 * nothing. isJumpIntent must accept the ireader and splash schemes and reject http and an empty
 * intent.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shelf's intent router opens web links and book files handed over, but no file of the app's own private data. */
@RunWith(RobolectricTestRunner.class)
public class ShelfIntentHandlerTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host and no
     * started intents carry over.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private Intent route(Uri data) {
        ShelfIntentHandler.handleIntent(host, new Intent(Intent.ACTION_VIEW, data));
        // getNextStartedActivity removes the intent it returns, so each route sees only what its
        // own call started.
        return shadowOf(host).getNextStartedActivity();
    }

    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("<html><body>p</body></html>".getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void linksAndHandedOverFilesOpen() throws Exception {
        Intent web = route(Uri.parse("http://localhost:8080/page?id=1"));
        assertEquals(ActivityOnline.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8080/page?id=1", web.getStringExtra("url"));

        File page = write(host.getExternalFilesDir("hand"), "a.htm");
        Intent reader = route(Uri.fromFile(page));
        assertEquals(Activity_BookBrowser_HTML.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void privateFilesAndUnknownLinksOpenNothing() throws Exception {
        // The file exists and holds real HTML, so the refusal rests on its place under
        // getFilesDir, not on its content.
        assertNull(route(Uri.fromFile(write(host.getFilesDir(), "secret.htm"))));
        // The path is in the allowed directory but no file is written there, so only its absence
        // stops the open.
        assertNull(route(Uri.fromFile(new File(host.getExternalFilesDir("hand"), "missing.htm"))));
        assertNull(route(Uri.parse("local://unknown")));

        assertTrue(ShelfIntentHandler.isJumpIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ireader:///openurl?url=x"))));
        assertTrue(ShelfIntentHandler.isJumpIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("splash://url"))));
        assertFalse(ShelfIntentHandler.isJumpIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/x"))));
        assertFalse(ShelfIntentHandler.isJumpIntent(new Intent()));
    }
}
