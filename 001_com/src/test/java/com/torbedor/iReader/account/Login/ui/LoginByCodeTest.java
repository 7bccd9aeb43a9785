/*
 * Opens the Me tab signed out and taps an item that needs a login. It builds LoginActivity from
 * the intent the shelf started and drives the phone-code form against StandInServer. The enabled
 * states of the get-code and submit buttons are checked as text is typed, and each request's
 * parameters are read back from the server's record. A second test opens the forgot-password page,
 * draws it into a bitmap and checks that every sampled pixel is fully opaque.
 */
package com.torbedor.iReader.account.Login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBookTest;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the Me tab a signed-out reader logs in by phone code: the code can't be asked for
 * until a phone number is typed, the server sends it, and the code signs the reader in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginByCodeTest {

    @Rule
    public MeTab meTab = new MeTab();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void phoneCodeLoginSignsTheReaderIn() throws Exception {
        Account.getInstance().logoutWithCleanup(true);
        ActivityBookShelf shelf = MeTab.open();
        // Drains every intent the shelf started while opening, so the next one read is the one
        // this tap starts.
        while (shadowOf(shelf).getNextStartedActivityForResult() != null) {
        }
        Util.resetLastClickTime();
        shelf.findViewById(R.id.me_list_item_mybooks).performClick();
        // Robolectric records the start without running it, so the screen is built from the
        // recorded intent.
        Intent intent = shadowOf(shelf).getNextStartedActivityForResult().intent;
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        LoginActivity login = screen.get();
        shadowOf(Looper.getMainLooper()).idle();

        EditText phone = ((DeleteEditText) login.findViewById(R.id.account_block_phonenum_login_name)).getEditText();
        TextView getCode = login.findViewById(R.id.account_block_phonenum_login_getPcd);
        EditText code = login.findViewById(R.id.account_block_phonenum_login_password);
        View submit = login.findViewById(R.id.account_block_phonenum_login_submit);
        assertFalse(getCode.isEnabled());   // nothing typed: no code can be asked for
        assertFalse(submit.isEnabled());

        // Queued before the tap, since the code request goes out as soon as the button is clicked.
        server.answer("/api/account_pcode_get", "{\"code\":0,\"msg\":\"\",\"body\":{\"interval\":60,\"remains\":60}}");
        phone.setText("13800138000");
        assertTrue(getCode.isEnabled());
        Util.resetLastClickTime();   // the quick-tap guard (real time) still holds the tap that opened this screen on a fast run
        getCode.performClick();
        StandInServer.Request sent = server.awaitRequest("/api/account_pcode_get", 5000);
        assertEquals("13800138000", sent.param("phone"));
        assertEquals("0", sent.param("trans_mode"));

        server.answer("/api/account_phonenum_login",
                "{\"code\":0,\"msg\":\"ok\",\"body\":{\"name\":\"reader80\",\"reg_type\":\"1\",\"nick\":\"Reader\",\"phone\":\"13800138000\"}}");
        // With both a phone and a code filled in, submit must be enabled.
        code.setText("246810");
        assertTrue(submit.isEnabled());
        Thread.sleep(250); // past the quick-tap guard
        submit.performClick();
        StandInServer.Request loginSent = server.awaitRequest("/api/account_phonenum_login", 5000);
        assertEquals("13800138000", loginSent.param("phone"));
        assertEquals("246810", loginSent.param("pcode"));
        // Up to 100 rounds of 100 ms looper time plus a 20 ms sleep, for the answer to come back
        // and finish the screen.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        screen.destroy();   // as the system does once it has finished: its login receiver goes
        // The account now holds the name and phone from the login answer.
        assertEquals("reader80", Account.getInstance().getUserName());
        assertEquals("13800138000", Account.getInstance().getPhone());
    }

    /** "Forgot password?" opens a page drawn opaque over the login form, every pixel of it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forgotPasswordPageHidesTheLoginForm() throws Exception {
        Account.getInstance().logoutWithCleanup(true);
        ActivityBookShelf shelf = MeTab.open();
        DigestLayoutTest.touch(shelf.findViewById(R.id.me_list_item_mybooks));
        // Waits up to 3000 for the shelf to start LoginActivity and returns it.
        LoginActivity login = (LoginActivity) Launcher.run(shelf, 3000, LoginActivity.class);
        Launcher.run(login, 300, null);
        // Switches to the password form, where the forgot-password link is.
        DigestLayoutTest.touch(ActivityBookListAddBookTest.withText(login.getWindow().getDecorView(), login.getString(R.string.quick_login_psd)));
        DigestLayoutTest.touch(login.findViewById(R.id.account_block_phonenum_login_forget));
        // The page opens as the top cover fragment of the login screen, not as a new activity.
        View page = login.getCoverFragmentManager().getTopFragment().getView();
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        // Samples every fourth pixel in each direction; any alpha below 255 would let the form
        // show through, and the failure names the x,y of that pixel.
        for (int y = 0; y < drawn.getHeight(); y += 4) {
            for (int x = 0; x < drawn.getWidth(); x += 4) assertEquals(x + "," + y, 255, Color.alpha(drawn.getPixel(x, y)));
        }
    }
}
