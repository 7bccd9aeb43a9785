/*
 * Config fields come from JSON; exec then schedules this channel on the current handler as a
 * delayed message, and the page's later call to sendSMS sends the text and turns the SMS result
 * into message 601 or 602.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppDialogHelper;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * SMS payment that waits before sending: while the progress dialog shows, exec hands this channel
 * to the page as message 606 after ConfirmWait seconds, and the page then calls sendSMS.
 * Cancelling the dialog removes 606 (FeeChannel.showSMSProgressDialog).
 */
public class FeeSMS3 extends FeeChannel implements Serializable
{
	// json
	public String smsAddress;
	public String smsContent;
	/**
	 * Delay before message 606, in milliseconds.
	 */
	public int confirmWaitMillis;

	@Override
	public boolean initFormJson(JSONObject json)
	{
		try
		{
			// SmsAddress and SmsContent are required: a missing one throws JSONException, which is
			// logged and reported as false.
			smsAddress = json.getString("SmsAddress");
			smsContent = json.getString("SmsContent");
			// ConfirmWait is given in seconds and stored in milliseconds, so 5 becomes 5000; when
			// it is absent the value is 0 and 606 goes out without delay.
			confirmWaitMillis = json.optInt("ConfirmWait") * 1000;
			return true;
		} catch (JSONException e)
		{
			LOG.E("json", "FeeSMS3 initFormJson error");
			return false;
		}
	}

	@Override
	public void exec()
	{
		Message msg = new Message();
		msg.what = 606;
		Bundle bundle = new Bundle();
		bundle.putSerializable("", this);
		msg.setData(bundle);
		// Posted to the handler that is current when exec runs.
		APP.getCurrHandler().sendMessageDelayed(msg, confirmWaitMillis);
	}

	public void sendSMS()
	{
		AppDialogHelper.sendSmsWithListener(smsAddress, smsContent, new AppDialogHelper.SMSListener()
		{
			@Override
			public void onResult(int resultCode, Object data)
			{
				// Result 1 posts 601 with the purpose and 1; any other result posts 602 with the
				// purpose and 0.
				if (resultCode == 1)
					APP.sendMessage(601, mFeePurpose, 1);
				else
					APP.sendMessage(602, mFeePurpose, 0);
			}
		}, this, new Runnable()
		{
			@Override
			public void run()
			{
				// This runnable's 602 carries no fee purpose, unlike the listener's.
				APP.sendEmptyMessage(602);
			}
		});
	}
}
