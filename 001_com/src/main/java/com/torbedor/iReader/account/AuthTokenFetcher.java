/*
 * Asynchronously requests an open-platform access token for an app and reports the outcome through
 * an AuthCodeCallback. requestToken stores the callback, builds signed parameters with buildParams
 * and posts them. The response callback either handles a network failure or calls parseResponse,
 * which fills the shared token and resultCode. It then copies resultCode into the token and passes
 * both to the callback with a success flag. One token object is created per fetcher and is filled
 * again by each later call.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 使用开放平台登录接口请求授权令牌
 */
public class AuthTokenFetcher {
	/** Http请求 */
	StatisticsHttpRequest httpRequest;
	/** 授权令牌 */
	AuthToken token = new AuthToken();
	/** 返回结果码 */
	int resultCode;
	/** 回调接口 */
	AuthCodeCallback callback;
	
	/** 根据入参异步请求授权令牌 */
	public void requestToken(String appid, String packageName, String packageHash, AuthCodeCallback callback)
	{
		// Stored in a field, so if requestToken is called again before a reply arrives, both
		// replies go to the newer callback.
		this.callback = callback;
		Map<String, String> params = this.buildParams(appid, packageName, packageHash);
		String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_TOKEN);
		new StatisticsHttpRequest(new ResponseCallback()
		{
			@Override
			public void onHttpEvent(int actionId, Object param)
			{
				if (actionId == 0) // 网络请求失败
				{
					// Only a "recv timeout" failure sets resultCode to -1. Any other failure keeps
					// the value from the previous response, which is 0 on a fresh instance.
					if (param != null && param instanceof String && "recv timeout".equals(param))
					{
						resultCode = -1;
					}
					// errorno is copied into the token before each callback, so the receiver can
					// read the code from the token as well as from the argument.
					token.setErrorno(resultCode);
					if (AuthTokenFetcher.this.callback != null)
						AuthTokenFetcher.this.callback.onResult(false, resultCode, token, null);
				}
				else if (actionId == 5) // 服务器返回结果
				{
					String urlStr = (String) param;
					// parseResponse updates resultCode only once code has been read. A reply that
					// is not JSON keeps the old value and reports failure.
					boolean success = parseResponse(urlStr);
					token.setErrorno(resultCode);
					// Exactly one onResult is sent per reply, and only when a callback is set; the
					// last argument is always null here.
					if (!success && AuthTokenFetcher.this.callback != null)
					{
						AuthTokenFetcher.this.callback.onResult(false, resultCode, token, null);
					}
					else if (success && AuthTokenFetcher.this.callback != null)
					{
						AuthTokenFetcher.this.callback.onResult(true, resultCode, token, null);
					}
				}
			}
		}).postFormByChannel(url, params);
	}

	/**
	 * 初始化授权令牌请求参数
	 * 
	 * @param appid 应用标识
	 * @return 返回待POST的参数KV对
	 */
	protected Map<String, String> buildParams(String appid, String packageName, String packageHash)
	{
		// Sorted keys are app_id, package_hash, package_name, session_id, timestamp, user_name;
		// the signature covers all six.
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put(AuthTokenRequestKeys.USER_NAME, Account.getInstance()
				.getUserName());
		params.put(AuthTokenRequestKeys.SESSION_ID, Account.getInstance()
				.getSessionId());
		params.put(AuthTokenRequestKeys.TIMESTAMP, String.valueOf(System
				.currentTimeMillis()));
		params.put(AuthTokenRequestKeys.APP_ID, appid);
		params.put(AuthTokenRequestKeys.PACKAGE_NAME, packageName);
		params.put(AuthTokenRequestKeys.PACKAGE_HASH, packageHash);
		String str = Util.getSortedParamStr(params);
		params.put(AuthTokenRequestKeys.SIGN, Account.getInstance()
				.encryptWithKey(str));
		return params;
	}

	/**
	 * 解析授权令牌返回结果
	 */
	protected boolean parseResponse(String json)
	{
		boolean success = false;
		try
		{
			JSONObject jsonRsp = new JSONObject(json);
			// A missing or non-numeric code throws; success stays false and resultCode keeps its
			// prior value.
			resultCode = jsonRsp.getInt(AuthTokenResponseKeys.CODE);
			if (resultCode == 0)
			{
				JSONObject jsonBody = jsonRsp
						.getJSONObject(AuthTokenResponseKeys.BODY);
				String authOpenUid = jsonBody
						.getString(AuthTokenResponseKeys.OPEN_UID);
				String authOpenToken = jsonBody
						.getString(AuthTokenResponseKeys.ACCESS_TOKEN);
				// getLong throws when expires_in is missing, so a code-0 reply without it is
				// reported as a failure.
				long expire = jsonBody
						.getLong(AuthTokenResponseKeys.EXPIRES_IN);
				// Code 0 with an empty open_uid or access_token still fails, for example code 0
				// with uid "" gives onResult(false, 0, ...), and the token is left as it was.
				if (!TextUtils.isEmpty(authOpenUid) && !TextUtils.isEmpty(authOpenToken))
				{
					token.setUid(authOpenUid);
					token.setToken(authOpenToken);
					token.setExpire(expire);
					success = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}
	
	class AuthTokenRequestKeys
	{
		static final String USER_NAME = "user_name";
		static final String SESSION_ID = "session_id";
		static final String TIMESTAMP = "timestamp";
		static final String APP_ID = "app_id";
		static final String PACKAGE_NAME = "package_name";
		static final String PACKAGE_HASH = "package_hash";
		static final String SIGN = "sign";
	}
	
	class AuthTokenResponseKeys {
		// 授权令牌开放登录返回参数
		static final String CODE = "code";
		static final String MSG = "msg";
		static final String BODY = "body";
		static final String OPEN_UID = "open_uid";
		static final String ACCESS_TOKEN = "access_token";
		static final String EXPIRES_IN = "expires_in";
	}
}
