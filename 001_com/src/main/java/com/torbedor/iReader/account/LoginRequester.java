/*
 * Logs an account in by one of several login types and reports start and result to a
 * LoginCallback. login chooses the endpoint and records loginType and loginParam on the inherited
 * state. buildParams then builds the type-specific form (phone plus verification code,
 * RSA/AES-wrapped password, or authorization code), merges extraParams and signs it. The form is
 * posted with the shared httpCallback, which parses replies through the inherited
 * parseLoginResponse and forwards resultCode, message, pcodeSid, isNewlyBound and isMerged. Events
 * are dropped whenever isSynced() is false. setListener, setMergeMe and setExtraParams take effect
 * only for requests started after they are called.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.AesUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 帐号登录器
 */
public class LoginRequester extends BaseAccountLogin
{
	/** Http请求  */
	private StatisticsHttpRequest httpRequest;
	/** 自定义参数列表 */  
	private Map<String, String> extraParams;	
	
	/**
	 * May be null; it receives onLoginStart just before the post and onLoginResult from
	 * httpCallback.
	 */
	private LoginCallback listener;

	private Map<String,String> resultMap;
	// 是否合并为登陆的帐号
	private boolean mergeMe;
	
	/**
	 * Set by a Forget login; buildParams then sends is_bindme as 0 instead of 1.
	 */
	private boolean isForget;
	/**
	 * 登录
	 * @param type 登录类型
	 * @param loginName 登录名
	 * @param loginCode 密码、验证码或授权码
	 * @param extra 需绑定手机或需验证时的用户名
	 */
	public void login(LoginType type, String loginName, String loginCode, String extra)
	{
		// An empty name or code returns silently: the listener gets neither onLoginStart nor
		// onLoginResult.
		if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(loginCode))
		{
			return;
		}
		// Called before the request is issued; httpCallback ignores both failure and reply events
		// when isSynced() is false.
		markSynced();

