package com.torbedor.iReader.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.thirdplatform.push.PushManager2;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A long-connection message, DES-encrypted, adds to the message centre's unread counts. */
@RunWith(RobolectricTestRunner.class)
public class NocketBroadcastReceiverTest {

    @Rule
    public StandInServer server = new StandInServer();

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("InternIten".getBytes())));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }

    private static void receive(String content) {
        Intent intent = new Intent(APP.getPackageName() + "nocket_notify").putExtra("content", content);
        new NocketBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    private static String message(long endTime) {
        return "{\"action\":1,\"body\":{\"type\":1,\"data\":{\"num\":2,\"type\":\"like\"}},"
                + "\"expire\":{\"start_time\":0,\"end_time\":" + endTime + "}}";
    }

    @Test
    public void encryptedMessageCountsAsUnread() throws Exception {
        PushManager2 counter = PushManager2.getInstance();
        counter.setUnreadCount(0, "like");   // the likes tab was read, as the message centre does
        counter.setUnreadNum(0);
        long now = System.currentTimeMillis();
        receive(encrypt(message(now + 3600000L)));
        assertEquals(2, counter.getUnreadNum());
        assertEquals(2, counter.getUnreadCount("like"));

        receive(encrypt(message(now - 3600000L)));   // expired more than five minutes ago
        receive(message(now + 3600000L));            // not encrypted
        receive(encrypt("{\"action\":1}"));           // no body
        receive(new String("x"));
        assertEquals(2, counter.getUnreadNum());
    }

    /** A pushed shelf add that failed is saved, and the next shelf start asks the server for the book again. */
    @Test
    public void aSavedShelfAddIsAskedForAgain() throws Exception {
        NocketBroadcastReceiver.downloadBook("{\"book_id\":\"10108\",\"book_type\":\"book\"}");   // the server answers 404
        for (int i = 0; i < 100 && !SPHelperTemp.getInstance().getString("add_to_shelf_booklist", "").contains("10108"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        server.reset();
        NocketBroadcastReceiver.processSavedBooks();
        StandInServer.Request again = server.awaitRequest("/api/bookshelf_download_book", 5000);
        assertNotNull(again);
        assertEquals("10108", again.param("id"));
    }

    /** A server answer without the book's download command is a failed add, saved for the next try. */
    @Test
    public void aShelfAddTheServerRefusesIsSaved() throws Exception {
        server.answer("/api/bookshelf_download_book", "{\"code\":1,\"msg\":\"busy\"}");
        NocketBroadcastReceiver.downloadBook("{\"book_id\":\"10109\",\"book_type\":\"book\"}");
        assertNotNull(server.awaitRequest("/api/bookshelf_download_book", 5000));
        for (int i = 0; i < 60 && !SPHelperTemp.getInstance().getString("add_to_shelf_booklist", "").contains("10109"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(SPHelperTemp.getInstance().getString("add_to_shelf_booklist", "").contains("10109"));
    }
}
