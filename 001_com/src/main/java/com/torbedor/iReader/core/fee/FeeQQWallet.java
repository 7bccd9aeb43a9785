/*
 * Payment through the mobile QQ open-pay SDK: initFormJson copies the token and the signing fields
 * under "Others" and creates the SDK handle for the received appId. exec checks that the QQ app is
 * installed and supports "pay", then fills a PayApi and executes it. exec hides the progress
 * dialog on each return path, and because appId is static, the last parsed value is shared by all
 * instances.
 */
package com.torbedor.iReader.core.fee;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeQQWallet extends FeeChannel
{
	private IOpenApi openApi;
	private String serialNumber;
	private String callbackScheme;
	/**
	 * Seeded randomly once per instance, and each initFormJson takes the next value, so repeated
	 * parses on one instance give consecutive serial numbers.
	 */
	private int serialCounter = new Random().nextInt();

	private String tokenId;
	public static String appId;
	private String pubAcc; // 公众帐号
	private String pubAccHint;

	// PayApi
	private String nonce;
	private String bargainorId;
	private String timeStamp;
	private String sig;
	private String sigType;

	public FeeQQWallet()
	{
		if (Boolean.FALSE)
			System.out.println(Predicate.class);
	}

	@Override
	public boolean initFormJson(JSONObject json)
	{
		try
		{
			tokenId = json.getString("TokenId");
			JSONObject other = json.getJSONObject("Others");
			// appId is stored before the later keys are read, so a parse that fails afterwards has
			// already changed the shared value.
			appId = other.getString("appId");
			pubAcc = other.getString("");
			pubAccHint = other.getString("");
			nonce = other.getString("nonce");
			bargainorId = other.getString("bargainorId");
			timeStamp = other.getString("timeStamp");
			sig = other.getString("");
			sigType = other.getString("");
			serialNumber = String.valueOf(serialCounter++);
			callbackScheme = "qwalletpaycom.vellelor.xincao.likan";
			// Created only after every key has parsed, so a failed first parse leaves openApi
			// null, which exec treats as not ready.
			openApi = OpenApiFactory.getInstance(APP.getAppContext(), appId);
			return true;
		} catch (JSONException e1)
		{
			return false;
		}
	}

	@Override
	public void exec()
	{
		// Without a token, appId or SDK handle, exec only hides the dialog.
		if (TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(appId) || openApi == null)
		{
			APP.hideProgressDialog();
			return;
		}

		boolean isPaySupported = openApi.isMobileQQInstalled();
		boolean isPayApiSupported = openApi.isMobileQQSupportApi("pay");
		// The install check comes before the API check, so each case shows its own toast.
		if (!isPaySupported)
		{
			APP.showToast(R.string.can_not_support_qq_pay2);
			APP.hideProgressDialog();
			return;
		}
		if (!isPayApiSupported)
		{
			APP.showToast(R.string.can_not_support_qq_pay1);
			APP.hideProgressDialog();
			return;
		}

		try
		{
			PayApi api = new PayApi();
			api.appId = appId;
			api.serialNumber = serialNumber;
			api.callbackScheme = callbackScheme;
			api.tokenId = tokenId;

			api.pubAcc = pubAcc;
			api.pubAccHint = pubAccHint;
			api.nonce = nonce;
			// A non-numeric timeStamp throws NumberFormatException, which is caught and logged,
			// and no payment starts.
			api.timeStamp = Long.parseLong(timeStamp);
			api.bargainorId = bargainorId;
			api.sig = sig;
			api.sigType = sigType;

			boolean isParamsOK = api.checkParams();
			// Message 631 is posted and the request is sent only when the SDK accepts the
			// parameters; otherwise the dialog just closes.
			if (isParamsOK)
			{
				APP.sendEmptyMessage(631);
				openApi.execApi(api);
			}
		} catch (Exception e)
		{
			LOG.e(e);
		}
		APP.hideProgressDialog();
	}
}
