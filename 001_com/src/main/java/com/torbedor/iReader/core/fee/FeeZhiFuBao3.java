/*
 * Setup reads nothing from the JSON and only rejects null; exec passes mFeePurpose with 0 so the
 * receiver can match the failed purchase.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

/**
 * Alipay payment. The Alipay SDK is not here, so the payment is not available: exec reports a
 * failed payment (message 615) and nothing is paid.
 */
public class FeeZhiFuBao3 extends FeeChannel
{
	@Override
	public boolean initFormJson(JSONObject json)
	{
		return json != null;
	}

	@Override
	public void exec()
	{
		APP.sendMessage(615, mFeePurpose, 0);
	}
}