		String url = null;
		switch (type)
		{
		case Phone:
			this.loginParam = loginName;
			this.loginType = LoginType.Phone;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
			break;
		case TorbedorId:
			this.loginParam = loginName;
			this.loginType = LoginType.TorbedorId;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_LOGIN);
			break;
		// Unlike the other cases, AuthCode leaves loginParam unchanged.
		case AuthCode:
			this.loginType = LoginType.AuthCode;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHCODE_LOGIN);
			break;
		case Forget:
			this.loginParam = loginName;
			isForget = true;
			this.loginType = LoginType.Forget;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
			break;
		case ChangePwd:
			this.loginParam = loginName;
			this.loginType = LoginType.ChangePwd;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
			break;
		case BundPhone:
			this.loginParam = loginName;
			this.loginType = LoginType.BundPhone;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
			break;
		case NeedBindPhone:
			this.loginParam = loginName;
			// NeedBindPhone also keeps extra as pendingUserName.
			this.pendingUserName = extra;
			this.loginType = LoginType.NeedBindPhone;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
        	break;
		case NeedVerify:
			this.loginParam = loginName;
			this.loginType = LoginType.NeedVerify;
			url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
        	break;
		}
		// Each case sets loginType to the same value as type, so passing type here gives the same
		// form.
		Map<String, String> params = this.buildParams(type, loginName,
				loginCode, extra);
		httpRequest = new StatisticsHttpRequest(httpCallback);
		/** 开始登录 */
		if (listener != null)
		    listener.onLoginStart();
		// 日志中不写入验证码、授权码和密码数据
		Map<String, String> logParams = new HashMap<String, String>(params);
		// The secrets are removed only from the copy used for the log; params still carries them
		// to the server. For a TorbedorId login the whole data field, which holds the wrapped
		// password, is left out of the log.
		logParams.remove(PhoneLoginKeys.PCODE);
		logParams.remove(AuthCodeLoginKeys.AUTH_CODE);
		logParams.remove(PasswordLoginKeys.DATA);
		LOG.log2File(url, logParams);
		httpRequest.postFormByChannel(url, params);
	}

	public Map<String,String> currentUserName()
	{
		return resultMap;
	}
	

	public void setExtraParams(Map<String, String> extraParams)
	{
		this.extraParams = extraParams;
	}
	
	/** 设置登录状态监听 */
	public void setListener(LoginCallback listener)
	{
		this.listener = listener;
	}
	
	public void setMergeMe(boolean mergeMe)
	{
		this.mergeMe = mergeMe;
	}

	/**
	 * 根据所传参数，构建账号登录POST请求参数
	 */
	private Map<String, String> buildParams(LoginType type, 
			String loginName, String loginCode, String extra)
	{
		Map<String, String> map = new ArrayMap<String, String>();
		switch (type)
		{
		case Phone:
		case Forget:
		case ChangePwd:
		case BundPhone:
		case NeedBindPhone:
		// All six phone-code types share one form; they differ only in is_bindme, is_mergeme and
		// the user name fields below.
		case NeedVerify:
			// 手机号
			map.put(PhoneLoginKeys.PHONE, loginName);
			// 验证码
			map.put(PhoneLoginKeys.PCODE, loginCode);
			map.put(PhoneLoginKeys.VER, "1.0");
			map.put(PhoneLoginKeys.CHANNEL_ID, Device.CHANNEL_ID);
			map.put(PhoneLoginKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
			map.put(PhoneLoginKeys.IMEI, DeviceInfor.getIMEI());
			map.put(PhoneLoginKeys.DEVICE, DeviceInfor.mModelNumber);
			if (isForget) 
			    map.put(PhoneLoginKeys.IS_BINDME, "0");
			else
			    map.put(PhoneLoginKeys.IS_BINDME, "1");
			if(mergeMe)
				map.put(PhoneLoginKeys.IS_MERGEME, "1");
			// NeedBindPhone and NeedVerify add verify_login=1 and send extra as user_name in place
			// of the current account's user name.
			if (type != LoginType.NeedBindPhone && type != LoginType.NeedVerify)
			    map.put(PhoneLoginKeys.USER_NAME, Account.getInstance().getUserName());
			else
			{
			    map.put(PhoneLoginKeys.VERIFY_LOGIN, "1");
			    map.put(PhoneLoginKeys.USER_NAME, extra);
			}
			break;
		case TorbedorId:
			try
			{
				// A fresh AES key encrypts {"password": loginCode}, and the AES key is itself
				// RSA-encrypted with the embedded key. Both go into one JSON string, under AesKey
				// and Data, sent as the data field.
				String aesKey = AesUtil.generateKey();
				String encAesKey = RsaUtil.encrypt(
						aesKey, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
				JSONObject jsonReq = new JSONObject();
				jsonReq.put(PhoneLoginKeys.AES_KEY, encAesKey);
				JSONObject json = new JSONObject();
				json.put(PasswordLoginKeys.PASSWORD, loginCode);
				jsonReq.put("Data",
						AesUtil.encrypt(json.toString(), aesKey));
				map.put(PasswordLoginKeys.DATA, jsonReq.toString());
			}
			catch (Exception e)
			{
				// 加密出错时不带密码数据继续
			}

			// 用户名
			map.put(PasswordLoginKeys.USER_NAME, loginName);
			map.put(PasswordLoginKeys.IMEI, DeviceInfor.getIMEI());
			map.put(PasswordLoginKeys.VER, "1.0");
			map.put(PasswordLoginKeys.CHANNEL_ID, Device.CHANNEL_ID);
			map.put(PasswordLoginKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
			map.put(PasswordLoginKeys.DEVICE, DeviceInfor.mModelNumber);
			// 合并登陆帐号标记
			if(mergeMe)
				map.put(PasswordLoginKeys.IS_MERGEME, "1");
			break;
		case AuthCode:
			// 用户名
			map.put(AuthCodeLoginKeys.USER_NAME, loginName);
			// 登录授权码
			map.put(AuthCodeLoginKeys.AUTH_CODE, loginCode);
			map.put(AuthCodeLoginKeys.IMEI, DeviceInfor.getIMEI());
			map.put(AuthCodeLoginKeys.VER, "1.0");
			map.put(AuthCodeLoginKeys.CHANNEL_ID, Device.CHANNEL_ID);
			map.put(AuthCodeLoginKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
			// AuthCode always sends is_mergeme=1 whatever setMergeMe chose, along with
			// refresh_mytoken=0 and p1 set to the current user id.
			map.put(AuthCodeLoginKeys.REFRESH_MYTOKEN, "0");
			map.put(AuthCodeLoginKeys.IS_MERGEME, "1");
			map.put(AuthCodeLoginKeys.PARAM_P1, Account.getInstance().getUserId());
			break;
		}
		// Added for every type. extraParams are merged afterwards, so they can replace any key,
		// encrypt_method included.
		map.put("encrypt_method", "1");
		if (extraParams != null && !extraParams.isEmpty()) 
		    map.putAll(extraParams);
		// Signing runs last, so the signature covers extraParams too; any key put after this point
		// would not be signed.
		BaseAccountLogin.signParams(map);
		return map;
	}
	
	
	private ResponseCallback httpCallback = new ResponseCallback()
	{
		@Override
		public void onHttpEvent(int actionId, Object param)
		{
			if (actionId == 0) // 网络请求失败
			{
				// A network failure reports resultCode -1, a null response, and whatever message
				// the base class already holds.
				if(!isSynced())
					return;
				if(listener!=null)
					listener.onLoginResult(false,null, -1, message, null, false, false);
			}
			else if (actionId == 5) // 服务器返回结果
			{
				if(!isSynced())
					return;
				
				String urlStr = (String) param;
				/** 解析服务端返回结果*/
				boolean success = parseLoginResponse(urlStr);
				/** 如果有监听器通知结果*/
				if (listener != null)
				{
					// The raw reply string is passed along with the parsed fields, so the listener
					// can read data parseLoginResponse does not extract.
					listener.onLoginResult(success, urlStr, resultCode, message, pcodeSid, isNewlyBound, isMerged);
				}
			}
		}
	};

	class PhoneLoginKeys
	{
		// 手机号登录请求参数
		static final String PHONE = "phone";
		static final String PCODE = "pcode";
		static final String VER = "ver";
		static final String CHANNEL_ID = "channel_id";
		static final String VERSION_ID = "version_id";
		static final String IMEI = "imei";
		static final String DEVICE = "device";
		static final String IS_BINDME = "is_bindme";
		static final String IS_MERGEME = "is_mergeme";
		static final String USER_NAME = "user_name";
		static final String VERIFY_LOGIN = "verify_login";
		// 请求参数名称
		static final String AES_KEY = "AesKey";
	}
	
	class PasswordLoginKeys
	{
		// 阅读ID和密码登录请求参数
		static final String USER_NAME = "user_name";
		// 请求参数名称
		static final String PASSWORD = "password";
		static final String IMEI = "imei";
		static final String VER = "ver";
		static final String CHANNEL_ID = "channel_id";
		static final String VERSION_ID = "version_id";
		static final String DEVICE = "device";
		static final String IS_MERGEME = "is_mergeme";
		static final String DATA = "data";
	}

	class AuthCodeLoginKeys
	{
		// 授权码登录请求参数
		static final String USER_NAME = "user_name";
		static final String AUTH_CODE = "auth_code";
		static final String IMEI = "imei";
		static final String VER = "ver";
		static final String CHANNEL_ID = "channel_id";
		static final String VERSION_ID = "version_id";
		static final String REFRESH_MYTOKEN = "refresh_mytoken";
		static final String IS_MERGEME = "is_mergeme";
		static final String PARAM_P1 = "p1";
		static final String DEVICE = "device";
	}
}
