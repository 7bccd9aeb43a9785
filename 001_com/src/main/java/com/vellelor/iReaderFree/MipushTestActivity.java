/*
 * Handles a push delivered through a vendor channel. onMessage and onNewIntent both pass the
 * intent to handlePushIntent. It reads the "body" extra as JSON, takes the "msg" string from its
 * "extra" object, hands it to PushNotificationHelper, and finishes the activity on every path,
 * including failures.
 */
package com.vellelor.iReaderFree;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.message.UmengNotifyClickActivity;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import td.PushNotificationHelper;

public class MipushTestActivity extends UmengNotifyClickActivity {

	public static final String TAG = "UmengPushAgent.MipushTestActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mipush);
		LOG.I(TAG, "onCreate");
	}

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest push rather
        // than the one that first started the activity.
        setIntent(intent);
        
        LOG.I(TAG, "====== onNewIntent ======");
        
        handlePushIntent(intent);
    }
    
    @Override
	public void onMessage(Intent intent) {
		super.onMessage(intent);
		
		LOG.I(TAG, "====== onMessage ======");
		
		handlePushIntent(intent);	
	}
    
    /**
     * A null intent or empty body finishes at once. A missing "extra" object leaves msg null, and
     * a missing "msg" key gives an empty string from optString. Both count as empty, so nothing is
     * forwarded. JSON parse errors are logged in the catch block before finishing.
     */
    public void handlePushIntent(Intent intent) {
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
        
        try{
            JSONObject bodyJson= new JSONObject(body);
            JSONObject extraJson = bodyJson.optJSONObject("extra");
            
            String msg = null;
            if(extraJson != null){
            	msg = extraJson.optString("msg");
            	
            	LOG.I(TAG, "extra -> msg valid ");
            	
            } else {
            	LOG.E(TAG, "extra is null");
            }
			
			if(!TextUtils.isEmpty(msg)){
				PushNotificationHelper.handlePushMessage(MipushTestActivity.this, msg, "");
			}else{
				LOG.E(TAG, "处理厂商通道push发生错误：pushMessage 为空\n");
			}
			finish();
		}catch(Exception e){
			LOG.E(TAG, "处理厂商通道push发生错误：\n" + e.getMessage());
			e.printStackTrace();
			finish();
		}
       
    }
}
