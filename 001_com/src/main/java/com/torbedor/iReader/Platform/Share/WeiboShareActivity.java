/*
 * Shows no UI: onCreate reports the Weibo share as failed with code 2 and closes at once.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.os.Bundle;

/**
 * Sends a Weibo share through the Weibo SDK. The SDK is not part of this build, so the share
 * ends at once as failed (Share.onShareWeiboCallback(2)).
 */
public class WeiboShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reported before finish so the share's status arrives even though the activity never
        // shows.
        Share.getInstance().onShareWeiboCallback(2);
        finish();
    }
}
