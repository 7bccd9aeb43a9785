/*
 * Fetches the logged-in user's profile and reports it to an AccountLoginListener as a Bundle.
 * fetchUserInfo builds signed parameters (user name, session id, timestamp), calls onStart and
 * posts them. On a reply, parseResponse stores the body in Account through updateProfile and, when
 * a listener is set, copies nick, avatar, phone and sex into the Bundle and calls onFinish(true).
 * A failure calls onFinish(false) with errno, and for server errors also errmsg.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 用户信息获取器
 */
public class UserInfoFetcher
{

	/** Http请求 */
	private StatisticsHttpRequest httpRequest;
	/** 监听器 */
	private AccountLoginListener callback;
	

	/**
	 * 获取用户信息
	 */
	public void fetchUserInfo()
	{
		/** 获取用户信息并请求服务端 */ 
		Map<String, String> params = this.buildParams();
		StatisticsHttpRequest request = new StatisticsHttpRequest(new ResponseCallback(){
			@Override
			public void onHttpEvent(int actionId, Object param)
			{
				if(actionId == 0)
				{
					/** 请求失败通知监听器 */
					if(callback!=null)
					{
						Bundle bu = new Bundle();
						// A network failure reports errno -1 and sets no errmsg key.
						bu.putInt("errno", -1);
						callback.onFinish(false,bu);
					}
				}
				else if(actionId == 5)
				{
					/** 请求成功并解析 */
					String json = (String) param;
					parseResponse(json);
				}
			}
		});
		if(callback!=null)
		    callback.onStart();
		request.postFormByChannel(URL.appendURLParamNoSign(URL.URL_ACCOUNT_USER_INFO), params);
	}
	
	public void setCallback(AccountLoginListener callback)
	{
		this.callback = callback;
	}

	/**
	 * 构建获取用户信息的参数
	 */
	protected Map<String, String> buildParams()
	{
		// Keys sort as session_id, timestamp, user_name; sign is added after the string is built,
		// so it is not part of its own input.
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put(UserInfoRequestKeys.USER_NAME, Account.getInstance()
				.getUserName());
		params.put(UserInfoRequestKeys.SESSION_ID, Account.getInstance()
				.getSessionId());
		params.put(UserInfoRequestKeys.TIMESTAMP, String.valueOf(System
				.currentTimeMillis()));
		String str = Util.getSortedParamStr(params);
		params.put(UserInfoRequestKeys.SIGN, Account.getInstance()
				.encryptWithKey(str));
		return params;
	}

	/**
	 * 解析服务端返回结果
	 * 
	 * @param json
	 *            阅读用户信息JSON字串
	 */
	protected boolean parseResponse(String json)
	{
		int errno = 0;
		String errmsg = "";
		Bundle bu = new Bundle();
		try
		{
			JSONObject jsonRsp = new JSONObject(json);
			// errno stays 0 if the JSON cannot be parsed or code is missing, so a malformed reply
			// reports failure with errno 0.
			errno = jsonRsp.getInt(UserInfoResponseKeys.CODE);
			if (errno == 0)
			{ // 返回用户信息
				JSONObject bodyJson = jsonRsp
						.getJSONObject(UserInfoResponseKeys.BODY);
				// getJSONObject throws rather than returning null when body is missing, so that
				// case reaches the catch and is reported as failure with errno 0.
				if (bodyJson != null)
				{
					// The profile is stored even when no listener is set; the Bundle is built only
					// for a listener.
					Account.getInstance().updateProfile(bodyJson.toString());
					if (callback != null)
					{
						parseUserInfo(bodyJson.toString(), bu);
						callback.onFinish(true, bu);
					}
					return true;
				}
			}
			else
			{
				// errmsg is filled only for a nonzero code; every other failure sends an empty
				// string.
				errmsg = jsonRsp.optString(UserInfoResponseKeys.MSG);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (callback != null)
		{
			bu.putInt("errno", errno);
			bu.putString("errmsg", errmsg);
			callback.onFinish(false, bu);
		}
		return false;
	}
	
	private void parseUserInfo(String json, Bundle bu) {
		try {
			JSONObject jsonRsp = new JSONObject(json);

			String nick = jsonRsp.optString(UserInfoResponseKeys.NICK);
			String avatar = jsonRsp.optString(UserInfoResponseKeys.AVATAR);
			try {
				// For these avatar URLs the size suffix is swapped: "x/40" becomes "x/100", and
				// anything after the last "/40" is dropped. When "/40" is absent, lastIndexOf
				// gives -1, substring throws, and the catch restores the original URL.
				if (!StringUtil.isEmpty(avatar) && avatar.contains("q.qlogo.cn/qqapp")) {
					int lastIndex = avatar.lastIndexOf("/40");
					String avatarPrefix = avatar.substring(0, lastIndex);
					avatar = avatarPrefix + "/100";
				}
			} catch (Exception e) {
				avatar = jsonRsp.optString(UserInfoResponseKeys.AVATAR);
				LOG.e(e);
			}

			String phone = jsonRsp.optString(UserInfoResponseKeys.PHONE);
			// Read under the upper-case key "SEX"; optInt gives 0 when it is absent.
			int sex = jsonRsp.optInt(UserInfoResponseKeys.SEX);

			bu.putString("nick", nick);
			bu.putString("avatar", avatar);
			bu.putString("phone", phone);
			bu.putInt("sex", sex);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class UserInfoRequestKeys
	{
		// 用户信息请求参数
		static final String USER_NAME = "user_name";
		static final String SESSION_ID = "session_id";
		static final String TIMESTAMP = "timestamp";
		static final String SIGN = "sign";
	}

	class UserInfoResponseKeys
	{
		// 用户信息返回参数
		static final String CODE = "code";
		static final String MSG = "msg";
		static final String BODY = "body";
		static final String PHONE = "phone";
		static final String SEX = "SEX";
		static final String NICK = "nick";
		static final String AVATAR = "avatar";
	}
}
