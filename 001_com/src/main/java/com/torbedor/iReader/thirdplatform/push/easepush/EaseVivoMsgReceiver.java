/*
 * Logs each key and value of a tapped push notification's parameter map as one line, or a fixed
 * note when the map is empty, then leaves click handling to the Hyphenate base receiver.
 */
package com.torbedor.iReader.thirdplatform.push.easepush;

import android.content.Context;

import com.hyphenate.push.platform.vivo.EMVivoMsgReceiver;
import com.vivo.push.model.UPSNotificationMessage;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

public class EaseVivoMsgReceiver extends EMVivoMsgReceiver {
    public static final String VIVO_RECEIVER_TAG = "EaseVivoMsgReceiver";
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        //vivo平台处理消息内容
        Map<String,String> paramsMap = msg.getParams();
        if(!paramsMap.isEmpty()){
            StringBuilder stringBuilder = new StringBuilder();
            for(String key : paramsMap.keySet()){
                // Each entry is appended as "key : value ;", so a map {a=1, b=2} logs "a : 1 ;b :
                // 2 ;" in the map's iteration order.
                stringBuilder.append(key).append(" : ").append(paramsMap.get(key)).append(" ;");
            }
            LOG.D(VIVO_RECEIVER_TAG, VIVO_RECEIVER_TAG + ":" +stringBuilder);

        }else {
            LOG.D(VIVO_RECEIVER_TAG, VIVO_RECEIVER_TAG + " is null");
        }
        super.onNotificationMessageClicked(context, msg);
    }


}
