package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityOnline;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** An ireader:// link opens the book's detail page, the web page it carries, or the book. */
@RunWith(RobolectricTestRunner.class)
public class UriSchemeHandlerTest {

    /**
     * The rule answers the app's HTTP requests and records each one, so the query parameters sent
     * can be read back.
     */
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Built fresh for every test, since JUnit makes one instance of the class per test method.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void clear() {
        APP.setCurrActivity(null);
    }

    @Test
    public void showDetailOpensTheBookPageWithTraceParams() {
        APP.setCurrActivity(host);
        // Expected URL: the detail base, then bookid 123, then from=k1 sent as appkey=k1, then
        // traceid=t9. The true second argument comes out as a startShelef extra of true.
        UriSchemeHandler.dispatch(Uri.parse("ireader:///showdetail?bookid=123&traceid=t9&from=k1&closeback=true"), true);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityOnline.class.getName(), next.getComponent().getClassName());
        assertEquals(URL.URL_BOOK_ONLINE_DETAIL3 + "123&appkey=k1&traceid=t9", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("closeback", false));
        assertTrue(next.getBooleanExtra("startShelef", false));
    }

    @Test
    public void routesOnlyKnownPathsAndSchemes() {
        APP.setCurrActivity(host);
        // None of these three links may start anything: showdetail without a bookid, an unknown
        // path, and a link with no path. A single null from getNextStartedActivity covers all
        // three.
        UriSchemeHandler.dispatch(Uri.parse("ireader:///showdetail"), false); // no book id
        UriSchemeHandler.dispatch(Uri.parse("ireader:///unknown?url=x"), false);
        UriSchemeHandler.dispatch(Uri.parse("ireader://"), false);
        assertNull(shadowOf(host).getNextStartedActivity());

        // The url parameter is encoded so that its own ?a=1 survives. pageid is then joined with &
        // because the decoded URL already has a query.
        UriSchemeHandler.dispatch(Uri.parse("ireader:///openurl?url=" + Uri.encode("http://localhost:8080/p?a=1") + "&pageid=p2"), false);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals("http://localhost:8080/p?a=1&pageid=p2", next.getStringExtra("url"));
        // The default of true makes this fail if the extra is missing, so it proves that false was
        // passed.
        assertFalse(next.getBooleanExtra("startShelef", true));

        assertTrue(UriSchemeHandler.isDirectLink(Uri.parse("ireader:///openurl?url=x")));
        assertTrue(UriSchemeHandler.isDirectLink(Uri.parse("ireader:///showdetail?bookid=1")));
        // Only openurl and showdetail under the ireader scheme count as direct links. readbook,
        // another scheme and null all give false, and null does not throw.
        assertFalse(UriSchemeHandler.isDirectLink(Uri.parse("ireader:///readbook?bookid=1")));
        assertFalse(UriSchemeHandler.isDirectLink(Uri.parse("http://localhost/openurl")));
        assertFalse(UriSchemeHandler.isDirectLink(null));
    }

    /** A readbook link whose button info carries no command but the book's encoded string opens the book by that string. */
    @Test
    public void readBookWithOnlyAnEncodedStringOpensByIt() throws Exception {
        // A connected Wi-Fi network is set so that the readbook path's network request goes out.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // An empty cmd together with an encStr is the case under test.
        server.answer("/api/buttoninfo", "{\"code\":\"0\",\"body\":[{\"cmd\":\"\",\"encStr\":\"e8123\"}]}");
        APP.setCurrActivity(host);
        UriSchemeHandler.dispatch(Uri.parse("ireader:///readbook?bookid=8123&type=1"), false);
        // awaitRequest blocks for up to 5000 ms. The bid parameter carries the book id from the
        // link.
        assertEquals("8123", server.awaitRequest("/api/buttoninfo", 5000).param("bid"));
        // Up to 100 rounds of 50 ms of looper time plus a 20 ms real sleep. This lets both
        // main-thread callbacks and other-thread work run before the command request is counted.
        for (int i = 0; i < 100 && server.requests("/webintf/api/cmd").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(1, server.requests("/webintf/api/cmd").size());
        // Exactly one command request is sent, and its dk parameter is the encStr e8123.
        assertEquals("e8123", server.requests("/webintf/api/cmd").get(0).param("dk"));
    }
}
