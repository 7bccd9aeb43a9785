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
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** On the Me tab of the shelf's tab bar, "my books" asks a signed-out user to log in first, and the night item switches night mode. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    @Rule
    public MeTab meTab = new MeTab();

    @Test
    public void myBooksNeedsLoginAndNightItemToggles() throws Exception {
        Account.getInstance().logoutWithCleanup(true);
        ActivityBookShelf shelf = MeTab.open();
        while (shadowOf(shelf).getNextStartedActivityForResult() != null) {
        }

        Util.resetLastClickTime(); // the quick-tap guard is static; an earlier test's click must not swallow this one
        shelf.findViewById(R.id.me_list_item_mybooks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult login = shadowOf(shelf).getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        Thread.sleep(250); // past the quick-tap guard
        View nightItem = shelf.findViewById(R.id.me_list_item__nightmode);
        nightItem.draw(new Canvas(Bitmap.createBitmap(Math.max(1, nightItem.getWidth()), Math.max(1, nightItem.getHeight()),
                Bitmap.Config.ARGB_8888))); // drawn on screen before the tap, as the switch's paint is made when drawn
        nightItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }

    /** The Me page's view made again (detached and attached) keeps the room for the status bar once, not once more. */
    @Test
    public void remadeViewKeepsTheStatusBarRoomOnce() throws Exception {
        ActivityBookShelf shelf = MeTab.open();
        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        MineFragment me = null;
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                me = (MineFragment) fragment;
            }
        }
        int top = me.getView().findViewById(R.id.scrollView).getPaddingTop();
        tabs.getChildFragmentManager().beginTransaction().detach(me).commitNow();
        tabs.getChildFragmentManager().beginTransaction().attach(me).commitNow();
        assertEquals(top, me.getView().findViewById(R.id.scrollView).getPaddingTop());
    }
}
