/*
 * Receives WeChat payment results through the shared API object from WxApiHolder, relays them to
 * the app as broadcasts, then closes. Only responses of type COMMAND_PAY_BY_WX produce a
 * broadcast; requests are ignored.
 */
package com.vellelor.iReader.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.thirdAuthor.WxApiHolder;

public class WXPayEntryActivity extends ActivityOnlineBase implements IWXAPIEventHandler
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WxApiHolder.getWXApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Updates the stored intent so the new delivery is the one handled.
		setIntent(intent);
		WxApiHolder.getWXApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req)
	{
	}

	@Override
	public void onResp(BaseResp resp)
	{
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			// Any non-zero code counts as failure. A code of -2 maps to -9000, every other code to
			// -8000, and the result goes out as JSON under KEY_PAY_RESULT_JSON.
			if (resp.errCode != 0)
			{
				Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
				int errCode = -8000;
				if (resp.errCode == -2)
				{
					errCode = -9000;
				} else
				{
					errCode = -8000;
				}

				intent.putExtra("KEY_PAY_RESULT_JSON", OnlineHelper.getPayResultJson(errCode));
				sendBroadcast(intent);
			} else
			{
				sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK"));
			}
		}
		// Reached for every response type, so the activity closes even when nothing was broadcast.
		finish();

	}
}
