/*
 * Base type for one payment channel: a subclass fills its fields from a server answer in
 * initFormJson, returning false when the answer lacks what it needs, and exec then starts the
 * payment. mFeePurpose is passed on in SMS result messages.
 */
package com.torbedor.iReader.core.fee;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppDialogHelper;

import org.json.JSONObject;

abstract public class FeeChannel
{
	public static final int FEE_PURPOSE_ORDER = 1;
	public static final int FEE_PURPOSE_RECHARGE = 2; // 充值

	/**
	 * {@link #FEE_PURPOSE_ORDER} or {@link #FEE_PURPOSE_RECHARGE}
	 */
	public int mFeePurpose;

	public FeeChannel()
	{
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	abstract public boolean initFormJson(JSONObject json);

	abstract public void exec();

	/**
	 * Cancelling this progress dialog aborts the pending SMS send, drops any queued message 606
	 * and posts 603, so an SMS flow can be stopped from the dialog.
	 */
	public void showSMSProgressDialog(String msgString)
	{
		APP.showProgressDialog(msgString, new APP.ProgressCancelListener()
		{
			{
				if (Boolean.FALSE)
					System.out.println(Predicate.class);
			}

			@Override
			public void onCancel(Object obj)
			{
				AppDialogHelper.cancelSms();
				APP.removeMessage(606);
				APP.sendEmptyMessage(603);
			}
		}, null);
	}
}
