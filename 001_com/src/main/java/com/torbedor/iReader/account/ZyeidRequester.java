/*
 * Asks the server for the current user's zyeid and stores a non-empty value in the Account
 * singleton. requestZyeid sends a signed form post through StatisticsHttpRequest, and the response
 * handler parses the code and body, then reports to the optional callback.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;

import org.json.JSONObject;

public class ZyeidRequester {

	/**
	 * 120,000 ms, two minutes.
	 */
	private static final int TIMEOUT_MS = 60 * 1000 * 2;
	// 上次请求时间，两分钟内不重复请求
	private static long lastRequestTime = 0;

	private StatisticsHttpRequest httpChannel;
	private ZyeidCallback callback;
	private int resultCode;

	public void requestZyeid(String userName) {
		long now = System.currentTimeMillis();
		// The throttle is static, so it spans all instances; abs also blocks calls when the clock
		// moved backwards, e.g. last 1,000,000 and now 1,090,000 differ by 90,000 < 120,000, so
		// the call returns.
		if (Math.abs(now - lastRequestTime) < TIMEOUT_MS) {
			return;
		}
		// Stamped before sending, so a failed request also blocks retries for two minutes.
		lastRequestTime = now;

		httpChannel = new StatisticsHttpRequest(new ResponseCallback() {
			@Override
			public void onEvent(int msgType, Object result) {
				switch (msgType) {
				case 5: // 请求完成
					boolean success = parseZyeidResponse((String) result);
					if (callback != null) {
						callback.onResult(success, resultCode);
					}
					break;
				case 0: // 请求失败
					if (callback != null) {
						callback.onResult(false, -1);
					}
					break;
				}
			}
		});

		Map<String, String> params = buildParams(userName);
		if (callback != null) {
			callback.onStart();
		}
		httpChannel.postFormByChannel(URL.appendURLParamNoSign(URL.URL_ACCOUNT_ZYEID), params);
	}

	private Map<String, String> buildParams(String userName) {
		Map<String, String> params = new ArrayMap<String, String>();
		params.put(ZyeidRequestKeys.KEY_USER_NAME, userName);
		// signParams adds timestamp and sign after user_name, so the signature covers the user
		// name.
		BaseAccountLogin.signParams(params);
		return params;
	}

	private boolean parseZyeidResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			resultCode = json.getInt(ZyeidResponseKeys.KEY_CODE);
			// resultCode is kept for the callback; any non-zero code returns false.
			if (resultCode != 0) {
				return false;
			}
			JSONObject body = json.getJSONObject(ZyeidResponseKeys.KEY_BODY);
			String zyeid = body.getString(ZyeidResponseKeys.KEY_ZYEID);
			// An empty zyeid returns false even though resultCode is 0.
			if (!TextUtils.isEmpty(zyeid)) {
				Account.getInstance().setZyeid(zyeid);
				return true;
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return false;
	}

	class ZyeidRequestKeys {
		static final String KEY_USER_NAME = "user_name";
	}

	class ZyeidResponseKeys {
		static final String KEY_CODE = "code";
		static final String KEY_BODY = "body";
		static final String KEY_ZYEID = "zyeid";
	}
}
