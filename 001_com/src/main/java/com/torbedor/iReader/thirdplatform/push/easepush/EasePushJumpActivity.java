/*
 * Forwards a push payload carried in the launching intent's extras to PushUtils and then closes
 * itself. This happens on first creation and again when a new intent reaches an existing instance.
 * The payload is acted on only when both Util checks pass and the device brand matches one of five
 * listed brands; otherwise the activity just finishes.
 */
package com.torbedor.iReader.thirdplatform.push.easepush;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import android.support.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import com.torbedor.iReader.thirdplatform.push.PushUtils;

public class EasePushJumpActivity extends Activity {
    public static final String PUSH_JUMP_TAG = "EasePushJumpActivity";

    private void handlePushExtras() {
        try {
            Bundle intent = this.getIntent().getExtras();
            if (Util.canUseEasePush() && Util.isEasePush() && (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor") || Build.BRAND.equalsIgnoreCase("oppo") || Build.BRAND.equalsIgnoreCase("vivo") || Build.BRAND.equalsIgnoreCase("meizu"))) {
                // Keys are compared ignoring case, and the value is then read by the literal key
                // "extras".
                for (String key : intent.keySet()) {
                    if (key.equalsIgnoreCase("extras")) {
                        String extra = intent.getString("extras");
                        if (!TextUtils.isEmpty(extra)) {
                            PushUtils.handleVendorMessage(EasePushJumpActivity.this, extra, null);
                        } else {
                            LOG.E(PUSH_JUMP_TAG, "extra is null");
                        }
                    }
                }//end of for
            }
            finish();
        } catch (Exception e) {
            LOG.E(PUSH_JUMP_TAG, e.getMessage());
            e.printStackTrace();
            finish();
        } finally {
            finish();
        }
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipush);
        handlePushExtras();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so that handlePushExtras reads the new payload through
        // getIntent, not the one that first started the activity.
        setIntent(intent);
        LOG.I(PUSH_JUMP_TAG, "====== onNewIntent ======");
        handlePushExtras();
    }

}
