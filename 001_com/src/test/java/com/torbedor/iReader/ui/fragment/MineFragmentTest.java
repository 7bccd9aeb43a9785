package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J87: on the Me tab, "my books" asks a signed-out user to log in first, and the night item switches night mode. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    @After
    public void backToTheShelfTab() {
        MainTabConfig.currentTab = MainTabConfig.TAB_NONE;   // the tab chosen last is kept for the next main screen
    }

    /** Opens the shelf's main screen and taps the Me tab in its tab bar; returns the Me page shown. */
    public static MineFragment openMeTab(ActivityBookShelf shelf) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        tabs.getMeTabView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof MineFragment && f.isVisible()) return (MineFragment) f;
        }
        return null;
    }

    @Test
    public void myBooksNeedsLoginAndNightItemToggles() throws Exception {
        Account.getInstance().logoutWithCleanup(true);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        MineFragment mine = openMeTab(shelf);
        assertNotNull(mine);

        Util.resetLastClickTime(); // the quick-tap guard is static; an earlier test's click must not swallow this one
        mine.getView().findViewById(R.id.me_list_item_mybooks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult login = shadowOf(shelf).getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        Thread.sleep(250); // past the quick-tap guard
        View nightItem = mine.getView().findViewById(R.id.me_list_item__nightmode);
        nightItem.draw(new Canvas(Bitmap.createBitmap(Math.max(1, nightItem.getWidth()), Math.max(1, nightItem.getHeight()),
                Bitmap.Config.ARGB_8888))); // drawn on screen before the tap, as the switch's paint is made when drawn
        nightItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }
}
