/*
 * Receives DouYin SDK callback intents and routes them to this activity's handler methods. Both
 * onCreate and onNewIntent pass the current intent to the API factory's handleIntent, which calls
 * back into onReq, onResp or onErrorIntent. Only type 2 responses are acted on: they go to
 * DouYinAuthHelper and the activity then finishes.
 */
package com.vellelor.iReaderFree.douyinapi;

import android.content.Intent;
import android.os.Bundle;

import handler.DouYinEventHandler;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;

import api.DouYinApiFactory;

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
        // Replaces the stored intent, so getIntent on the next line returns the new callback
        // intent instead of the one that first launched the activity.
        setIntent(intent);
        DouYinApiFactory.getInstance(this).handleIntent(getIntent(),this);
    }

    @Override
    public void onReq(DouYinRequest douYinRequest) {
        // do nothing
    }

    @Override
    public void onResp(DouYinResponse douYinResponse) {
        // Any type other than 2 matches no case, so nothing runs and the activity is not finished.
        switch (douYinResponse.getType()) {
            case 2: //授权回调
                DouYinAuthHelper.handleAuthResponse(douYinResponse);
                finish();
                break;
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        LOG.I("DouYin_TAG", "intent出错");
        // On a bad intent the user sees the authorize-failure toast before the activity closes.
        APP.showToast(R.string.authorize_failure);
        finish();
    }
}
