/*
 * Sends payment commands through JavascriptAction.do_command, the entry a web page uses, and
 * checks their effects on the app's current Handler queue and on FeeManager. A recharge result
 * shows up as message 602 on that handler, and an order's request to confirm as message 601.
 * Between cases the test removes those messages, so each hasMessages check sees only the command
 * just sent.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Through the page bridge: a recharge through WeChat Pay, with no WeChat on the phone, ends unpaid with a tip; bad order data reports failure; an order asks to confirm. */
@RunWith(RobolectricTestRunner.class)
public class FeeOrderManagerTest {

    @Test
    public void rechargeWithoutWeixinEndsUnpaid() throws Exception {
        Handler handler = APP.getCurrHandler();
        JavascriptAction page = new JavascriptAction();
        recharge(page, "{\"ChargingType\":\"weixin\",\"Charging\":{\"payappid\":\"wx1\",\"appkey\":\"k\","
                + "\"noncestr\":\"n\",\"packageStr\":\"p\",\"partnerid\":\"pa\",\"prepayid\":\"pr\",\"timestamp\":\"1\",\"sign\":\"s\"}}");
        // The toast's view is a LinearLayout whose first child holds the tip text, so the text is
        // read from child 0.
        TextView tip = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(APP.getString(R.string.can_not_support_wx_pay2), tip.getText().toString());
        // With complete order data but no WeChat app, the recharge stops at the tip and no result
        // message is posted.
        assertFalse(handler.hasMessages(602));

        // order data the channel can't read: the recharge result is a failure (602, purpose 2)
        recharge(page, "{\"ChargingType\":\"weixin\",\"Charging\":{\"appkey\":\"k\"}}");
        assertTrue(handler.hasMessages(602));
        handler.removeMessages(602);
        // an unknown channel starts nothing; the common channel without its data fails too
        recharge(page, "{\"ChargingType\":\"nopay\"}");
        assertFalse(handler.hasMessages(602));
        recharge(page, "{\"ChargingType\":\"UnionPay\",\"ChargingChannel\":{\"Channel\":\"c\"}}");
        assertTrue(handler.hasMessages(602));
    }

    @Test
    public void feeOrderAsksToConfirmAndKeepsTheAutoBuyChoice() throws Exception {
        Handler handler = APP.getCurrHandler();
        String order = "{\"Action\":\"order\",\"Data\":{\"DownloadInfo\":{\"Type\":1,\"DownloadUrl\":\"http://localhost:8080/d?a=1\","
                + "\"Ebk3DownloadUrl\":\"\",\"FileName\":\"b.epub\",\"FileId\":321,\"FeeUnit\":10},"
                + "\"Charging\":{\"FeeType\":\"%s\",\"IsWarn\":true}}}";
        // Fee type 2 with IsWarn true posts message 601 and records the order's FileId, 321, as
        // the auto-order book in FeeManager.
        new JavascriptAction().do_command(String.format(order, "2"));
        assertTrue(handler.hasMessages(601));
        assertEquals(321, FeeManager.getInstance().getAutoOrderBookId());
        assertTrue(FeeManager.getInstance().isAutoOrderActive());
        handler.removeMessages(601);

        // an unknown fee type asks for nothing
        FeeManager.getInstance().resetAutoOrderBookId();
        // The auto-order book is reset first, so the checks below show that fee type 7 neither
        // posts 601 nor turns auto-order on.
        new JavascriptAction().do_command(String.format(order, "7"));
        assertFalse(handler.hasMessages(601));
        assertFalse(FeeManager.getInstance().isAutoOrderActive());
    }

    /** A recharge page's pay command, as the page sends it through the bridge. */
    private static void recharge(JavascriptAction page, String data) {
        page.do_command("{\"Action\":\"recharge\",\"Data\":" + data + "}");
    }
}
