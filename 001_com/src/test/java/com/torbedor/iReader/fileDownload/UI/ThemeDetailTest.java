/*
 * Drives the Themes screen, reached from the Me tab's settings, through a theme's detail page,
 * with the MeTab and server rules around each test. One test closes the detail with Back and
 * checks that only the cover fragment goes while the activity and its list stay. The other puts
 * the detail's gallery on card 1 and checks that this card sits centred.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.torbedor.iReader.ui.view.themeDetail.GallerySnapHelper;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A theme's detail page, laid over the Themes screen's own list, closes alone and leaves the list open. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDetailTest {

    @Rule
    public MeTab me = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void closingTheDetailKeepsTheThemes() throws Exception {
        // Both tests reach the same screen the same way. The settings entry for my theme yields
        // the skins activity, and a tap on R.id.iv_theme puts the detail on top of its cover
        // fragment manager.
        ActivitySkin skins = (ActivitySkin) MeTab.tap(MeTab.settings(), R.string.setting_key_my_theme);
        Launcher.run(skins, 500, null);
        Shelf.tap(skins.findViewById(R.id.iv_theme));
        assertTrue(skins.getCoverFragmentManager().getTopFragment() instanceof ThemeDetailFragment);

        skins.onBackPressed();
        Launcher.run(skins, 500, null);
        // Back must pop the cover fragment rather than finish the activity; a fragment count of 0
        // with the list shown proves the detail alone closed.
        assertFalse(skins.isFinishing());
        assertEquals(0, skins.getCoverFragmentManager().getFragmentCount());
        assertTrue(skins.findViewById(R.id.recycler_list).isShown());
    }

    @Test
    public void theGalleryOpensOnItsChosenCardInTheMiddle() throws Exception {
        ActivitySkin skins = (ActivitySkin) MeTab.tap(MeTab.settings(), R.string.setting_key_my_theme);
        Launcher.run(skins, 500, null);
        Shelf.tap(skins.findViewById(R.id.iv_theme));
        Launcher.run(skins, 500, null);
        ThemeDetailFragment detail = (ThemeDetailFragment) skins.getCoverFragmentManager().getTopFragment();
        RecyclerView gallery = (RecyclerView) detail.getView().findViewById(R.id.recyclerView);
        // The detail's own snap helper is read by reflection from its private field snapHelper, so
        // the gallery is positioned through the object the fragment uses.
        GallerySnapHelper snapHelper = ReflectionHelpers.getField(detail, "snapHelper");

        snapHelper.setCurrentPosition(1);
        snapHelper.attachTo(gallery);
        Launcher.run(skins, 500, null);
        View card = gallery.getLayoutManager().findViewByPosition(1);
        // Card 1's centre must lie within 1 px of the gallery's centre. In a gallery 1080 px wide,
        // a card spanning 390 to 690 gives (390 + 690) / 2 = 540 = 1080 / 2.
        assertEquals(gallery.getWidth() / 2f, (card.getLeft() + card.getRight()) / 2f, 1f);
    }
}
