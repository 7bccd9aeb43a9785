package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A book handed over by another app ("Open with"), as a file or as content, resolves through the
 * manifest to the splash and opens in the text reader.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {

    /** Sends the VIEW intent as another app does, and returns the path the reader was opened on. */
    private static String openWith(Uri uri) throws Exception {
        // The MIME type is set together with the data because resolution matches on both.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain");
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo;
        assertEquals(WelcomeActivity.class.getName(), info.name);
        // The resolved component is written into the intent, so the splash receives an explicit
        // intent naming itself.
        view.setClassName(info.packageName, info.name);
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
        Activity reader = Launcher.run(splash, 20000, Activity_BookBrowser_TXT.class, "我已阅读并同意");
        assertEquals(Activity_BookBrowser_TXT.class, reader.getClass());
        return reader.getIntent().getStringExtra("FilePath");
    }

    @Test
    public void fileAndContentOpenInTheReader() throws Exception {
        Launcher.grantManifestPermissions();
        File book = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "三体.txt");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("第一章".getBytes(StandardCharsets.UTF_8));
        }
        // Both sides are compared in canonical form, so a files dir reached through a link or a
        // relative path still matches.
        assertEquals(book.getCanonicalPath(), openWith(Uri.fromFile(book)));

        // content:// is copied first, then opened from the copy
        Uri shared = Uri.parse("content://com.other.files/docs/shared.txt");
        // registerInputStream makes the resolver return these bytes when the app opens this URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared,
                new ByteArrayInputStream("第二章".getBytes(StandardCharsets.UTF_8)));
        String path = openWith(shared);
        // The copy keeps the URI's last path segment as its file name.
        assertEquals(new File(PATH.getDuplicatesDir(), "shared.txt").getCanonicalPath(), path);
        assertEquals("第二章", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }
}
