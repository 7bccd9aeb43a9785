package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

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

/** J10: the title bar's "+" opens the add menu (Wi-Fi transfer, import from the phone, cloud books); its Wi-Fi row opens the Wi-Fi transfer screen. */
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

    /** The shelf title bar's item (its action view, tagged with the item's id), tapped as a person does. */
    static void tapTitleBarItem(BookShelfFragment shelf, int itemId) {
        View item = shelf.getView().findViewWithTag(Integer.valueOf(itemId));
        assertNotNull(item);
        Util.resetLastClickTime(); // the quick-click guard is static; an earlier click must not swallow this one
        item.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(Dialog menu, int id) {
        TextView row = (TextView) menu.findViewById(id);
        assertTrue(row.isShown());
        return row.getText().toString();
    }

    @Test
    public void plusOpensTheAddMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        BookShelfFragment shelf = shelf(activity);
        tapTitleBarItem(shelf, R.id.actionbar_bookshelf_plus);

        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Wi-Fi transfer", text(menu, R.id.bookshelf_menu_wifi));
        assertEquals("Add local books", text(menu, R.id.bookshelf_menu_local));
        assertEquals("Cloud bookshelf", text(menu, R.id.bookshelf_menu_cloud));

        Util.resetLastClickTime();
        menu.findViewById(R.id.bookshelf_menu_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiSendActivity.class.getName(), next.getComponent().getClassName());
    }
}
