/*
 * Single-SMS payment: initFormJson reads one address and one message body, returning false if
 * either is missing, and exec sends them through AppDialogHelper.sendSms without a result
 * listener.
 */
package com.torbedor.iReader.core.fee;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.AppDialogHelper;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeSMS4 extends FeeChannel
{
	// json
	public String smsAddress;
	public String smsContent;

	public FeeSMS4()
	{
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	@Override
	public boolean initFormJson(JSONObject json)
	{
		try
		{
			smsAddress = json.getString("SmsAddress");
			smsContent = json.getString("SmsContent");
			
			return true;
		} catch (JSONException e)
		{
			LOG.E("json", "FeeSMS4 initFormJson error");
			return false;
		}
	}

	@Override
	public void exec()
	{
		AppDialogHelper.sendSms(smsAddress, smsContent);
	}
}
