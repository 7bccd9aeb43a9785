/*
 * Receives WeChat payment results and turns them into app broadcasts: a pay response with code 0
 * sends the OK action, and any other code sends the FAIL action with a pay-result JSON built by
 * OnlineHelper. Responses of other types send nothing, and the activity finishes after every
 * response.
 */
package com.vellelor.xincao.likan.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.thirdAuthor.WxApiHelper;

/**
 * 微信支付回调activity
 */
public class WXPayEntryActivity extends ActivityOnlineBase implements IWXAPIEventHandler {

    public WXPayEntryActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxApiHelper.createRegisteredWxApi(getApplicationContext()).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WxApiHelper.createRegisteredWxApi(getApplicationContext()).handleIntent(getIntent(), this);
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode != 0) {
                Intent it = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
                // Any nonzero code except -2 reports -8000; -2, which the code marks as user
                // cancel, reports -9000.
                int payCode = -8000;
                if (resp.errCode == -2) {
                    // 用户取消
                    payCode = -9000;
                }
                it.putExtra("KEY_PAY_RESULT_JSON", OnlineHelper.getPayResultJson(payCode));
                sendBroadcast(it);
            } else {
                Intent it = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
                sendBroadcast(it);
            }
        }
        finish();
    }

    /**
     * Requests from WeChat are ignored; only payment responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

}
