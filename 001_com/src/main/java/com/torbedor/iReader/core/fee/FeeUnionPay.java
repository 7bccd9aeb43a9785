/*
 * Keeps the request type given at construction and the server answer. initFormJson fails on a null
 * answer and, for one request type, on an empty value. exec prepares a launch Bundle only for that
 * same type, and launchFeeActivity returns early when no activity is current.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public class FeeUnionPay extends FeeChannel
{
	private String reqType;
	private JSONObject extraJson;

	public FeeUnionPay(String type)
	{
		reqType = type;
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	@Override
	public boolean initFormJson(JSONObject json)
	{
		// The answer is stored before the null test, so a null answer replaces the previous one
		// and the parse fails.
		extraJson = json;
		if (extraJson == null)
			return false;

		if (reqType.equalsIgnoreCase(""))
		{
			if (TextUtils.isEmpty(extraJson.optString("", "")))
				return false;
		}

		return true;
	}

	@Override
	public void exec()
	{
		if (reqType.equalsIgnoreCase(""))
		{
			String exMode = "";
			String inputValue = extraJson.optString("", "");
			// No input error is passed, so the Bundle's "extra" entry is null.
			String inputError = null;
			launchFeeActivity(exMode, inputValue, inputError);
		}
	}

	private void launchFeeActivity(String exMode, String inputValue, String inputError)
	{	
		if(APP.getCurrActivity() == null)
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("reqOriginalId", 2);	
		bundle.putString("ex_mode", exMode);
		bundle.putString("", inputValue);
		bundle.putString("extra", inputError);

	}
}
