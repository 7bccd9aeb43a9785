/*
 * Binds AccountService directly through onBind, switches the shared Account to a user, and checks
 * that every provider query from a caller without the allowed signature returns null. It then logs
 * out and checks the data query again.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account service gives the user name only to a caller with the allowed signature, and no signature with no login. */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    @Test
    public void unknownCallerGetsNoAccount() throws Exception {
        IAccountProvider provider = (IAccountProvider) Robolectric.buildService(AccountService.class).create().get()
                .onBind(new Intent());
        Account.getInstance().switchUser("reader1", "2");
        assertNull(provider.getAccountName("any"));
        assertNull(provider.getAccountState("app1"));

        // Clears the login so the last query runs with nobody signed in.
        Account.getInstance().logoutWithCleanup(true);
        assertNull(provider.getAccountData("app1"));
    }
}
