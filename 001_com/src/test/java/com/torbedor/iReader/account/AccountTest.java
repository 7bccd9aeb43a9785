package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J86: the device account is kept in the preferences, restored at start, told to listeners when it changes, and cleared on logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void accountIsStoredRestoredAndCleared() {
        final List<String> seen = new ArrayList<>();
        final List<String> result = new ArrayList<>();
        IAccountChangeCallback listener = new IAccountChangeCallback() {
            public boolean onBeforeAccountChange(String oldName, String newName) { return seen.add("before " + newName); }
            public boolean onAfterAccountChange(String oldName, String newName) { return seen.add("after " + newName); }
        };
        LoginResultCallback callback = new LoginResultCallback() {
            public void onResult(boolean loggedIn, boolean hasUser) { result.add(loggedIn + " " + hasUser); }
        };
        Account account = Account.getInstance();
        account.logoutWithCleanup(true);
        account.refreshLoginState(RuntimeEnvironment.getApplication(), callback);
        shadowOf(Looper.getMainLooper()).idle();   // the logout's own notices reach earlier listeners only
        assertFalse(account.isLoggedIn());   // no user stored: a device id, no name

        account.addAccountChangeListener(listener);
        account.switchUser("reader1", "2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[before reader1, after reader1]", seen.toString());

        account.refreshLoginState(RuntimeEnvironment.getApplication(), callback);
        assertTrue(result.get(1).endsWith(" true"));
        assertTrue(account.isLoggedIn());
        assertEquals("reader1", account.getUserName());
        assertEquals("2", account.getUserType());
        assertFalse(account.hasSession());

        account.logoutWithCleanup(true);
        account.refreshLoginState(RuntimeEnvironment.getApplication(), callback);
        assertFalse(account.hasAccount());
        assertTrue(result.get(2).endsWith(" false"));
        account.removeAccountChangeListener(listener);
    }
}
