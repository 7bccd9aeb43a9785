package cloud.dalvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A book closed after a bookmark is made sends the bookmark that the cloud's versions lack to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupOnCloseTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();   // signs the reader out after

    @Test
    public void closingABookBacksUpItsNewBookmark() throws Exception {
        MeTab.signIn("reader96");
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cloud.txt");
        // Three 2048-byte runs of a, b and c. The bookmark made after one nextPage is expected at
        // 0:2048, where the b run starts.
        byte[] text = new byte[3 * 2048];
        for (int i = 0; i < text.length; i++) text[i] = (byte) ('a' + i / 2048);
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write(text);
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class).putExtra("FilePath", txt.getPath());
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, open).setup().get();
        BookBrowserFragment fragment = reader.bookFragment;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (fragment.layoutCore == null || !fragment.layoutCore.isBookOpened()); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        fragment.book.nextPage(0, 0);
        assertTrue(fragment.book.addBookmarkAt(null, 0, 0));

        String key = CloudBookUtil.getBookKey(fragment.book.getBookItem());
        // The version answer is compressed with ZipExtractor and lists this book's key with an
        // empty bookmarksVerList, so the cloud is shown holding none of its bookmarks.
        server.answer("/api/version", 200, ZipExtractor.compress(("{\"status\":\"0\",\"res\":[{\"bookid\":\"" + key
                + "\",\"bookmarksVerList\":[]}]}").getBytes(StandardCharsets.UTF_8)), "application/octet-stream");
        server.answer("/api/backup", "{\"status\":\"0\"}");
        reader.onBackPressed();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !reader.isFinishing(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reader.isFinishing());

        StandInServer.Request asked = server.awaitRequest("/api/version", 5000);
        assertNotNull(asked);
        StandInServer.Request backup = server.awaitRequest("/api/backup", 5000);
        assertNotNull(backup);
        // The backup body is sent compressed, so it is decompressed before it is parsed.
        String sent = new String(ZipExtractor.decompress(backup.body), StandardCharsets.UTF_8);
        // The version query and the backup both name the book by the key CloudBookUtil derives
        // from its book item.
        assertEquals(key, asked.param("bookids"));
        JSONObject book = new JSONObject(sent).getJSONArray("books").getJSONObject(0);
        assertEquals(key, book.getJSONObject("bookbase").getString("bookid"));
        assertEquals("0:2048", book.getJSONArray("bookmarks").getJSONObject(0).getString("markpostion"));
    }
}
