/*
 * Drives the app from launch to the shelf and into a store web page served by a StandInServer,
 * then sends JavaScript bridge commands as the page's script would. A priced download command
 * first asks for the order URL while a progress dialog shows. A good answer opens ActivityFee with
 * the page text and the book path, and an order command there either downloads the book or stops
 * at a pay channel the device cannot serve. The book field holds the target path so the After hook
 * can drop its task whatever the outcome.
 */
package com.torbedor.iReader.core.fee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigatorTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * A paid store book. The store page's download of a book with a price asks the server for its
 * order page, which opens with the server's answer; the page's order (settled by balance, FeeType
 * 2) downloads the book, kept on the shelf. A failed order answer leaves no dialog and no task.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidBookOrderTest {

    /**
     * The order page body; the fee activity must receive exactly these characters as its feeInfo
     * extra.
     */
    private static final String ORDER_PAGE = "<html><body>山海经 5 阅饼 <a>购买</a></body></html>";

    /**
     * Declared as a JUnit rule, so its set-up and tear-down wrap every test.
     */
    @Rule
    public StandInServer server = new StandInServer();
    /**
     * Set by download to the book's shelf path; it serves as the download task key and the fee
     * key, and forgetTask reads it.
     */
    private String book;

    @After
    public void forgetTask() {
        // Runs after every test, even a failed one, so a task left for this path cannot affect the
        // next test.
        DownloadManager.getInstance().removeTask(book);
    }

    @Test
    public void orderPageOrdersTheBook() throws Exception {
        server.answer("/order/3401", 200, ORDER_PAGE.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        server.answer("/book/3401.txt", 200, "第一章 山海\n正文。".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        // Sends the priced download command; nothing is downloaded yet, because the book first
        // needs its order page.
        Activity store = download(3401, "山海经.txt");
        // Waits up to five seconds for the fee activity that the order page's answer opens.
        Activity fee = Launcher.run(store, 5000, ActivityFee.class);
        assertTrue(fee instanceof ActivityFee);
        // the order page was asked once, and opens with its answer over the store page
        assertEquals(1, server.requests("/order/3401").size());
        assertEquals(ORDER_PAGE, fee.getIntent().getStringExtra("feeInfo"));
        assertEquals(book, fee.getIntent().getStringExtra("feeKey"));
        // The fee page's web view loaded the order address itself; the prefix check allows
        // anything after it.
        assertTrue(shadowOf(page(fee)).getLastLoadedUrl().startsWith(server.base() + "/order/3401"));
        // No book request has gone out yet, which shows the order comes before the download.
        assertTrue(server.requests("/book/3401.txt").isEmpty());

        // FeeType 2 settles from balance, so this order should lead straight to a request for the
        // DownloadUrl.
        bridge(fee).do_command("{\"Action\":\"order\",\"Data\":{\"DownloadInfo\":{\"Type\":1,\"DownloadUrl\":\"" + server.base()
                + "/book/3401.txt\",\"Ebk3DownloadUrl\":\"\",\"FileName\":\"山海经.txt\",\"FileId\":3401,\"FeeUnit\":0},"
                + "\"Charging\":{\"FeeType\":\"2\"}}}");
        // Waits until the server has seen the book request, then polls for the file and the shelf
        // record.
        assertNotNull(server.awaitRequest("/book/3401.txt", 5000));
        BookItem item = null;
        // Each round advances the main looper 50 ms and sleeps 20 ms, for at most 200 rounds; the
        // loop ends only when both the file and the BookItem for id 3401 exist.
        for (int i = 0; i < 200 && (item == null || !FILE.isExist(book)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            item = DBAdapter.getInstance().queryBookID(3401);
        }
        assertTrue(FILE.isExist(book));
        assertNotNull(item);
        // The shelf record points at the same path the test got from PATH.getBookPath.
        assertEquals(book, item.mFile);
    }

    /**
     * An order sent to a pay channel (FeeType 1; no WeChat on the phone) ends unpaid: the book is not asked for.
     * Back on the order page drops the order, so the page's download of the same book asks its order page again.
     */
    @Test
    public void payChannelOrderEndsUnpaid() throws Exception {
        // Only the order page gets an answer; the test later checks that the book itself is never
        // asked for.
        server.answer("/order/3403", 200, ORDER_PAGE.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        Activity store = download(3403, "水经注.txt");
        Activity fee = Launcher.run(store, 5000, ActivityFee.class);
        bridge(fee).do_command("{\"Action\":\"order\",\"Data\":{\"DownloadInfo\":{\"Type\":1,\"DownloadUrl\":\"" + server.base()
                + "/book/3403.txt\",\"Ebk3DownloadUrl\":\"\",\"FileName\":\"水经注.txt\",\"FileId\":3403,\"FeeUnit\":0},"
                + "\"Charging\":{\"FeeType\":\"1\"},\"ChargingType\":\"weixin\",\"SmsInfo\":{\"payappid\":\"wx1\",\"appkey\":\"k\","
                + "\"noncestr\":\"n\",\"packageStr\":\"p\",\"partnerid\":\"pa\",\"prepayid\":\"pr\",\"timestamp\":\"1\",\"sign\":\"s\"}}}");
        // Lets the fee activity run for a second so the order's outcome, a toast, has time to
        // appear.
        Launcher.run(fee, 1000, null);
        // The toast's view is a layout whose first child holds the text, so the message is read
        // from that child.
        TextView tip = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(APP.getString(R.string.can_not_support_wx_pay2), tip.getText().toString());
        assertTrue(server.requests("/book/3403.txt").isEmpty());
        // No download task is running for the book path after the unpaid order.
        assertFalse(DownloadManager.getInstance().isRunning(book));

        // Robolectric does not deliver the result of a finished activity by itself, so the test
        // passes the fee activity's result code to the store and then resumes the store.
        fee.onBackPressed();
        shadowOf(store).receiveResult(shadowOf(store).getNextStartedActivityForResult().intent, shadowOf(fee).getResultCode(), null);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(store);
        // The same download command again; the order count of 2 shows the app fetched the order
        // page anew.
        command(store, 3403, "水经注.txt");
        assertTrue(Launcher.run(store, 5000, ActivityFee.class) instanceof ActivityFee);
        assertEquals(2, server.requests("/order/3403").size());
    }

    /** The order page's answer fails (404): the opening dialog goes, the toast tells it, the book's task is dropped. */
    @Test
    public void failedOrderAnswerDropsTheTask() throws Exception {
        // No answer is registered for this order path, so its request fails.
        Activity store = download(3402, "海国图志.txt");
        assertNotNull(server.awaitRequest("/order/3402", 5000));
        // At most 40 rounds; the loop continues while either the task or the progress dialog is
        // still present.
        for (int i = 0; i < 40 && (DownloadManager.getInstance().hasTask(book) || ((ActivityBase) store).isDialogProgressShown()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A final idle runs whatever is still queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DownloadManager.getInstance().hasTask(book));
        assertFalse(((ActivityBase) store).isDialogProgressShown());
        TextView tip = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(APP.getString(R.string.chapter_accept_fail), tip.getText().toString());
        // Half a second passes with no fee activity, so the failed answer opened nothing.
        assertFalse(Launcher.run(store, 500, ActivityFee.class) instanceof ActivityFee);
    }

    /**
     * From the start to the shelf, then the store page at the stand-in server, whose download command
     * sends a whole book (Type 1) with a price and its order page's address.
     */
    private Activity download(int id, String name) throws Exception {
        // Mounted external storage plus stats for the root path, 50000 of 100000 blocks free and
        // available, give the app storage to report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        book = PATH.getBookPath(name);
        // Removes any copy left by an earlier run, so the existence checks reflect only this test.
        FILE.delete(book);
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        OnlineNavigator.startWebPage(shelf, server.base() + "/store/book/" + id, true);
        return command(Launcher.run(shelf, 5000, ActivityWeb.class), id, name);
    }

    /** The store page's download command for a whole book (Type 1) with a price and its order page's address. */
    private Activity command(Activity store, int id, String name) {
        // The command carries Price 5 and an OrderUrl; as the tests show, a priced book asks for
        // OrderUrl first, and DownloadUrl is requested only after an order.
        bridge(store).do_command("{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"Type\":1,\"FileName\":\"" + name
                + "\",\"FileId\":" + id + ",\"DownloadUrl\":\"" + server.base() + "/book/" + id + ".txt\"},"
                + "\"Charging\":{\"Price\":\"5\",\"OrderUrl\":\"" + server.base() + "/order/" + id + "\"}}}");
        // The progress dialog must be up right after the command while the order request is
        // pending.
        assertTrue(((ActivityBase) store).isDialogProgressShown());
        return store;
    }

    private static CustomWebView page(Activity activity) {
        // Finds the web view by searching the activity's decor view with the helper from
        // OnlineNavigatorTest.
        return (CustomWebView) OnlineNavigatorTest.find(activity.getWindow().getDecorView());
    }

    private static JavascriptAction bridge(Activity activity) {
        // Fetches the object registered on the web view under CustomWebView.JS_INTERFACE_NAME;
        // calling do_command on it takes the place of page script.
        return (JavascriptAction) shadowOf(page(activity)).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
    }
}
