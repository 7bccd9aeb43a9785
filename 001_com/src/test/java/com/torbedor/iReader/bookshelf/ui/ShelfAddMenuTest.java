/*
 * Grants storage permissions, builds the shelf, and taps the title bar's plus item, found by its
 * id tag. It checks that the latest dialog shows three rows with the expected English labels, then
 * taps the Wi-Fi row and checks that the next activity the shelf started is WifiSendActivity.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The title bar's "+" opens the add menu (Wi-Fi transfer, import from the phone, cloud books); its Wi-Fi row opens the Wi-Fi transfer screen. */
@RunWith(RobolectricTestRunner.class)
public class ShelfAddMenuTest {

    private static String text(Dialog menu, int id) {
        TextView row = (TextView) menu.findViewById(id);
        // A row that is hidden fails here even when its text is right.
        assertTrue(row.isShown());
        return row.getText().toString();
    }

    @Test
    public void plusOpensTheAddMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        Shelf.tapTitleBarItem(Shelf.fragment(activity), R.id.actionbar_bookshelf_plus);

        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Wi-Fi transfer", text(menu, R.id.bookshelf_menu_wifi));
        assertEquals("Add local books", text(menu, R.id.bookshelf_menu_local));
        assertEquals("Cloud bookshelf", text(menu, R.id.bookshelf_menu_cloud));

        Shelf.tap(menu.findViewById(R.id.bookshelf_menu_wifi));
        // The intent is read from the activity's started-activity queue, so this sees what the
        // row's click launched.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiSendActivity.class.getName(), next.getComponent().getClassName());
    }
}
