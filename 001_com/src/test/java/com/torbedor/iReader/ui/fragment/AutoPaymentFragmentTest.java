/*
 * Drives AutoPaymentFragment inside ActivitySettingAutoBuy against StandInServer, which answers
 * /api/auto_payment with canned JSON and records each request. The fragment's first request loads
 * the page. In the sign-up test a button click then sends a second request with act=sign, and the
 * run ends in a toast. The refusal test answers code 1 and checks that the page swaps its content
 * for the empty view. Every wait is a bounded poll of idle, since the answers arrive on another
 * thread.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.AutoPaymentPresenter;
import com.vellelor.xincao.likan.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing up for auto-payment runs the server's pay command through the page bridge, and it ends unpaid (no WeChat here). */
@RunWith(RobolectricTestRunner.class)
public class AutoPaymentFragmentTest {

    /**
     * Declared as a rule, so its setup and teardown wrap each test.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void signingEndsUnpaid() throws Exception {
        // Only this answer is registered for the path, and it carries both the amount list and a
        // recharge command of charging type weixin.
        server.answer("/api/auto_payment", "{\"code\":0,\"body\":{\"signStatus\":false,"
                + "\"amountInfo\":{\"title\":\"每次充值\",\"unit\":\"元\",\"focusIndex\":0,\"list\":[{\"price\":\"30\"}]},"
                + "\"command\":{\"Action\":\"recharge\",\"Data\":{\"ChargingType\":\"weixin\",\"Charging\":{\"payappid\":\"wx1\","
                + "\"appkey\":\"k\",\"noncestr\":\"n\",\"packageStr\":\"p\",\"partnerid\":\"pa\",\"prepayid\":\"pr\",\"timestamp\":\"1\",\"sign\":\"s\"}}}}}");
        ActivitySettingAutoBuy host = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get();
        AutoPaymentFragment page = new AutoPaymentFragment();
        host.getCoverFragmentManager().startFragment(page);
        idle(100);
        assertNotNull(server.awaitRequest("/api/auto_payment", 5000));
        // Polls up to 100 times, 50 ms of looper time each, until the presenter holds the parsed
        // reply, so the click below comes after the first answer is in.
        for (int i = 0; i < 100 && ((AutoPaymentPresenter) page.getPresenter()).getPayBean() == null; i++) {
            idle(50);
        }

        // Clears the static quick-tap guard, so this click is not dropped as a repeat of an
        // earlier one.
        Util.resetLastClickTime();
        page.getView().findViewById(R.id.auto_payment_btn).performClick();
        for (int i = 0; i < 100 && server.requests("/api/auto_payment").size() < 2; i++) {
            idle(50);
        }
        // The second recorded request (index 1) must be the sign-up, told apart by its act
        // parameter.
        assertEquals("sign", server.requests("/api/auto_payment").get(1).param("act"));
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) idle(50); // the answer comes when it comes
        // The toast's view is a LinearLayout whose first child holds the text, which must be the
        // app's unsupported-pay message.
        TextView tip = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(APP.getString(R.string.can_not_support_wx_pay2), tip.getText().toString());
    }

    @Test
    public void refusedInfoShowsTheRetryView() throws Exception {
        // code 1 is a refusal; the msg value is not checked.
        server.answer("/api/auto_payment", "{\"code\":1,\"msg\":\"busy\"}");
        ActivitySettingAutoBuy host = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get();
        AutoPaymentFragment page = new AutoPaymentFragment();
        host.getCoverFragmentManager().startFragment(page);
        idle(100);
        assertNotNull(server.awaitRequest("/api/auto_payment", 5000));
        View empty = page.getView().findViewById(R.id.auto_payment_empty);
        // Waits until the empty view shows, then checks that the content view is gone, so the two
        // never show together here.
        for (int i = 0; i < 100 && empty.getVisibility() != View.VISIBLE; i++) idle(50);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.auto_payment_content).getVisibility());
    }

    /**
     * Unlike the Wi-Fi test's helper, this one advances the looper once by the whole span and then
     * sleeps a fixed 20 ms, so each idle(50) gives other threads only 20 ms of real time.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }
}
