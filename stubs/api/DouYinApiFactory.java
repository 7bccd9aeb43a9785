// Stand-in for the Douyin open SDK: the Douyin app is never installed here, so no intent carries
// its answer; every intent handed in is reported as an error intent.
package api;

import android.content.Context;
import android.content.Intent;

import handler.DouYinEventHandler;

public class DouYinApiFactory {
    private static final DouYinApiFactory INSTANCE = new DouYinApiFactory();

    public static DouYinApiFactory getInstance(Context context) {
        return INSTANCE;
    }

    public boolean handleIntent(Intent intent, DouYinEventHandler handler) {
        if (handler != null) {
            handler.onErrorIntent(intent);
        }
        return false;
    }
}
