/*
 * Registers this device with the account server in two phases and stores the returned identity in
 * Account. currentUserName posts the first request, throttled through a static timestamp; its
 * handler parses the reply and, on any failure, calls autoRegister, which posts the same signed
 * parameters to a second URL. A network error in either phase retries autoRegister until
 * retryCount reaches MAX_RETRY_COUNT, then reports failure to the listener. Before Account is
 * updated, both parsers let accountChangeCallback veto the switch.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountRegister extends BaseAccountLogin
{
    /**
     * Minimum gap, 120000 ms (two minutes), between accepted starts of registration.
     */
    private static final int REGISTER_INTERVAL_MS = 120000;
    /**
     * Caps network-error retries. retryCount is one per-instance counter shared by both phases, so
     * with a cap of 3 the fourth network error reports onComplete(false, -1).
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Static, so the throttle spans every AccountRegister instance; autoRegister also overwrites
     * it.
     */
    private static long lastRegisterTime = 0;
    
    /**
     * Form field names, used for both the register and the auto-register request bodies.
     */
    class RegisterParams
    {
        static final String KEY_IMEI           = "imei";
        static final String KEY_DEVICE         = "device";
        static final String KEY_CLIENT_ID      = "client_id";
        static final String KEY_CHANNEL_ID     = "channel_id";
        static final String KEY_VERSION_ID     = "version_id";
        static final String KEY_IS_CREATE_ZYEID= "is_create_zyeid";
    }
    
    /**
     * JSON keys of the first-phase response, which carries a numeric code and a body object.
     */
    class RegisterResponseKeys
    {
        static final String KEY_CODE     = "code";
        static final String KEY_BODY     = "body";
        static final String KEY_NAME     = "name";
        static final String KEY_REG_TYPE = "reg_type";
        static final String KEY_NICK     = "nick";
        static final String KEY_ZYEID    = "zyeid";
        static final String KEY_PHONE    = "phone";
    }
    
    /**
     * JSON keys of the auto-register response, whose Status and Data wrapper is shaped differently
     * from the first phase.
     */
    class AutoRegisterResponseKeys
    {
        static final String KEY_STATUS     = "Status";
        static final String VALUE_OK       = "OK";
        static final String KEY_DATA       = "Data";
        static final String KEY_USER_NAME  = "UserName";
        static final String KEY_RGT        = "Rgt";
        static final String KEY_NICK_NAME  = "NickName";
        static final String KEY_USER_TOKEN = "UserToken";
        static final String KEY_ZYEID      = "zyeid";
        static final String KEY_USER_INFO  = "userInfo";
        static final String KEY_PHONE      = "phone";
    }
    
    private StatisticsHttpRequest httpTask;
    
    private RegisterListener listener;
    
    // 网络错误时已重试的次数
    private int retryCount;
    
    /**
     * Despite its name, this starts registration and returns nothing. Math.abs means a clock set
     * back by less than the interval also rejects the call. Example: last=1,000,000 and
     * now=1,050,000 gives a gap of 50,000 < 120,000, so the call is rejected; now=1,130,000 is
     * accepted and becomes the new last time.
     */
    public void currentUserName()
    {
        long current = System.currentTimeMillis();
        // 距离上次有效请求的时间间隔太短，不允许执行
        boolean reject = Math.abs(current - lastRegisterTime) < REGISTER_INTERVAL_MS;
        if (reject)
        {
            return;
        }
        else
        {
            // 设置“上次请求”的时间
            lastRegisterTime = current;
        }
        // Each response branch below checks isSynced() before acting and returns without notifying
        // the listener when it is false.
        markSynced();
        httpTask = new StatisticsHttpRequest(new ResponseCallback()
        {
            @Override
            public void onHttpEvent(int type, Object data)
            {
                // Type 0 is handled as a network error and type 5 as received data; any other type
                // is ignored.
                switch (type)
                {
                    // 网络错误
                    case 0:
                        if (!isSynced()) return;
                        // 网络错误时最多重试MAX_RETRY_COUNT次
                        if (retryCount < MAX_RETRY_COUNT)
                        {
                            retryCount++;
                            // The retry goes to the auto-register URL, not back to this first
                            // request.
                            autoRegister();
                        }
                        else if (listener != null)
                        {
                            listener.onComplete(false, -1);
                        }
                        break;
                    
                    // 收到服务器返回数据
                    case 5:
                        if (!isSynced()) return;
                        // A non-zero code, a parse error or a veto all lead to autoRegister; only
                        // a fully applied result is reported here, with resultCode 0.
                        boolean success = parseRegisterResponse((String) data);
                        if (success)
                        {
                            if (listener != null)
                            {
                                listener.onComplete(success, resultCode);
                            }
                        }
                        else
                        {
                            // 注册失败时改用自动注册
                            autoRegister();
                        }
                        break;
                }
            }
        });
        // onStart fires here and again each time autoRegister runs, so one call can produce
        // several onStart events before onComplete.
        Map<String, String> params = buildRegisterParams();
        if (listener != null)
        {
            listener.onStart();
        }
        // 第一步：调用注册API
        httpTask.postFormByChannel(URL.appendURLParamNoSign(URL.URL_ACCOUNT_REGIST), params);
    }
    
    public void setListener(RegisterListener listener)
    {
        this.listener = listener;
    }
    
    private Map<String, String> buildRegisterParams()
    {
        Map<String, String> params = new ArrayMap<>();
        params.put(RegisterParams.KEY_IMEI, DeviceInfor.getIMEI());
        params.put(RegisterParams.KEY_CLIENT_ID, Account.getInstance().getUserId());
        params.put(RegisterParams.KEY_CHANNEL_ID, Device.CHANNEL_ID);
        params.put(RegisterParams.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(RegisterParams.KEY_DEVICE, DeviceInfor.mModelNumber);
        // 注册时同时创建zyeid
        params.put(RegisterParams.KEY_IS_CREATE_ZYEID, "1");
        // Runs after every field has been put, so the map passed to signParams is complete.
        signParams(params);
        return params;
    }
    
    private boolean parseRegisterResponse(String response)
    {
        try
        {
            JSONObject obj = new JSONObject(response);
            // resultCode is set before the check so the listener can see the server's code; a
            // missing "code" key throws and is caught below as a failure.
            resultCode = obj.getInt(RegisterResponseKeys.KEY_CODE);
            // 注册失败
            if (resultCode != 0) return false;
            
            // 解析注册返回结果
            JSONObject body = obj.getJSONObject(RegisterResponseKeys.KEY_BODY);
            // name and reg_type are required because getString throws when they are absent; the
            // optional fields default to "".
            String name = body.getString(RegisterResponseKeys.KEY_NAME);
            String regType = body.getString(RegisterResponseKeys.KEY_REG_TYPE);
            String nickName = body.optString(RegisterResponseKeys.KEY_NICK, "");
            String zyid = body.optString(RegisterResponseKeys.KEY_ZYEID, "");
            String phoneNum = body.optString(RegisterResponseKeys.KEY_PHONE, "");
            
            if (accountChangeCallback != null)
            {
                String oldUserName = Account.getInstance().getUserName();
                String newUserName = name;
                // A veto returns false, which sends the caller on to autoRegister, where the
                // callback is asked again with that reply's user name.
                boolean canContinue = accountChangeCallback.onBeforeAccountChange(oldUserName, newUserName);
                if (!canContinue) return false;
            }
            
            // The token is passed as "" because this response carries none; the auto-register path
            // passes its UserToken in the same position.
            Account.getInstance().updateUserInfo(null, name, regType, nickName, "", phoneNum);
            Account.getInstance().setZyeid(zyid);
            
        }
        catch (Exception e)
        {
            LOG.e(e);
            return false;
        }
        return true;
    }
    
    private void autoRegister()
    {
        // Refreshing the timestamp on every retry also pushes back the next accepted
        // currentUserName call by the full interval.
        lastRegisterTime = System.currentTimeMillis();
        markSynced();
        httpTask = new StatisticsHttpRequest(new ResponseCallback()
        {
            @Override
            public void onHttpEvent(int type, Object data)
            {
                switch (type)
                {
                    // 网络错误
                    case 0:
                        if (!isSynced()) return;
                        // 网络错误时最多重试MAX_RETRY_COUNT次
                        if (retryCount < MAX_RETRY_COUNT)
                        {
                            retryCount++;
                            autoRegister();
                        }
                        else if (listener != null)
                        {
                            listener.onComplete(false, -1);
                        }
                        break;
                    
                    // 收到服务器返回数据
                    case 5:
                        if (!isSynced()) return;
                        // Unlike the first phase, both success and failure reach the listener.
                        // This parser never sets resultCode, so the listener gets whatever value
                        // was last set elsewhere.
                        boolean success = parseAutoRegisterResponse((String) data);
                        if (listener != null)
                        {
                            listener.onComplete(success, resultCode);
                        }
                        break;
                }
            }
        });
        Map<String, String> params = buildRegisterParams();
        if (listener != null)
        {
            listener.onStart();
        }
        // 第二步：调用自动注册API
        httpTask.postFormByChannel(URL.appendURLParamNoSign(URL.URL_AUTO_REGISTER), params);
    }
    
    private boolean parseAutoRegisterResponse(String response)
    {
        try
        {
            JSONTokener jsonTokener = new JSONTokener(response);
            // If the reply is valid JSON but not an object, such as an array, the cast throws and
            // the catch returns false.
            JSONObject json = (JSONObject) jsonTokener.nextValue();
            String status = json.getString(AutoRegisterResponseKeys.KEY_STATUS);
            // The status is compared case-insensitively, so "ok" also passes.
            boolean valid = status != null && status.equalsIgnoreCase(AutoRegisterResponseKeys.VALUE_OK);
            if (!valid) return false;
            
            JSONObject data = json.getJSONObject(AutoRegisterResponseKeys.KEY_DATA);
            String userName = data.getString(AutoRegisterResponseKeys.KEY_USER_NAME);
            String rgt = data.getString(AutoRegisterResponseKeys.KEY_RGT);
            String nickName = data.optString(AutoRegisterResponseKeys.KEY_NICK_NAME,"");
            String token = data.optString(AutoRegisterResponseKeys.KEY_USER_TOKEN, "");
            String zyid = data.optString(AutoRegisterResponseKeys.KEY_ZYEID, "");
            // The phone number sits one level down, in userInfo; if that object is absent,
            // phoneNum stays "".
            JSONObject userInfo = data.optJSONObject(AutoRegisterResponseKeys.KEY_USER_INFO);
            String phoneNum = "";
            if (userInfo != null)
            {
                phoneNum = userInfo.optString(AutoRegisterResponseKeys.KEY_PHONE, "");
            }
            
            if (accountChangeCallback != null)
            {
                String oldUserName = Account.getInstance().getUserName();
                String newUserName = userName;
                boolean canContinue = accountChangeCallback.onBeforeAccountChange(oldUserName, newUserName);
                if (!canContinue) return false;
            }
            
            Account.getInstance().updateUserInfo(null, userName, rgt, nickName, token, phoneNum);
            Account.getInstance().setZyeid(zyid);
            
        }
        catch (Exception e)
        {
            LOG.e(e);
            return false;
        }
        return true;
    }
}
