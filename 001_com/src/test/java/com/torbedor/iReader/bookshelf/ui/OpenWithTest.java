package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J22: a book handed over by another app ("Open with"), as a file or as content, opens in the text reader. */
@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String openedPath(Uri uri) {
        ShelfIntentHandler.handleIntent(activity, new Intent(Intent.ACTION_VIEW, uri));
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), next.intent.getComponent().getClassName());
        return next.intent.getStringExtra("FilePath");
    }

    @Test
    public void fileAndContentOpenInTheReader() throws Exception {
        // the app's own books folder inside its private data is allowed
        File book = new File(activity.getFilesDir(), "books/三体.txt");
        book.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(book);
        out.write("第一章".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(book.getCanonicalPath(), openedPath(Uri.fromFile(book)));

        // content:// is copied first, then opened from the copy
        Uri shared = Uri.parse("content://com.other.files/docs/shared.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(shared,
                new ByteArrayInputStream("第二章".getBytes(StandardCharsets.UTF_8)));
        String path = openedPath(shared);
        assertEquals(new File(PATH.getDuplicatesDir(), "shared.txt").getCanonicalPath(), path);
        assertEquals("第二章", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }
}
