/*
 * Setup accepts any non-null JSON without reading it, and exec posts at once with no user step in
 * between, passing mFeePurpose and 0 with the message.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

/**
 * China Mobile MM payment, sent by SMS through the carrier's SDK. That SDK is not here, so the
 * payment is not available: exec reports a failed send (message 602) and nothing is paid.
 */
public class FeeMMPay extends FeeChannel
{
	@Override
	public boolean initFormJson(JSONObject json)
	{
		return json != null;
	}

	@Override
	public void exec()
	{
		APP.sendMessage(602, mFeePurpose, 0);
	}
}
