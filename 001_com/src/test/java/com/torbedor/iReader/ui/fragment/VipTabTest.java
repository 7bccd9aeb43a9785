/*
 * Has StandInServer answer /api/proterties with a VIP address on its own base, then opens the
 * shelf and waits until MainTabConfig.vipUrl holds that address. It then clicks the VIP tab and
 * reads the URL last loaded by the shown CustomWebView. MainTabConfig's fields are static, so the
 * test clears them before it starts and the After method clears them again, leaving no VIP address
 * for later tests.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.CustomWebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VIP tab opens the VIP page at the address that the server gives. */
@RunWith(RobolectricTestRunner.class)
public class VipTabTest {

    @Rule
    public StandInServer server = new StandInServer();

    @After
    public void forgetVipUrl() {
        MainTabConfig.vipUrl = null;
        MainTabConfig.currentTab = MainTabConfig.TAB_NONE;
    }

    @Test
    public void vipTabLoadsTheServersVipPage() throws Exception {
        MainTabConfig.vipUrl = null;
        MainTabConfig.currentTab = MainTabConfig.TAB_NONE;
        String vip = server.base() + "/vip/index?from=app";
        server.answer("/api/proterties", "{\"code\":0,\"body\":{\"vipUrl\":\"" + vip + "\"}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle(500);
        assertNotNull(server.awaitRequest("/api/proterties", 5000));
        // Up to 100 rounds of 50 ms until the address from the reply is stored.
        for (int i = 0; i < 100 && !vip.equals(MainTabConfig.vipUrl); i++) {
            idle(50);
        }

        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        // The tab bar is taken as the second child of MainTabFragment's root view.
        ViewGroup tabBar = (ViewGroup) ((ViewGroup) tabs.getView()).getChildAt(1);
        int vipIndex = 0;
        while (MainTabConfig.getShelfTabs().get(vipIndex).type != MainTabConfig.TAB_VIP) vipIndex++;
        tabBar.getChildAt(vipIndex).performClick();
        idle(500);

        CustomWebView page = find(tabs.getView());
        assertNotNull(page);
        String loaded = shadowOf(page).getLastLoadedUrl();
        assertNotNull(loaded);
        // The address already has a query, so style=1 is joined with &; anything after that prefix
        // is not checked.
        assertEquals(true, loaded.startsWith(vip + "&style=1"));
    }

    /**
     * Depth-first search for the first shown CustomWebView; a hidden one is never returned.
     */
    private static CustomWebView find(View view) {
        if (view instanceof CustomWebView && view.isShown()) return (CustomWebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CustomWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }
}
