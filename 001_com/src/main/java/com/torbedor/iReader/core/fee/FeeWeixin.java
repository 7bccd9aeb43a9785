/*
 * Payment through the WeChat open SDK: initFormJson posts message 626, then copies the prepay
 * fields, taking the app ID from "payappid" or, when that is empty, from the app's configured
 * "weixin" key. exec checks that WeChat is installed and recent enough, then sends a PayReq built
 * from those fields. It hides the progress dialog on every return path.
 */
package com.torbedor.iReader.core.fee;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.thirdAuthor.WxApiHelper;

import org.json.JSONObject;

public class FeeWeixin extends FeeChannel
{
	private String appId;
	private String appKey;
	private String nonceStr;
	private String packageValue;
	private String partnerId;
	private String prepayId;
	private String timestamp;
	private String sign;

	public FeeWeixin()
	{
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	@Override
	public boolean initFormJson(JSONObject json)
	{
		// Posted before parsing, so it goes out even when the parse then fails.
		APP.sendEmptyMessage(626);

		try
		{
			String payappid = json.optString("payappid");
			if (TextUtils.isEmpty(payappid))
				appId = ThirdAuthManager.getAppKey(APP.getAppContext(), "weixin");
			else
				appId = payappid;

			// A missing key from here on returns false, with appId already set.
			appKey = json.getString("appkey");
			nonceStr = json.getString("noncestr");
			packageValue = json.getString("packageStr");
			partnerId = json.getString("partnerid");
			prepayId = json.getString("prepayid");
			timestamp = json.getString("timestamp");
			sign = json.getString("sign");
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	@Override
	public void exec()
	{
		IWXAPI iwxapi = WxApiHelper.createRegisteredWxApi(APP.getAppContext());
		if (!iwxapi.isWXAppInstalled())
		{
			APP.showToast(R.string.can_not_support_wx_pay2);
			APP.hideProgressDialog();
			return;
		}

		// An installed app whose supported API level is below this constant gets a toast of its
		// own, separate from the not-installed case.
		boolean isPaySupported = iwxapi.getWXAppSupportAPI() >= 0x22000001;
		if (!isPaySupported)
		{
			APP.showToast(R.string.can_not_support_wx_pay1);
			APP.hideProgressDialog();
			return;
		}

		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		req.timeStamp = timestamp;
		req.packageValue = packageValue;
		req.sign = sign;

		// The dialog is hidden right after the request is handed to the SDK, not after a result
		// arrives.
		iwxapi.sendReq(req);
		APP.hideProgressDialog();
	}
}
