/*
 * Robolectric tests for "my books" on the Me tab. The test server answers the cloud book list
 * (zip-compressed) or the audio album list. Each test opens the Me tab, signs in, clicks "my
 * books", then polls until the CloudFragment on top shows a list whose adapter is of the expected
 * class. findList is also used by CloudShelfByFingerTest.
 */
package com.torbedor.iReader.cloud3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cloud.dalvetec.AlbumDbManager;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipExtractor;
import com.vellelor.xincao.likan.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "my books" on the Me tab lists the signed-in reader's cloud books as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class CloudFragmentTest {

    /**
     * Opens the Me tab and signs the reader in for these tests.
     */
    @Rule
    public MeTab meTab = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void myBooksListsTheCloudBooks() throws Exception {
        // Two books; Cloud Two has the later ctime, so the fragment lists it first.
        String list = "{\"status\":\"0\",\"res\":{\"bookList\":["
                + "{\"bookid\":1001,\"name\":\"Cloud One\",\"author\":\"A\",\"ctime\":\"2024-05-01 10:00:00\",\"type\":2},"
                + "{\"bookid\":1002,\"name\":\"Cloud Two\",\"author\":\"B\",\"ctime\":\"2024-06-01 10:00:00\",\"type\":2}]}}";
        // The list endpoint's body is zip-compressed with ZipExtractor and sent as octet-stream,
        // so the app must decompress it.
        server.answer("/api/cloudbooklist_all", 200, ZipExtractor.compress(list.getBytes(StandardCharsets.UTF_8)),
                "application/octet-stream");
        ActivityBookShelf shelf = MeTab.open();
        MeTab.signIn("reader94");
        // Clears the time of the last click before this click is made.
        Util.resetLastClickTime();
        shelf.findViewById(R.id.me_list_item_mybooks).performClick();

        CloudFragment cloud = null;
        ListView books = null;
        // Polls up to 100 times, idling the looper 100 ms and sleeping 20 ms for the network
        // thread, until the fragment is on top and its list has two rows.
        for (int i = 0; i < 100 && (books == null || books.getAdapter().getCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            if (shelf.getCoverFragmentManager().getTopFragment() instanceof CloudFragment) {
                cloud = (CloudFragment) shelf.getCoverFragmentManager().getTopFragment();
                books = findList(cloud.getView(), CloudShelfAdapter.class);
            }
        }
        assertNotNull(cloud);
        // The list request names the signed-in user.
        assertEquals("reader94", server.requests("/api/cloudbooklist_all").get(0).param("usr"));
        assertEquals(2, books.getAdapter().getCount());
        assertEquals("Cloud Two", ((CloudBook) books.getAdapter().getItem(0)).getBookName());   // newest first
    }

    /** The 听书 tab lists the reader's audio albums, kept in the album table, by the names that the server sends. */
    @Test
    public void myBooksListsTheAudioAlbumsByTheirNames() throws Exception {
        server.answer("/api/cloud_album_list_all", "{\"body\":[{\"id\":\"2001\",\"type\":26,\"name\":\"Night Tales\","
                + "\"author\":\"C\",\"player\":\"D\",\"downloadTime\":\"2024-05-01 10:00:00\",\"flagDel\":0,\"flagAsset\":0}]}");
        AlbumDbManager.getInstance().close();   // the album table is made for the user who opens it first in a process
        ActivityBookShelf shelf = MeTab.open();
        MeTab.signIn("reader94");
        Util.resetLastClickTime();
        shelf.findViewById(R.id.me_list_item_mybooks).performClick();

        ListView albums = null;
        // Same polling, here until the album list has a row.
        for (int i = 0; i < 100 && (albums == null || albums.getAdapter().getCount() < 1); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            if (shelf.getCoverFragmentManager().getTopFragment() instanceof CloudFragment) {
                albums = findList(shelf.getCoverFragmentManager().getTopFragment().getView(), EvtaRenAdapter.class);
            }
        }
        assertNotNull(albums);
        assertEquals(1, albums.getAdapter().getCount());
        assertEquals("Night Tales", ((EvtaRen) albums.getAdapter().getItem(0)).getBookName());
    }

    /** The list of the tab whose adapter is of this class. */
    static ListView findList(View view, Class<?> adapter) {
        // Depth-first: returns the first ListView whose adapter is an instance of the given class,
        // so the test picks one tab's list out of the pager; null if none is found.
        if (view instanceof ListView && adapter.isInstance(((ListView) view).getAdapter())) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) return found;
            }
        }
        return null;
    }
}
