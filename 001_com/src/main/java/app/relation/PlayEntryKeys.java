/*
 * Logs each given step under the PlayEntry tag with the current time in milliseconds, so the order
 * and spacing of the steps can be read from the log.
 */
package app.relation;

import com.torbedor.iReader.tools.LOG;

/** Marks the steps of an audio fee query (query answered, order page, paid) in the log. */
public class PlayEntryKeys {

    private static final String TAG = "PlayEntry";

    public static void getDownloadSize(String step) {
        LOG.D(TAG, step + " @" + System.currentTimeMillis());
    }
}
