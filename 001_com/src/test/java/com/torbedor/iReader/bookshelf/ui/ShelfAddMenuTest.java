package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J10: the shelf's "+" menu offers Wi-Fi transfer, which opens the Wi-Fi transfer screen. */
@RunWith(RobolectricTestRunner.class)
public class ShelfAddMenuTest {

    static BookShelfFragment shelf(ActivityBookShelf activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MainTabFragment tabs = (MainTabFragment) activity.getCoverFragmentManager().getTopFragment();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) return (BookShelfFragment) f;
        }
        return null;
    }

    @Test
    public void wifiItemOpensWifiTransfer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        BookShelfFragment shelf = shelf(activity);
        assertNotNull(shelf);
        shelf.onMenuOpened();
        Dialog menu = ShadowDialog.getLatestDialog();
        View wifi = menu.findViewById(R.id.bookshelf_menu_wifi);
        assertEquals(View.VISIBLE, wifi.getVisibility());
        Util.resetLastClickTime(); // the quick-click guard is static; an earlier click must not swallow this one
        wifi.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiSendActivity.class.getName(), next.getComponent().getClassName());
    }
}
