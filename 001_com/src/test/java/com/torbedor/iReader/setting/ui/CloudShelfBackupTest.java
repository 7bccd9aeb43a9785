package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipExtractor;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings' cloud backup sends the signed-in user's shelf to the server, signed. */
@RunWith(RobolectricTestRunner.class)
public class CloudShelfBackupTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();

    @Test
    public void backupSendsTheShelfSigned() throws Exception {
        server.answer("/api/bookshelf_upload", "{\"code\":0}");
        shelve("三体", 1101);
        shelve("球状闪电", 1102);
        MeTab.signIn("reader1");
        Activity settings = MeTab.settings();
        Activity screen = MeTab.tap(settings, R.string.setting_key_my_shelf_backup_restore);
        MeTab.tap(screen, R.string.setting_key_shelf_backup_restore);
        BackupRestoreThreadTest.tapListItem(APP.getString(R.string.setting_shelf_data_backup));
        Launcher.run(screen, 2000, null, "OK");

        StandInServer.Request upload = server.awaitRequest("/api/bookshelf_upload", 10000);
        assertNotNull(upload);
        String sign = part(upload.body, "sign");
        // Only the presence of a non-empty sign part is checked, not its value.
        assertTrue(sign != null && !sign.isEmpty());
        assertTrue("reader1".equals(part(upload.body, "usr")));
        String shelf = Util.encrypt(new String(ZipExtractor.decompress(file(upload.body)), StandardCharsets.UTF_8));
        // The shelf text is the failure message, so a miss shows what was sent.
        assertTrue(shelf, shelf.contains("三体") && shelf.contains("1101") && shelf.contains("球状闪电") && shelf.contains("1102"));
    }

    private static void shelve(String name, int bookId) {
        // The .txt path under the app's files folder is only the row's key; no file is written.
        BookItem book = new BookItem(APP.getAppContext().getFilesDir() + "/" + name + ".txt");
        book.mName = name;
        book.mType = 1;
        book.mBookID = bookId;
        DBAdapter.getInstance().insertBook(book);
    }

    /** The text of a form part of a multipart body. */
    private static String part(byte[] body, String name) {
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and can cut
        // the raw bytes; only the cut value is decoded as UTF-8.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        // The value starts 4 chars after the CRLF CRLF that ends the part's headers and stops at
        // the CRLF before the next boundary; for example, headers ending at index 100 put the
        // value at 104.
        int start = text.indexOf("\r\n\r\n", at) + 4;
        return new String(Arrays.copyOfRange(body, start, text.indexOf("\r\n--", start)), StandardCharsets.UTF_8);
    }

    /** The bytes of the multipart body's file part. */
    private static byte[] file(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The same cut as in part, kept as bytes because the file content is compressed data.
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        return Arrays.copyOfRange(body, start, text.indexOf("\r\n--", start));
    }
}
