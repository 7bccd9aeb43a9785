package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A book opened from the shelf: the reader asks the server for the book's VIP terms (book init) and writes them on its VIP toast over the page. */
@RunWith(RobolectricTestRunner.class)
public class ReadFeePresenterTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void readerShowsTheVipToastFromTheServer() throws Exception {
        server.answer("/zybk/api/book/init", "{\"code\":0,\"msg\":\"\",\"body\":{},\"vipTips\":{\"type\":\"vip\",\"desc\":\"会员免费读\"}}");
        SPHelperTemp.getInstance().setBoolean("guideNew12", true);   // the reader's guide seen before: the toast waits for no guide
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vip.txt");
        Shelf.put(txt, "第一章 春天来了。燕子飞回了北方。".getBytes(StandardCharsets.UTF_8), null);
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");

        // A 50 ms press on the cover opens the book, and the reader must start within 5 s.
        Shelf.press(Shelf.cover(Shelf.fragment(shelf), txt.getPath()), 50);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) Launcher.run(shelf, 5000, Activity_BookBrowser_TXT.class);
        ReadBookFromShelfTest.opened(reader);
        StandInServer.Request init = server.awaitRequest("/zybk/api/book/init", 5000);
        assertNotNull(init);
        assertEquals("1", init.param("resType"));
        VIPBookToastView toast = null;
        // Each round runs the shelf's looper for 100 ms, sleeps 50 ms for the server thread and
        // searches the window again, since the toast may be added late and filled later still.
        for (int i = 0; i < 100 && (toast == null || ((TextView) toast.getChildAt(1)).getText().length() == 0); i++) {
            Shelf.idle(100);
            Thread.sleep(50);
            toast = find(reader.getWindow().getDecorView());
        }
        assertEquals("会员免费读", ((TextView) toast.getChildAt(1)).getText().toString());
    }

    /**
     * Depth-first search returning the first VIPBookToastView, whether shown or not.
     */
    private static VIPBookToastView find(View view) {
        if (view instanceof VIPBookToastView) return (VIPBookToastView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VIPBookToastView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
