/*
 * Calls LoginManager directly with recording views, whose callbacks each append a label to one
 * list, so the order of loading, hide and error can be checked as a single string. No
 * StandInServer rule is used here, so the password login gets no usable answer. The test polls the
 * main looper until the error callback arrives. The Before step logs out, so every test starts
 * with no session.
 */
package com.torbedor.iReader.account.Login.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A password login with no server ends in the login error, with no session; an empty password sends nothing.
 * A WeChat login, with no WeChat on the phone, starts nothing and signs nobody in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @org.junit.Before
    public void signedOut() {
        Account.getInstance().logoutWithCleanup(true);
    }

    @Test
    public void passwordLoginWithoutServerShowsTheError() throws Exception {
        final List<String> seen = new ArrayList<>();
        LoginManager manager = new LoginManager(RuntimeEnvironment.getApplication());
        manager.setLoadingView(new LoginManager.LoadingView() {
            public void showLoading(String content) { seen.add("loading"); }
            public void hideLoading() { seen.add("hide"); }
        });
        manager.setLoginView(new LoginManager.LoginView() {
            public void onLoginComplete(boolean finish) { seen.add("complete " + finish); }
            public void showError(int errorCode, String errorMessage, String phoneNumber) { seen.add("error " + errorCode); }
            public void onSkipVerify(boolean isSuccess) { seen.add("skip " + isSuccess); }
        });

        // An empty password is turned away before anything is shown or sent, so no callback fires.
        manager.loginByType(LoginType.TorbedorId, "reader1", "", null);
        assertTrue(seen.isEmpty());
        Thread.sleep(250); // past the quick-click guard
        manager.loginByType(LoginType.TorbedorId, "reader1", "secret", null);
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper so posted callbacks
        // run.
        for (int i = 0; i < 250 && !seen.contains("error -1"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Order is exact: loading, then hide, then the error with code -1, and no completion call.
        assertEquals("[loading, hide, error -1]", seen.toString());
        assertFalse(Account.getInstance().isLoggedIn());
    }

    @Test
    public void weixinLoginWithoutWeixinSignsNobodyIn() throws Exception {
        final List<String> seen = new ArrayList<>();
        LoginManager manager = new LoginManager(RuntimeEnvironment.getApplication());
        manager.setLoadingView(new LoginManager.LoadingView() {
            public void showLoading(String content) { seen.add("loading"); }
            public void hideLoading() { seen.add("hide"); }
        });
        Thread.sleep(250); // past the quick-click guard
        // Asking for weixin with no such app present must not even show loading.
        manager.loginThirdParty("weixin");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.isEmpty());
        // No saved authorisation for weixin may be left behind.
        assertFalse(ThirdAuthManager.isAuthValid(RuntimeEnvironment.getApplication(), "weixin"));
        assertFalse(Account.getInstance().isLoggedIn());
    }
}
