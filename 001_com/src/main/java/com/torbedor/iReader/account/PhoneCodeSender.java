/*
 * Asks the server to send a verification code to a phone number by SMS or by voice call, and
 * reports the result through a CodeCallback. sendCode builds the form (optional country code,
 * phone, mode, flag), signs it, calls onStart and posts it. parseResponse fills resultCode,
 * message, interval and remains from the reply, and these are then passed to the callback.
 * setCountryCode and setCallback only affect calls made after them.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * 手机验证码发送器
 */
public class PhoneCodeSender
{
	/** 获取验证码HTTP请求 */
	private StatisticsHttpRequest httpRequest;
	/** 结果码 */
	private int resultCode;
	/** 返回消息 */
	private String message;
	/** 频率限制 */
	private int interval;
	/** 剩余短信 */
	private int remains;
	private CodeCallback callback;
	/** 手机验证码 */
	public static final int MODE_SMS = 0;
	/** 电话验证码 */
	public static final int MODE_PHONE = 1;

	/**
	 * 获取手机验证码
	 * 
	 * @param phoneNumber
	 *            手机号
	 * @param transMode
	 *            发送方式，0 短信 1 电话
	 * @param flag
	 *            请求标记，true 传 1，false 传 0
	 */
	public void sendCode(String phoneNumber, final int transMode, boolean flag)
	{
		Map<String, String> params = new ArrayMap<String, String>();
		// country_code is sent only after setCountryCode has been given a non-empty value.
		if (!TextUtils.isEmpty(countryCode))
		{
			params.put(CodeRequestKeys.COUNTRY_CODE, countryCode);
		}
		params.put(CodeRequestKeys.PHONE, phoneNumber);
		params.put(CodeRequestKeys.TRANS_MODE, String.valueOf(transMode));
		// For example, flag true sends flag=1 and false sends flag=0; transMode goes as its
		// decimal string, "0" or "1".
		params.put(CodeRequestKeys.FLAG, flag ? CodeRequestKeys.VALUE_TRUE
				: CodeRequestKeys.VALUE_FALSE);
		/** 对登录参数进行签名 */
		BaseAccountLogin.signParams(params);
		httpRequest = new StatisticsHttpRequest(new ResponseCallback()
		{
			@Override
			public void onHttpEvent(int actionId, Object param)
			{
				if (actionId == 0)
				{
					/** 网络请求失败通知客户端 */
					if (callback != null)
					{
						// On network failure, message and interval are those of the last parsed
						// reply: null and 0 on a fresh instance.
						callback.onResult(false, -1, message, transMode, interval);
					}
				}
				else if (actionId == 5)
				{
					/** 解析结果并通知客户端 */
					String rs = (String) param;
					boolean success = parseResponse(rs);
					if (callback != null)
					{
						callback.onResult(success, resultCode, message, transMode, remains);
					}
				}
			}
		});
		/** 发送前通知上层 */
		if (callback != null)
		   callback.onStart();
		httpRequest.postFormByChannel(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PCODE_GET), params);
	}

	private String countryCode;

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	/** 设置发送状态监听器 */
	public void setCallback(CodeCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * 解析服务端发送结果
	 */
	private boolean parseResponse(String response)
	{
		boolean ok = false;
		try
		{
			JSONObject json = new JSONObject(response);
			// A missing or non-numeric code throws, so the method returns false and resultCode
			// keeps its previous value.
			resultCode = json.getInt(CodeResponseKeys.CODE);
			message = json.optString(CodeResponseKeys.MSG);
			JSONObject body = json.optJSONObject(CodeResponseKeys.BODY);
			// Missing interval or remains entries default to 120.
			interval = body.optInt(CodeResponseKeys.INTERVAL, 120);
			remains = body.optInt(CodeResponseKeys.REMAINS, 120);
			if (resultCode == 0)
				ok = true;
		}
		catch (Exception e)
		{
			ok = false;
		}
		return ok;
	}

	static enum CodeChannel
	{
		sms, phone
	}

	class CodeRequestKeys
	{
		// 请求参数
		static final String PHONE = "phone";
		static final String TRANS_MODE = "trans_mode";
		static final String FLAG = "flag";
		static final String COUNTRY_CODE = "country_code";
		// 请求参数值
		static final String VALUE_TRUE = "1";
		static final String VALUE_FALSE = "0";
	}

	class CodeResponseKeys
	{
		static final String CODE = "code";
		static final String MSG = "msg";
		static final String BODY = "body";
		static final String INTERVAL = "interval";
		static final String REMAINS = "remains";
	}
}
