/*
 * Writes overlapping ranges into an AacBuffer of 300 bytes and checks isDownloadAll. The ranges
 * 100..200 and 50..250 cover 200 bytes between them. If the shared 100..200 were counted twice,
 * the sum would reach 300 and the cache would count as whole. Only the full write of 0..300 makes
 * it whole.
 */
package com.torbedor.aac.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chapter's audio cache counts as whole only when its downloaded ranges cover it. */
@RunWith(RobolectricTestRunner.class)
public class AacBufferTest {

    @Test
    public void aRangeOverAnEarlierOneIsNotCountedTwice() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chapter");
        dir.mkdirs();
        AacBuffer buffer = new AacBuffer(dir);
        buffer.setContentLength(300);
        buffer.write(100, new byte[100], 0, 100); // bytes 100..200, then a seek back fetches 50..250
        buffer.write(50, new byte[200], 0, 200);
        assertFalse(buffer.isDownloadAll());      // 0..50 and 250..300 are still missing

        buffer.write(0, new byte[300], 0, 300);
        assertTrue(buffer.isDownloadAll());
        buffer.release();
    }
}
