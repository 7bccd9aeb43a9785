// Stand-in for the Umeng push SDK: the landing screen of a vendor-channel notification; the SDK
// hands it the message through onMessage (no vendor channel delivers here).
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;

public class UmengNotifyClickActivity extends Activity {

    public void onMessage(Intent intent) {
    }
}
