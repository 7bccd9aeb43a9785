package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityOnline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J4: an ireader:// link opens the book's detail page or the web page it carries. */
@RunWith(RobolectricTestRunner.class)
public class UriSchemeHandlerTest {

    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void clear() {
        APP.setCurrActivity(null);
    }

    @Test
    public void showDetailOpensTheBookPageWithTraceParams() {
        APP.setCurrActivity(host);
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
        UriSchemeHandler.dispatch(Uri.parse("ireader:///showdetail"), false); // no book id
        UriSchemeHandler.dispatch(Uri.parse("ireader:///unknown?url=x"), false);
        UriSchemeHandler.dispatch(Uri.parse("ireader://"), false);
        assertNull(shadowOf(host).getNextStartedActivity());

        UriSchemeHandler.dispatch(Uri.parse("ireader:///openurl?url=" + Uri.encode("http://localhost:8080/p?a=1") + "&pageid=p2"), false);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals("http://localhost:8080/p?a=1&pageid=p2", next.getStringExtra("url"));
        assertFalse(next.getBooleanExtra("startShelef", true));

        assertTrue(UriSchemeHandler.isDirectLink(Uri.parse("ireader:///openurl?url=x")));
        assertTrue(UriSchemeHandler.isDirectLink(Uri.parse("ireader:///showdetail?bookid=1")));
        assertFalse(UriSchemeHandler.isDirectLink(Uri.parse("ireader:///readbook?bookid=1")));
        assertFalse(UriSchemeHandler.isDirectLink(Uri.parse("http://localhost/openurl")));
        assertFalse(UriSchemeHandler.isDirectLink(null));
    }
}
