/*
 * Runs WelfareMsgManager's static state through one sequence. A message saved to preferences is
 * read back field by field. A new-message fetch then wipes it at once and sets the loading flag,
 * and a boot fetch started meanwhile is refused. When the failed fetch ends, the flag drops and
 * nothing has been saved. Finally, malformed JSON written straight under the preference key is
 * read back as null instead of throwing.
 */
package com.torbedor.iReader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.DeviceInfor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new welfare message clears the shown one and fetches it; with the server away nothing is shown and a later fetch may run. */
@RunWith(RobolectricTestRunner.class)
public class WelfareMsgManagerTest {

    @Test
    public void failedFetchLeavesNoMessageAndUnblocksTheNext() throws Exception {
        WelfareMsgManager.saveWelfareMsgToSp("{\"messageId\":\"m1\",\"isRedPoint\":true,\"readTaskAmount\":3}");
        WelfareMsgManager.WelfareMsgBean shown = WelfareMsgManager.getWelfareMsgFromSp();
        assertEquals("m1", shown.messageId);
        assertTrue(shown.isRedPoint);
        assertEquals(3, shown.readTaskAmount);

        DeviceInfor.setNetType(3);
        WelfareMsgManager.fetchWelfareMsgWhenNewMsg();
        assertNull(WelfareMsgManager.getWelfareMsgFromSp());
        // sIsLoading stays true until the request ends, and it is what makes the boot fetch on the
        // next line do nothing.
        assertTrue(WelfareMsgManager.sIsLoading);
        WelfareMsgManager.fetchWelfareMsgWhenBoot(); // one fetch at a time: this one is skipped
        assertFalse(WelfareMsgManager.sHasLoadWelfareMsgBoot);

        // Polls for up to 8 s, advancing the main looper 50 ms at a time so any callback the
        // failed request posts there can run and clear sIsLoading.
        long end = System.currentTimeMillis() + 8000;
        while (WelfareMsgManager.sIsLoading && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertFalse(WelfareMsgManager.sIsLoading);
        assertNull(WelfareMsgManager.getWelfareMsgFromSp());

        SPHelperTemp.getInstance().setString("SP_KEY_WELFARE_MSG", "{broken");
        assertNull(WelfareMsgManager.getWelfareMsgFromSp());
    }
}
