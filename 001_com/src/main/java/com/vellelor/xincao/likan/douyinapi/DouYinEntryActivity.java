/*
 * Receives DouYin SDK callback intents and dispatches them through the API factory's handleIntent
 * to onReq, onResp or onErrorIntent. Both a fresh launch and a re-delivered intent take the same
 * path. Only type 2 responses are handled: a successful one is logged with its scope and passed to
 * DouYinAuthHelper, while a failed one is only logged. The activity finishes either way.
 */
package com.vellelor.xincao.likan.douyinapi;

import android.content.Intent;
import android.os.Bundle;

import handler.DouYinEventHandler;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;

import api.DouYinApiFactory;

import auth.DouYinAuthCommon;

import helper.DouYinAuthHelper;

import model.DouYinRequest;
import model.DouYinResponse;

public class DouYinEntryActivity extends ActivityBase implements DouYinEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DouYinApiFactory.getInstance(this).handleIntent(getIntent(),this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent below hands the latest callback to the SDK
        // rather than the original launch intent.
        setIntent(intent);
        DouYinApiFactory.getInstance(this).handleIntent(getIntent(),this);
    }

    @Override
    public void onReq(DouYinRequest douYinRequest) {
        // do nothing
    }

    @Override
    public void onResp(DouYinResponse douYinResponse) {
        switch (douYinResponse.getType()) {
            case 2: //授权回调
                // This cast assumes every type 2 response is a DouYinAuthResponse. Any other
                // subclass arriving with that type would throw ClassCastException.
                DouYinAuthCommon.DouYinAuthResponse response = (DouYinAuthCommon.DouYinAuthResponse) douYinResponse;
                if (douYinResponse.isSuccess()) {
                    //授权成功，获得scope权限
                    LOG.I("DouYin_TAG", "授权成功，获得权限：" + response.scope);
                    DouYinAuthHelper.handleAuthResponse(douYinResponse);
                } else {
                    // On failure only the error message is logged. The helper is not called and no
                    // toast is shown, unlike in onErrorIntent.
                    LOG.I("DouYin_TAG", "授权失败 :" + response.errorMessage);
                }
                // Runs in both branches, so the entry activity closes after any type 2 response,
                // whether it succeeded or failed.
                finish();
                break;
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        LOG.I("DouYin_TAG", "intent出错");
        APP.showToast(R.string.authorize_failure);
        finish();
    }
}
