/*
 * Hands WebActionDispatcher.handleJsAction a Movie action as parsed JSON and reads the result from
 * the activity's Robolectric shadow. With all three ids set, the activity finishes with RESULT_OK
 * and an intent whose cinemaid, roomid and scheduleid extras carry the page's cinemaid, roomid and
 * mpid. A roomid of 0 still finishes with RESULT_OK, but with no result intent at all.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The movie page's choice of cinema, room and schedule goes back to the screen that asked for it. */
@RunWith(RobolectricTestRunner.class)
public class WebActionDispatcherTest {

    @Test
    public void movieChoiceIsReturned() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is null, and the Movie action completes with only the activity and
        // the JSON.
        WebActionDispatcher.handleJsAction(activity, null,
                new JSONObject("{\"Enable\":\"Movie\",\"MovieData\":{\"cinemaid\":11,\"roomid\":22,\"mpid\":33}}"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(11L, result.getLongExtra("cinemaid", 0));
        assertEquals(22L, result.getLongExtra("roomid", 0));
        assertEquals(33L, result.getLongExtra("scheduleid", 0));

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        WebActionDispatcher.handleJsAction(other, null,
                new JSONObject("{\"Enable\":\"Movie\",\"MovieData\":{\"cinemaid\":11,\"roomid\":0,\"mpid\":33}}"));
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        assertNull(shadowOf(other).getResultIntent());
    }
}
