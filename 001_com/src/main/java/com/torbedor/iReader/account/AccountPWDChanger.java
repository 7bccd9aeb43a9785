/*
 * Sends password reset and change requests to the account server and reports the outcome to a
 * PasswordChangeCallback. Each request method builds a form map and hides the password fields in
 * an envelope: a fresh AES key encrypts the JSON payload, and the embedded RSA public key encrypts
 * that AES key. The method then runs signParams from BaseAccountLogin over the map and posts it
 * asynchronously. A single shared callback parses the reply with parseLoginResponse and forwards
 * the result to the listener. setListener has to be called before a request, or onStart and
 * onResult go nowhere.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.AesUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import org.json.JSONObject;

public class AccountPWDChanger extends BaseAccountLogin
{

	/**
	 * Replaced on every request, so it only ever refers to the most recently started post.
	 */
	private StatisticsHttpRequest httpTask;

	/**
	 * May be null. Every use is null-checked, so requests are still sent without a listener.
	 */
	private PasswordChangeCallback listener;

	public AccountPWDChanger(){
		
	}

    /**
     *  通过pcode的sid来重置密码
     * @param pcodeSid
     * @param password
     */
    public void resetPasswordByPcodeSid(String pcodeSid, String password) {
        // Sends only the pcode sid, the encrypted data and the encrypt flag. The session, device,
        // version and channel fields that the other two methods add are not included here.
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put(RequestKeys.PCODE_SID, pcodeSid);
        try
        {
            JSONObject jsonBody = new JSONObject();
            // A new AES key is made per request. "AesKey" carries it RSA-encrypted, and "Data"
            // carries {"password": ...} encrypted with it.
            String aesKey = AesUtil.generateKey();
            String aesKeyRsaed = RsaUtil.encrypt(aesKey, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
            jsonBody.put("AesKey", aesKeyRsaed);
            JSONObject jsonData = new JSONObject();
            jsonData.put(RequestKeys.PASSWORD, password);
            jsonBody.put("Data", AesUtil.encrypt(jsonData.toString(), aesKey));
            map.put("data", jsonBody.toString());
        } catch (Exception e)
        {
            //理论上这里不会发生
        }
        // signParams runs after every field is already in the map, so it sees the complete
        // request. A field put afterwards would still be posted but would not pass through
        // signParams.
        map.put(RequestKeys.ENCRYPT_METHOD, "1");
        signParams(map);
        // onStart fires before the post, so a listener can show progress before any onResult
        // arrives.
        httpTask = new StatisticsHttpRequest(callback);
        if (listener != null) listener.onStart();
        httpTask.postFormAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PASSWORD_REST), map);
    }

    /**
	 * 根据pcode的sid来修改密码
	 * 
	 * @param pcodeSid
	 * @param password
	 */
	public void changePasswordBySid(String pcodeSid,String password) {

		// A password of the wrong length stops here after a toast: no request is sent and the
		// listener gets no callbacks.
		if (!isValidPassword(password)) return;

		ArrayMap<String, String> map = new ArrayMap<String, String>();
		try
		{
			JSONObject jsonBody = new JSONObject();
			String aesKey = AesUtil.generateKey();
			String aesKeyRsaed = RsaUtil.encrypt(aesKey, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
			jsonBody.put("AesKey", aesKeyRsaed);
			JSONObject jsonData = new JSONObject();
			jsonData.put(RequestKeys.PASSWORD, password);			
			jsonBody.put("Data", AesUtil.encrypt(jsonData.toString(), aesKey));
			map.put("data", jsonBody.toString());
		} catch (Exception e)
		{
			//理论上这里不会发生
		}
		map.put(RequestKeys.PCODE_SID,pcodeSid);
		// The session id, device model, version and channel are added before signing so that
		// signParams covers them.
		map.put(RequestKeys.SESSION_ID, Account.getInstance().getSessionId());
		map.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
		map.put(RequestKeys.VERSION_ID, Device.getVersionId());
		map.put(RequestKeys.CHANNEL_ID, Device.getChannelId());
		map.put(RequestKeys.ENCRYPT_METHOD, "1");
		signParams(map);
		httpTask = new StatisticsHttpRequest(callback);
		if (listener != null) listener.onStart();
		// 会话凭据不写入日志
		ArrayMap<String, String> logParams = new ArrayMap<String, String>(map);
		logParams.remove(RequestKeys.SESSION_ID);
		logParams.remove(RequestKeys.PCODE_SID);
		LOG.log2File(URL.URL_ACCOUNT_PWD_CHANGE_SID,logParams);
		httpTask.postFormAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_SID), map);
	}

    /**
     * 修改密码
     * 
     * @param oldPwd
     * @param newPwd
     */
    public void changePasswordByOldPwd(String oldPwd, String newPwd) {

        if (!isValidPassword(newPwd)) return;

        ArrayMap<String, String> map = new ArrayMap<String, String>();
        // The account is named by its user name in plain form, while both passwords travel only
        // inside the encrypted data.
        map.put(RequestKeys.USER_NAME,Account.getInstance().getUserName());
        try
        {
            JSONObject jsonBody = new JSONObject();
            String aesKey = AesUtil.generateKey();
            String aesKeyRsaed = RsaUtil.encrypt(aesKey, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
            jsonBody.put("AesKey", aesKeyRsaed);
            JSONObject jsonData = new JSONObject();
            // The payload becomes {"old_pwd": ..., "new_pwd": ...}. Only the new password went
            // through the length check.
            jsonData.put(RequestKeys.OLD_PWD, oldPwd);
            jsonData.put(RequestKeys.NEW_PWD, newPwd);
            jsonBody.put("Data", AesUtil.encrypt(jsonData.toString(), aesKey));
            map.put("data", jsonBody.toString());
        } catch (Exception e)
        {
            //理论上这里不会发生
        }
        map.put(RequestKeys.SESSION_ID, Account.getInstance().getSessionId());
        map.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
        map.put(RequestKeys.VERSION_ID, Device.getVersionId());
        map.put(RequestKeys.CHANNEL_ID, Device.getChannelId());
        map.put(RequestKeys.ENCRYPT_METHOD, "1");
        signParams(map);
        httpTask = new StatisticsHttpRequest(callback);
        if (listener != null) listener.onStart();
        // 会话凭据不写入日志
        ArrayMap<String, String> logParams = new ArrayMap<String, String>(map);
        logParams.remove(RequestKeys.SESSION_ID);
        LOG.log2File(URL.URL_ACCOUNT_PWD_CHANGE_PWD,logParams);
        httpTask.postFormAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_PWD), map);
    }

    /**
     * One instance serves all three request methods, so the listener cannot tell which kind of
     * request finished.
     */
    private ResponseCallback callback = new ResponseCallback() {

        @Override
        public void onResult(int type, Object data) {
            // 5: 收到服务器响应；0: 请求失败
            switch (type) {
            case 5:
                // Passes the inherited resultCode and message as they stand after
                // parseLoginResponse has handled the response text.
                boolean isSuccess = parseLoginResponse((String)data);
                if(listener != null){
                	listener.onResult(isSuccess,resultCode,message);                   
                }
                break;
            case 0:
                if(listener != null){
                	// On a failed request the code is fixed at -1, and message is passed as the
                	// inherited field currently holds it.
                	listener.onResult(false,-1, message);
                }
                break;
            }
        }
    };
    
    public void setListener(PasswordChangeCallback listener) {
		this.listener = listener;
	}
    
    /**
     * Accepts 8 to 16 characters inclusive. "abcdefgh" (8) passes, while null, an empty string, or
     * a 7- or 17-character password shows the format toast and returns false.
     */
    private boolean isValidPassword(String password)
    {
    	
        if (TextUtils.isEmpty(password) || password.length() < 8 || password.length() > 16)
        {
            APP.showToast(R.string.login_pwd_format_error);
            return false;
        }
        return true;
    }

    public enum ChangeType{
       RestByPcodeSid, ChangeByOldPwd,ChangeByPcode
    }

    /**
     * Key names for the form fields and the encrypted JSON payload built by the request methods.
     */
    class RequestKeys{
        static final String PCODE_SID = "pcode_sid";
        static final String PASSWORD = "password";
        static final String USER_NAME = "user_name";
        static final String PHONE = "phone";
        static final String PCODE = "pcode";
        static final String OLD_PWD = "old_pwd";
        static final String NEW_PWD = "new_pwd";
        static final String DEVICE = "device";
        static final String SESSION_ID = "session_id";
        static final String VERSION_ID = "version_id";
        static final String CHANNEL_ID = "channel_id";
        static final String ENCRYPT_METHOD = "encrypt_method";
    }

    class ResultKeys {
        static final String CODE = "code";
        static final String MSG = "msg";
        static final String BODY = "body";
    }
}
