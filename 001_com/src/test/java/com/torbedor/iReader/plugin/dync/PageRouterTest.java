package com.torbedor.iReader.plugin.dync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** page://main/ names open their screen, other pages a container screen, http pages the web layer or an outside app. */
@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {

    /**
     * setup takes the activity through create, start and resume, and each test instance gets its
     * own, so its queue of started intents begins empty.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Pops the oldest intent the host has started, or null when none is left; the null checks rely
     * on every earlier start having been taken off the queue.
     */
    private Intent next() {
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void pageUrlsOpenTheirScreens() {
        assertTrue(PageRouter.startPage(host, PageRouter.pageUrl("ClubPlayerActivity"), null));
        Intent player = next();
        assertEquals(ClubPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("page://main/ClubPlayerActivity", player.getStringExtra("url"));

        assertTrue(PageRouter.startPage(host, "page://main/Cloud Fragment", null));
        Intent container = next();
        assertEquals(ActivityContainer.class.getName(), container.getComponent().getClassName());
        assertEquals("page://main/CloudFragment", container.getStringExtra("url"));
    }

    @Test
    public void unknownPagesFailAndWebPagesGoToTheWebLayerOrOutside() {
        assertFalse(PageRouter.startPage(host, "page://main/NoSuchPage", null));
        assertFalse(PageRouter.startPage(host, "page://other/CloudFragment", null));
        // Neither of the failed starts above may have queued an intent.
        assertNull(next());
        assertNull(PageRouter.resolveUrlRoute("", null));

        String page = "http://localhost:8080/zybk/page";
        // With the web flag set and the last argument false, the http page is refused and nothing
        // starts.
        assertFalse(PageRouter.startPageWithWebFlag(true, host, page, null, false));
        assertNull(next());
        assertTrue(PageRouter.startPage(host, page, null));
        assertEquals(ActivityContainer.class.getName(), next().getComponent().getClassName());
        // An ordinary web page yields no plugin fragment, even though startPage still shows it in
        // the container.
        assertNull(PageRouter.createPluginFragment(page, null));

        // The query parameter turns the same page into an outside launch, and the whole URL, query
        // included, becomes the intent's data.
        assertTrue(PageRouter.startPage(host, page + "?Launch=Outside", null));
        Intent outside = next();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(page + "?Launch=Outside", outside.getDataString());
    }

    /** With no config plugin loaded (a fresh install), a plugin page is routed by the built-in router. */
    @Test
    public void pluginPagesOpenWithoutTheConfigPlugin() {
        assertTrue(PageRouter.startPage(host, PageRouter.pluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", null));
        assertEquals(ActivityContainer.class.getName(), next().getComponent().getClassName());
    }
}
