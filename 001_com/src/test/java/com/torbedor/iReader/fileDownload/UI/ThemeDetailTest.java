/*
 * Reaches the themes screen by tapping the my-theme entry in the MeTab rule's settings and opens a
 * theme detail by tapping the theme image. It then checks that back removes only the detail: the
 * activity keeps running, the cover fragment manager holds no fragments and the list is shown.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A theme's detail page, laid over the Themes screen's own list, closes alone and leaves the list open. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDetailTest {

    @Rule
    public MeTab me = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void closingTheDetailKeepsTheThemes() throws Exception {
        ActivitySkin skins = (ActivitySkin) MeTab.tap(MeTab.settings(), R.string.setting_key_my_theme);
        // Lets the screen run 500 ms before the tap, so the theme image is in place.
        Launcher.run(skins, 500, null);
        Shelf.tap(skins.findViewById(R.id.iv_theme));
        assertTrue(skins.getCoverFragmentManager().getTopFragment() instanceof ThemeDetailFragment);

        skins.onBackPressed();
        // The same 500 ms after back lets the detail's removal finish before the checks.
        Launcher.run(skins, 500, null);
        assertFalse(skins.isFinishing());
        // A count of zero, not just a different top fragment, shows the detail was removed rather
        // than covered.
        assertEquals(0, skins.getCoverFragmentManager().getFragmentCount());
        assertTrue(skins.findViewById(R.id.recycler_list).isShown());
    }
}
