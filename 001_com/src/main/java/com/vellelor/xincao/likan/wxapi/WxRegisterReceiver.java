/*
 * On the WeChat SDK's refresh broadcast, registers the app with WeChat again by creating a
 * registered API object; an empty or different action is ignored.
 */
package com.vellelor.xincao.likan.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.internal.util.Predicate;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.torbedor.iReader.thirdAuthor.WxApiHelper;
import com.torbedor.iReader.tools.StringUtil;

/**
 * 微信注册广播
 *
 */
public class WxRegisterReceiver extends BroadcastReceiver {

    public WxRegisterReceiver() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!StringUtil.isEmpty(action)) {
            if (action.equals(ConstantsAPI.ACTION_REFRESH_WXAPP)) {
                // The returned API object is not kept; the call is made only for its registration.
                WxApiHelper.createRegisteredWxApi(context);
            }
        }
    }
}
