/*
 * Payment through the Payeco plugin: initFormJson keeps the server's "res" string as the order
 * request. exec posts message 632 and passes that request, a fixed Environment value and the app
 * package to PayecoPluginPayIn.doPay. The callback then judges the result and announces it by
 * broadcast.
 */
package com.torbedor.iReader.core.fee;

import android.content.Intent;

import com.android.internal.util.Predicate;
import com.payeco.android.plugin.PayecoPluginPayCallBack;
import com.payeco.android.plugin.PayecoPluginPayIn;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeePayeco extends FeeChannel
{
	private String upPayReq;

	public FeePayeco()
	{
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	@Override
	public boolean initFormJson(JSONObject json)
	{
		// A missing "res" key is logged and returns false, leaving upPayReq as it was.
		try
		{
			upPayReq = json.getString("res");
		} catch (Exception e)
		{
			LOG.E("FeePayeco", "payeco order fail");
			return false;
		}
		return true;
	}

	@Override
	public void exec()
	{
		try
		{
			APP.sendEmptyMessage(632);
			Map<String, String> params = new HashMap<String, String>();
			params.put("Environment", "01");
			params.put("upPay.Req", upPayReq);
			params.put("thePackageName", APP.getPackageName());

			PayecoPluginPayCallBack callBack = new PayecoPluginPayCallBack()
			{
				{
					if (Boolean.FALSE)
						System.out.println(Predicate.class);
				}

				@Override
				public void callBack(String resultStr, String errCode, String errMsg)
				{
					LOG.I("FeePayeco", "errCode:" + errCode + "    errMsg:" + errMsg + "    resultStr:" + resultStr);
					handlePayResult(resultStr, errCode, errMsg);
				}
			};

			PayecoPluginPayIn.doPay(APP.getCurrActivity(), params, callBack);

		} catch (Exception e)
		{
		}
	}

	/**
	 * Success needs errCode null or "0000" and a result whose respCode is "0000" and Status is
	 * "02"; errCode "0000" with Status "01" fails. Unparsable JSON or a missing key is logged and
	 * counts as failure, and exactly one of the two broadcasts is sent.
	 */
	private void handlePayResult(String resultStr, String errCode, String errMsg)
	{
		boolean ok = false;
		if (errCode == null || errCode.equals("0000"))
		{
			try
			{
				JSONObject jobj = new JSONObject(resultStr);
				String respCode = jobj.getString("respCode");
				String status = jobj.getString("Status");
				if ("0000".equals(respCode) && "02".equals(status))
				{
					ok = true;
				}
			} catch (JSONException e)
			{
				LOG.e(e);
			}
		}

		if (ok)
		{
			APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK"));
		} else
		{
			APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL"));
		}

	}

}
