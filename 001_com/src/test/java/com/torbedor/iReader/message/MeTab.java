/*
 * A JUnit rule plus static helpers that take the app to its Me tab and settings screen, and sign a
 * user in without a server. after() runs when each test ends, setting MainTabConfig.currentTab to
 * TAB_NONE and logging out with cleanup. open, settings and tap chain together, each taking the
 * screen the previous one returned.
 */
package com.torbedor.iReader.message;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;

/**
 * The way in of the settings and message tests: the app started from its launcher, the Me tab tapped,
 * its rows and the settings' rows tapped. As a rule it puts back what these leave for the next test:
 * the shelf tab as the one to show, and no one signed in.
 */
public final class MeTab extends ExternalResource {

    @Override
    protected void after() {
        MainTabConfig.currentTab = MainTabConfig.TAB_NONE;
        Account.getInstance().logoutWithCleanup(true);
    }

    /** Signs a user in as the server's login answer would: a user name and a session. */
    public static void signIn(String userName) throws Exception {
        Account account = Account.getInstance();
        // The private sessionId and rsaPublicKey fields are written by reflection after the
        // switch, e.g. a session of sid-u1 for u1.
        account.switchUser(userName, "0");
        set(account, "sessionId", "sid-" + userName);
        set(account, "rsaPublicKey", Account.PUBLIC_KEY);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so a field declared in a
        // superclass is not found and NoSuchFieldException is thrown.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Starts the app from its launcher (a new user's agreement accepted) and taps the Me tab. */
    public static ActivityBookShelf open() throws Exception {
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        tabs.getMeTabView().performClick();
        Launcher.run(shelf, 300, null);
        return shelf;
    }

    /** The Me tab's settings row: the settings screen. */
    public static Activity settings() throws Exception {
        Activity shelf = open();
        Util.resetLastClickTime();
        shelf.findViewById(R.id.me_list_item_setting).performClick();
        return Launcher.run(shelf, 3000, com.torbedor.iReader.setting.ui.ActivityMySetting.class);
    }

    /** Taps the settings screen's row of this preference key; returns the screen that comes up. */
    public static Activity tap(Activity screen, int key) throws Exception {
        // The preference page is the fragment in the activity_setting container, and each adapter
        // item is compared by identity with the Preference for the key.
        PreferenceFragment page = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.activity_setting);
        Preference preference = page.findPreference(screen.getString(key));
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                Util.resetLastClickTime();
                // The click passes a freshly bound row view, its position and its id, as a tap on
                // the list would.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                return Launcher.run(screen, 1000, null);
            }
        }
        // Reached when none of the list's rows is that preference.
        throw new AssertionError("no row " + screen.getString(key));
    }
}
