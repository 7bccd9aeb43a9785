/*
 * Feeds WXPayEntryActivity three pay answers through onResp and reads back the broadcasts it
 * sends, checking their actions and the code in each JSON result.
 */
package com.vellelor.xincao.likan.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WeChat's pay answer is passed on as the order's result: a cancel is -9000, another failure -8000. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /**
     * An anonymous BaseResp whose type is the pay command, so the activity treats it as a pay
     * answer; only errCode changes between calls.
     */
    private static BaseResp pay(int errCode) {
        BaseResp resp = new BaseResp() {
            @Override
            public int getType() {
                return ConstantsAPI.COMMAND_PAY_BY_WX;
            }
        };
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void payAnswerIsPassedOn() throws Exception {
        WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        // Three answers in order: user cancel, a communication error, then success (0).
        screen.onResp(pay(BaseResp.ErrCode.ERR_USER_CANCEL));
        screen.onResp(pay(BaseResp.ErrCode.ERR_COMM));
        screen.onResp(pay(0));
        assertTrue(screen.isFinishing());
        List<Intent> sent = new ArrayList<>();
        // Only broadcasts whose action contains RECEIVER_FEE_WX are kept, in the order they were
        // sent, so each index matches an answer above.
        for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (it.getAction() != null && it.getAction().contains("RECEIVER_FEE_WX")) sent.add(it);
        }
        assertEquals(3, sent.size());
        assertEquals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL", sent.get(0).getAction());
        // The cancel goes out on the fail action with code -9000; the communication error carries
        // -8000; success goes out on the OK action.
        assertEquals(-9000, new JSONObject(sent.get(0).getStringExtra("KEY_PAY_RESULT_JSON")).getInt("code"));
        assertEquals(-8000, new JSONObject(sent.get(1).getStringExtra("KEY_PAY_RESULT_JSON")).getInt("code"));
        assertEquals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK", sent.get(2).getAction());
    }
}
