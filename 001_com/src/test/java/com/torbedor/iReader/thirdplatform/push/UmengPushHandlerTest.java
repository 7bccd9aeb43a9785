/*
 * Checks how UmengPushHandler treats custom push messages. message() encrypts a JSON payload and
 * wraps it as the custom field of a UMessage body; deliver() hands the message to the handler and
 * runs the main looper. A refresh push must be kept under PULL_REFRESH_KEY. A push that arrives
 * while another channel is chosen, or one whose custom field was not made by message(), must leave
 * the kept value as it was.
 */
package com.torbedor.iReader.thirdplatform.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.umeng.message.entity.UMessage;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An encrypted custom push from the push channel is decoded and acted on (here: a shelf refresh). */
@RunWith(RobolectricTestRunner.class)
public class UmengPushHandlerTest {

    private static UMessage message(String payload) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_KEY".getBytes("UTF-8"))));
        String custom = Base64.encodeToString(cipher.doFinal(payload.getBytes("UTF-8")), Base64.NO_WRAP);
        // The encrypted text is placed at body.custom in the message's JSON.
        return new UMessage(new JSONObject().put("body", new JSONObject().put("custom", custom)));
    }

    private static void deliver(UMessage msg) {
        UmengPushHandler.getInstance().dealWithCustomMessage(RuntimeEnvironment.getApplication(), msg);
        // Idling the main looper runs any work the handler posted there before the caller checks
        // the stored value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshPushIsKept() throws Exception {
        deliver(message("{\"id\":\"p1\",\"action\":\"7\",\"data\":{\"bid\":5}}"));
        // Only the data object of the action 7 push is stored, as its JSON text.
        assertEquals("{\"bid\":5}", SPHelperTemp.getInstance().getString(PushUtils.PULL_REFRESH_KEY, ""));

        // With the nocket channel chosen, the bid 6 push must be ignored; youmeng is set back
        // before the next message.
        SPHelper.getInstance().setString("EnablePlatformPush", "nocket");   // another channel is in use
        deliver(message("{\"id\":\"p2\",\"action\":\"7\",\"data\":{\"bid\":6}}"));
        SPHelper.getInstance().setString("EnablePlatformPush", "youmeng");
        // A custom field that is Base64 but not made by message() must neither throw out of the
        // handler nor replace the stored value.
        deliver(new UMessage(new JSONObject().put("body", new JSONObject().put("custom", "bm90IGRlcw=="))));
        // Still bid 5: neither the push on the other channel nor the one not made by message()
        // changed it.
        assertEquals("{\"bid\":5}", SPHelperTemp.getInstance().getString(PushUtils.PULL_REFRESH_KEY, ""));
    }
}
