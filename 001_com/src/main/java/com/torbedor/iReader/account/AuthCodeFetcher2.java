/*
 * Requests an authorization code from the open-auth endpoint and blocks the calling thread until
 * the asynchronous HTTP reply has been handled. fetchAuthCode builds signed form parameters with
 * buildParams, posts them, then waits on lock. The response callback parses the reply into
 * authCode and resultCode and then calls notifyDone, which sets done and wakes the waiting thread.
 * done and the wait share one lock, so a reply that arrives before the caller starts waiting is
 * still seen.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 使用开放授权码登录接口请求授权码
 */
public class AuthCodeFetcher2 {
	/** 异步锁 */
	Object lock = new Object();
	/** 是否获取授权码完成 */
	boolean done;
	/** Http请求 */
	StatisticsHttpRequest httpRequest;
	/** 授权码 */
	String authCode;
	/** 返回结果码 */
	int resultCode;
	/** 回调接口 */
	AuthCodeCallback callback;
	
	/** 根据入参同步请求授权码 */
	public String fetchAuthCode(String appid, String packageName, String packageHash)
	{
		Map<String, String> params = this.buildParams(appid);
		String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_CODE);
		new StatisticsHttpRequest(new ResponseCallback()
		{
			@Override
			public void onHttpEvent(int actionId, Object param)
			{
				if (actionId == 0) // 网络请求失败
				{
					// A network failure assigns no result; it only releases the waiting caller.
					notifyDone();// 执行结束操作
				}
				else if (actionId == 5) // 服务器返回结果
				{
					String urlStr = (String) param;
					parseResponse(urlStr);
					notifyDone();
				}
			}
		}).postFormByChannel(url, params);
		// done is checked under the same lock notifyDone takes, so a notifyAll that fired before
		// this block is not missed. Without the check the caller would wait with no further notify
		// to wake it.
		synchronized (lock)
		{
			if (!done)
			{
				// 异步变同步，等待请求结束
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					// On interrupt the exception is only logged and the method returns at once
					// with whatever authCode holds.
					LOG.e(e);
				}
			}
		}
		// On network failure or a nonzero code nothing assigns authCode, so this returns its
		// earlier value, which is null on a fresh instance.
		return authCode;
	}
	
	/**
	 * 设置执行结束标识，并唤醒等待线程
	 */
	private void notifyDone()
	{
		synchronized (lock)
		{
			done = true;
			lock.notifyAll();
		}
	}

	/**
	 * 初始化授权码请求参数
	 * 
	 * @param appid 应用标识
	 * @return 返回待POST的参数KV对
	 */
	protected Map<String, String> buildParams(String appid)
	{
		// TreeMap keeps the keys ascending (app_id, session_id, timestamp, user_name), so the
		// string built for signing comes out in a fixed order.
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put(AuthOpenRequestKeys.USER_NAME, Account.getInstance()
				.getUserName());
		params.put(AuthOpenRequestKeys.SESSION_ID, Account.getInstance()
				.getSessionId());
		params.put(AuthOpenRequestKeys.TIMESTAMP, String.valueOf(System
				.currentTimeMillis()));
		params.put(AuthOpenRequestKeys.APP_ID, appid);
		String str = Util.getSortedParamStr(params);
		// The sign entry is added only after the string is built, so it signs the four other
		// fields and not itself.
		params.put(AuthOpenRequestKeys.SIGN, Account.getInstance()
				.encryptWithKey(str));
		return params;
	}

	/**
	 * 解析授权码返回结果
	 */
	protected boolean parseResponse(String json)
	{
		boolean success = false;
		try
		{
			JSONObject jsonRsp = new JSONObject(json);
			// getInt throws if code is missing or not numeric; the catch then leaves success false
			// and authCode untouched.
			resultCode = jsonRsp.getInt(AuthCodeResponseKeys.CODE);
			if (resultCode == 0)
			{
				JSONObject jsonBody = jsonRsp
						.getJSONObject(AuthCodeResponseKeys.BODY);
				authCode = jsonBody
						.getString(AuthCodeResponseKeys.AUTHORIZATION_CODE);
				success = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}
	
	class AuthOpenRequestKeys
	{
		static final String USER_NAME = "user_name";
		static final String SESSION_ID = "session_id";
		static final String TIMESTAMP = "timestamp";
		static final String APP_ID = "app_id";
		static final String PACKAGE_NAME = "package_name";
		static final String PACKAGE_HASH = "package_hash";
		static final String SIGN = "sign";
	}
	
	class AuthCodeResponseKeys {
		// 授权码开放登录返回参数
		static final String CODE = "code";
		static final String MSG = "msg";
		static final String BODY = "body";
		static final String AUTHORIZATION_CODE = "authorization_code";
	}
}
