package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.vellelor.xincao.likan.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J81: a new password must be 8 to 16 long; a valid change with no server ends failed. */
@RunWith(RobolectricTestRunner.class)
public class AccountPWDChangerTest {

    @Test
    public void passwordLengthIsCheckedThenTheChangeFailsWithoutServer() throws Exception {
        final List<String> seen = new ArrayList<>();
        AccountPWDChanger changer = new AccountPWDChanger();
        changer.setListener(new PasswordChangeCallback() {
            public void onStart() { seen.add("start"); }
            public void onResult(boolean success, int errorCode, String errorMessage) { seen.add(success + " " + errorCode); }
        });
        changer.changePasswordByOldPwd("oldpass11", "1234567");
        changer.changePasswordBySid("sid", "12345678901234567");
        assertTrue(seen.isEmpty());
        TextView tip = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(APP.getString(R.string.login_pwd_format_error), tip.getText().toString());

        changer.changePasswordByOldPwd("oldpass11", "12345678");
        for (int i = 0; i < 250 && seen.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[start, false -1]", seen.toString());
    }
}
