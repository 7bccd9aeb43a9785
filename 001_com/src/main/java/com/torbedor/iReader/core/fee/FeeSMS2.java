/*
 * Payment by a series of SMS messages: addresses and contents arrive as space-separated lists, and
 * sendIndex picks the pair exec sends now. The listener reports the last pair's success with
 * message 601 and mFeePurpose, an earlier pair's success with 605, and failure with 602.
 */
package com.torbedor.iReader.core.fee;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppDialogHelper;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeSMS2 extends FeeChannel
{
	// json
	public String[] smsAddresses;
	public String[] smsContents;

	public int sendIndex;// 当前发到的数组索引

	public int confirmWaitMillis;

	public FeeSMS2()
	{
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	@Override
	public boolean initFormJson(JSONObject json)
	{
		try
		{
			// Both lists are split on single spaces and matched by index, so "a b" with "x y"
			// pairs a with x and b with y.
			smsAddresses = json.getString("SmsAddress").split(" ");
			smsContents = json.getString("SmsContent").split(" ");

			sendIndex = Integer.parseInt(json.getString("SendSmsIndex"));
			// ConfirmWait is in seconds, so 5 becomes 5000 ms.
			confirmWaitMillis = json.getInt("ConfirmWait") * 1000;

			return true;
		} catch (JSONException e)
		{
			LOG.E("json", "FeeSMS2 initFormJson error");
			return false;
		}
	}

	@Override
	public void exec()
	{
		// An index at or past the end of the list reports failure with 602 and sends nothing.
		if (sendIndex >= smsAddresses.length)
		{
			APP.sendEmptyMessage(602);
			return;
		}

		AppDialogHelper.sendSmsWithListener(smsAddresses[sendIndex], smsContents[sendIndex], new AppDialogHelper.SMSListener()
		{
			{
				if (Boolean.FALSE)
					System.out.println(Predicate.class);
			}

			@Override
			public void onResult(int resultCode, Object data)
			{
				if (resultCode == 1)
				{
					if (sendIndex + 1 == smsAddresses.length)
						APP.sendMessage(601, mFeePurpose, 1);
					else
						APP.sendEmptyMessage(605);
				} else
				{
					APP.sendMessage(602, mFeePurpose, 0);
				}
			}
		}, this, new Runnable()
		{
			{
				if (Boolean.FALSE)
					System.out.println(Predicate.class);
			}

			@Override
			public void run()
			{
				APP.sendEmptyMessage(602);
			}
		});
	}
}
