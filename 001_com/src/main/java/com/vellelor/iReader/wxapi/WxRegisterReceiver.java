/*
 * Reacts to WeChat's refresh broadcast by requesting the API object from WxApiHolder. The return
 * value is discarded, so the call is made only for what getWXApi does itself.
 */
package com.vellelor.iReader.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.thirdAuthor.WxApiHolder;
import com.torbedor.iReader.tools.StringHelper;

public class WxRegisterReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Skips intents without an action before equals() is called.
		if (StringHelper.isEmpty(action))
			return;
		if (action.equals("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
		{
			WxApiHolder.getWXApi(context);
		}
	}

}
