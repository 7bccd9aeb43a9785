/*
 * Shared constants for a voice channel grid of two columns by four rows, two margins converted
 * from dp to pixels through the app context at class load, and a 400 ms duration.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class VoiceChannelConfig {

    public static final int COLUMN_COUNT = 2;
    public static final int ROW_COUNT = 4;
    public final static int MARGIN_LARGE = Util.dipToPixel2(APP.getAppContext(), 14);
    public final static int MARGIN_SMALL = Util.dipToPixel2(APP.getAppContext(), 9);

    public static final long DURATION_MS = 400;

    public VoiceChannelConfig() {
    }

}
