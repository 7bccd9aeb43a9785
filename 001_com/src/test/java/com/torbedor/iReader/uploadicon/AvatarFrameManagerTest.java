/*
 * Saves frame JSON through the AvatarFrameManager singleton and reads it back. A paid frame with a
 * past deadline is invalid, one with a deadline about an hour ahead is valid, and a free frame
 * with deadline 0 is valid; clearing keeps the stored frame.
 */
package com.torbedor.iReader.uploadicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The avatar frame from the server is kept; a paid frame holds until its deadline, a free one always. */
@RunWith(RobolectricTestRunner.class)
public class AvatarFrameManagerTest {

    @Test
    public void frameIsKeptAndValidUntilItsDeadline() {
        AvatarFrameManager frames = AvatarFrameManager.getInstance();
        long past = System.currentTimeMillis() - 1000;
        // The deadline is a millisecond time one second in the past, and isFree 0 marks the frame
        // as paid.
        frames.saveFrameInfo("{\"avatarId\":\"a1\",\"avatarIcon\":\"i.png\",\"deadline\":" + past + ",\"isFree\":0}");
        assertEquals("a1", frames.getFrameInfo().avatarId);
        assertFalse(frames.getFrameInfo().isValid());

        // past + 3600000 is 59 minutes 59 seconds from now; this JSON has no isFree key at all.
        frames.saveFrameInfo("{\"avatarId\":\"a2\",\"deadline\":" + (past + 3600000) + "}");
        assertTrue(frames.getFrameInfo().isValid());
        frames.saveFrameInfo("{\"avatarId\":\"a3\",\"deadline\":0,\"isFree\":1}");
        assertTrue(frames.getFrameInfo().isValid());

        // clearing the shown frame keeps the stored one for the next look-up
        frames.clearFrameInfo();
        assertEquals("a3", frames.getFrameInfo().avatarId);
    }
}
