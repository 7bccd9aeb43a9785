package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.webbridge.WebActionDispatcher;
import app.wifi.transfer.WifiTransferManager;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.local.filelocal.LocalBookImportTest;
import com.torbedor.iReader.read.ui.ReaderMenuWordsTest;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivityTest;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scanning the receiving phone's QR code opens the phone's books in send mode; the book checked
 * and sent lands in the receiver's book folder and is listed as sent, and the sender is told when the receiver stops.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSendBookTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void checkedBookIsSentToTheScannedPhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File book = new File(Environment.getExternalStorageDirectory(), "Download/球状闪电.txt");
        book.getParentFile().mkdirs();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < 1000; i++) text.write("第一章 球状闪电\n".getBytes(StandardCharsets.UTF_8)); // the scan skips texts under 10K
        Files.write(book.toPath(), text.toByteArray());

        // the receiving phone: its transfer screen serves its address
        ActivityController<WifiSendActivity> receiver = receiving();
        Activity sender = scanFromTheLauncher();

        LocalBookFragment local = (LocalBookFragment) ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(sender, "getCoverFragmentManager"), "getTopFragment");
        ViewGroup pager = local.getView().findViewById(R.id.local_book_pager);
        ListView scanned = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof FileIndexListView) scanned = (ListView) pager.getChildAt(i);
        }
        View row = LocalBookImportTest.row(scanned, "球状闪电");
        assertNotNull(row);
        row.findViewById(R.id.selectBox).performClick();
        local.getView().findViewById(R.id.local_book_action).performClick();

        File received = new File(PATH.getBookDir() + "球状闪电.txt");
        // the whole book, however slow the machine: a bounded wait for its last byte
        for (int i = 0; i < 300 && received.length() < text.size(); i++) WifiTransferTest.idle(100);
        assertArrayEquals(text.toByteArray(), Files.readAllBytes(received.toPath()));

        // the sending tip opens the list of books sent: the book is there, sent
        local.getView().findViewById(R.id.local_book_tip).performClick();
        Activity sent = Launcher.run(sender, 1000, null);
        ViewGroup rows = sent.findViewById(R.id.wifi_send_recycle);
        assertTrue(rows.isShown() && rows.getHeight() > 0);
        assertEquals(1, rows.getChildCount());
        assertEquals("球状闪电", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("传输成功", ((TextView) rows.getChildAt(0).findViewById(R.id.progress)).getText().toString());
        assertEquals(rows.getWidth(), rows.getChildAt(0).getWidth()); // a row spans the list
        Shelf.tap(rows.getChildAt(0).findViewById(R.id.menu));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        sent.finish();

        // the receiver leaves its transfer screen: the sender is told
        receiver.pause().stop().destroy();
        TextView tip = local.getView().findViewById(R.id.local_book_tip);
        String exit = app.getString(R.string.wifi_client_server_exit);
        for (int i = 0; i < 300 && !exit.contentEquals(tip.getText()); i++) WifiTransferTest.idle(100);
        assertEquals(exit, tip.getText().toString());
    }

    /** From the launcher: with nothing sent (the receiver stopped first), the send list's empty words lie apart from its picture and read on their ground. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anEmptySendListShowsItsPictureAndWordsApart() throws Exception {
        ActivityController<WifiSendActivity> receiver = receiving();
        Activity sender = scanFromTheLauncher();
        receiver.pause().stop().destroy();
        TextView tip = sender.findViewById(R.id.local_book_tip);
        for (int i = 0; i < 300 && !tip.isShown(); i++) WifiTransferTest.idle(100); // the receiver's stop, told
        DigestLayoutTest.touch(tip);
        Activity sent = Launcher.run(sender, 1000, null);

        TextView words = sent.findViewById(R.id.id_download_empty);
        View picture = ((ViewGroup) sent.findViewById(R.id.wifi_send_empty)).getChildAt(0);
        Rect wordsAt = new Rect(), pictureAt = new Rect();
        assertTrue(words.getGlobalVisibleRect(wordsAt) && picture.getGlobalVisibleRect(pictureAt));
        assertFalse(wordsAt + " " + pictureAt, Rect.intersects(wordsAt, pictureAt));
        double contrast = ReaderMenuWordsTest.contrast(words);
        assertTrue("contrast " + contrast, contrast > 2.5); // the first commit's grey #999999 on the page: 2.8 (on the picture 1.05)
    }

    /** The receiver turns down the first of two books sent: that book is listed as failed, not as sent. */
    @Test
    public void aBookTheReceiverTurnsDownIsFailedThoughNotTheLast() throws Exception {
        server.answer("/wifi", "{\"code\":1,\"msg\":\"no room\"}");
        WifiTransferManager manager = WifiTransferManager.getInstance();
        manager.startServer(server.base() + "/wifi");
        ArrayList<FileIndexItem> books = new ArrayList<>();
        for (String name : new String[] {"三体", "球状闪电"}) {
            FileIndexItem book = new FileIndexItem();
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".txt");
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            book.mFilePath = file.getPath();
            book.mSelect = true;
            books.add(book);
        }
        manager.uploadSelected(books, false);
        for (int i = 0; i < 100 && books.get(1).mUploadStatus != 4; i++) WifiTransferTest.idle(100);
        assertEquals(4, books.get(1).mUploadStatus);
        assertEquals(4, books.get(0).mUploadStatus);
        manager.clearSelection();
    }

    /** The receiving phone, on Wi-Fi at this machine: its transfer screen serves its address. */
    private static ActivityController<WifiSendActivity> receiving() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WifiTransferTest.onWifiAtLoopback();
        ActivityController<WifiSendActivity> receiver = Robolectric.buildActivity(WifiSendActivity.class).setup();
        WifiTransferTest.idle(500);
        return receiver;
    }

    /** From the launcher, the store page's scan sees the receiving phone's address: the sending screen. */
    private static Activity scanFromTheLauncher() throws Exception {
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        WebActionDispatcher.handleJsAction(shelf, null, new JSONObject("{\"Enable\":\"barcode\"}")); // the store page's scan
        CaptureActivity capture = (CaptureActivity) Launcher.run(shelf, 3000, CaptureActivity.class);
        return Launcher.run(CaptureActivityTest.scan(capture, "http://127.0.0.1:10123"), 3000, null);
    }
}
