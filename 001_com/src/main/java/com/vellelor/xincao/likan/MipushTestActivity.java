/*
 * Activity opened when a vendor-channel push notification is tapped. Whether the click arrives
 * through onNewIntent or the Umeng onMessage callback, the intent goes to handleMessageIntent,
 * which parses the body extra as JSON, reads extra.msg and passes it to
 * PushUtils.handleVendorMessage. The activity finishes on every path, including empty input and
 * parse errors, so it never stays on screen after a message.
 */
package com.vellelor.xincao.likan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.umeng.message.UmengNotifyClickActivity;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * 处理厂商通道push点击消息的activity
 */
public class MipushTestActivity extends UmengNotifyClickActivity {

    public static final String TAG = "UmengPushAgent.MipushTestActivity";

    public MipushTestActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipush);
        LOG.I(TAG, "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls see the newest click
        // rather than the one that created the activity.
        setIntent(intent);
        LOG.I(TAG, "====== onNewIntent ======");
        handleMessageIntent(intent);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        LOG.I(TAG, "====== onMessage ======");
        handleMessageIntent(intent);
    }

    /**
     * 处理消息的Intent，处理完后关闭activity
     */
    public void handleMessageIntent(Intent intent) {
        if (intent == null) {
            LOG.E(TAG, "intent is null, finish activity");
            finish();
            return;
        }
        String body = intent.getStringExtra("body");
        if (TextUtils.isEmpty(body)) {
            LOG.E(TAG, "body is empty");
            finish();
            return;
        }

        LOG.I(TAG, "----- body ----- \n" + body + "\n\n");

        try {
            JSONObject json = new JSONObject(body);

            String pushMessage = null;
            // optJSONObject returns null instead of throwing when extra is missing or not an
            // object, so that case is only logged and pushMessage stays null.
            JSONObject jExtra = json.optJSONObject("extra");
            if (jExtra != null) {
                // optString yields an empty string when msg is absent, which the isEmpty check
                // below treats the same as null.
                pushMessage = jExtra.optString("msg");
                LOG.I(TAG, "extra -> msg valid ");
            } else {
                LOG.E(TAG, "extra is null");
            }

            if (!TextUtils.isEmpty(pushMessage)) {
                PushUtils.handleVendorMessage(this, pushMessage, "");
            } else {
                LOG.E(TAG, "处理厂商通道push发生错误：pushMessage 为空\n");
            }

            finish();
        } catch (Exception e) {
            LOG.E(TAG, "处理厂商通道push发生错误：\n" + e.getMessage());
            e.printStackTrace();
            finish();
        }

    }

}
