/*
 * Drives the password change from the account-safety settings screen against a local
 * StandInServer, and checks that binding a phone from the launcher then shows on that screen's
 * row. Each test queues JSON answers for the API paths before the action that calls them. It then
 * acts through views and MeTab helpers, and reads back what the server recorded to check the
 * parameters sent. Main-looper idling mixed with short real sleeps lets each background request
 * and its callback finish. The quick-tap guard in Util is reset or waited out before each click.
 * Each test destroys its login screen at the end so its receiver does not outlive the test.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.setting.ui.ActivitySettingAccountSafety;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings' account safety changes the password by the old one: the server's user info leads to the change
 * form, a new password must be 8 to 16 long, and the server's answer ends the change.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPWDChangerTest {

    /**
     * Made anew for each test: its before() reuses or rebinds the shared server and clears earlier
     * answers and recorded requests, so each test must queue its own answers.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();

    @Test
    public void passwordIsChangedByTheOldOne() throws Exception {
        Account.getInstance().refreshLoginState(RuntimeEnvironment.getApplication(), null);   // the device's id, as at the start
        MeTab.signIn("reader81");
        // The phone in this answer is the one the login intent must carry below, so it is queued
        // before the safety screen is built.
        server.answer("/api/account_user_info", "{\"code\":0,\"msg\":\"\",\"body\":{\"nick\":\"R\",\"phone\":\"13800138000\"}}");
        ActivitySettingAccountSafety safety = Robolectric.buildActivity(ActivitySettingAccountSafety.class).setup().get();
        Activity login = MeTab.tap(safety, R.string.setting_key_login_change_pwd);
        assertTrue(login instanceof LoginActivity);
        assertEquals("13800138000", login.getIntent().getStringExtra(LoginActivity.EXTRA_LOGIN_PHONE_NUM));
        // The switch to the old-password form is found by its visible text through a depth-first
        // walk of the decor view; if nothing matches, find returns null and the click throws
        // NullPointerException.
        find(login.getWindow().getDecorView(), "通过原密码修改").performClick();
        ((DeleteEditText) login.findViewById(R.id.account_block_password_change_oldpwd)).setText("oldpass11");
        DeleteEditText newPassword = login.findViewById(R.id.account_block_password_change_newpwd);
        View submit = login.findViewById(R.id.account_block_password_change_submit);
        // Runs pending main-thread work so the form is laid out before the submit button's size is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submit.isShown() && submit.getWidth() > 0 && submit.getHeight() > 0);
        // Seven characters, one under the 8-to-16 range, so this submit must end in the
        // format-error toast and send nothing.
        newPassword.setText("1234567");
        // Without this, a click soon after the previous one is swallowed as a repeat tap.
        Util.resetLastClickTime();
        submit.performClick();
        // The toast's custom view is taken as a LinearLayout whose first child holds the message.
        TextView tip = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(APP.getString(R.string.login_pwd_format_error), tip.getText().toString());

        // Queued only now, so the short password above had no prepared answer to reach.
        server.answer("/api/account_pwd_change_pwd", "{\"code\":0,\"msg\":\"ok\",\"body\":{\"name\":\"reader81\",\"reg_type\":\"1\"}}");
        // Nine characters, inside the 8-to-16 range.
        newPassword.setText("newpass22");
        Thread.sleep(250); // past the quick-tap guard
        submit.performClick();
        // Polls every 20 ms for up to 5 s; a null result fails on the next line with
        // NullPointerException.
        StandInServer.Request sent = server.awaitRequest("/api/account_pwd_change_pwd", 5000);
        assertEquals("reader81", sent.param("user_name"));
        assertEquals(1, server.requests("/api/account_pwd_change_pwd").size());   // the short one went nowhere
        // Up to 100 rounds, each of 100 ms of looper time plus a 20 ms real sleep, for the
        // server's answer to reach the main thread and finish the screen.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(login.isFinishing());
        // The screen must finish with RESULT_OK, not merely close.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(login);   // as the system does once it has finished: its login receiver goes
    }

    /** From the launcher, Account and security > Bind phone with the right code; back on the screen, the row shows the phone. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void boundPhoneShowsOnTheRow() throws Exception {
        MeTab.signIn("reader70");
        Activity safety = MeTab.tap(MeTab.settings(), R.string.setting_key_my_account_safety);
        // The bind row opens the login screen in its phone-code form, whose fields are filled
        // below.
        Activity login = MeTab.tap(safety, R.string.setting_key_setting_bind_phone);
        // Queued before the tap so the code request finds a success answer.
        server.answer("/api/account_pcode_get", "{\"code\":0,\"msg\":\"\",\"body\":{\"interval\":60,\"remains\":60}}");
        ((DeleteEditText) login.findViewById(R.id.account_block_phonenum_login_name)).getEditText().setText("13800138000");
        Util.resetLastClickTime();
        ReadBookFromShelfTest.touch(login, login.findViewById(R.id.account_block_phonenum_login_getPcd));
        assertNotNull(server.awaitRequest("/api/account_pcode_get", 5000));
        // Both answers are queued before submit: the login answer carries the phone, and the
        // user-info answer holds the phone the row must show.
        server.answer("/api/account_phonenum_login", "{\"code\":0,\"msg\":\"ok\",\"body\":{\"name\":\"reader70\",\"reg_type\":\"1\",\"phone\":\"13800138000\"}}");
        server.answer("/api/account_user_info", "{\"code\":0,\"msg\":\"\",\"body\":{\"nick\":\"R\",\"phone\":\"13800138000\"}}");
        ((EditText) login.findViewById(R.id.account_block_phonenum_login_password)).setText("246810");
        Thread.sleep(250); // past the quick-tap guard
        ReadBookFromShelfTest.touch(login, login.findViewById(R.id.account_block_phonenum_login_submit));
        assertEquals("13800138000", server.awaitRequest("/api/account_phonenum_login", 5000).param("phone"));
        // Runs the login screen 100 at a time, up to 100 times, until it finishes.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) Launcher.run(login, 100, null);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login result is handed back to the safety screen by hand and the screen resumed, as
        // the framework does on return.
        shadowOf(safety).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(safety);
        // Up to 15 more rounds for the row to pick up the phone; on failure the assertion message
        // lists every text on the screen.
        for (int i = 0; i < 15 && !Launcher.texts(safety).contains("13800138000"); i++) Launcher.run(safety, 100, null);
        assertTrue(Launcher.texts(safety).toString(), Launcher.texts(safety).contains("13800138000"));
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(login);   // its login receiver goes
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; contentEquals
     * compares character content, so styled text matches too, and null comes back when nothing
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
