/*
 * Logs a user in by having the phone send an SMS that carries a fresh UUID, then polling the
 * server with that UUID until it confirms, refuses, times out or is cancelled. currentUserName
 * picks the SMS number and text template by SIM carrier from SPHelper, with built-in fallbacks,
 * and hands them to AppDialogHelper.sendSms; a successful send starts an SmsLoginThread. Each poll
 * posts signed form parameters. A reply leads to another poll (network error or the resend code),
 * to success through the Handler, or to onLoginFailed. The cancelled flag, set by cancel and by
 * every failure, makes the next poll return at once.
 */
package com.torbedor.iReader.account;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.AppDialogHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;
import java.util.UUID;

public class SmsLoginHelper extends BaseAccountLogin
{
    class SmsLoginParams
    {
        static final String UNIQUE_ID = "unique_id";
        static final String IMEI = "imei";
        static final String DEVICE = "device";
        static final String CHANNEL_ID = "channel_id";
        static final String VERSION_ID = "version_id";
        static final String USER_NAME = "user_name";
        static final String IS_BINDME = "is_bindme";
        static final String VER = "ver";
    }
    
    private StatisticsHttpRequest httpTask;
    
    // 短信登录时对应的短信唯一ID
    private String uniqueId;
    
    private LoginCallback listener;
    
    private long lastRequestTime;
    
    private Handler handler;
    
    /**
     * Checked at the start of each poll; cleared only when a new login starts.
     */
    private boolean cancelled = false;
    
    // default SMS channel number
    private static final String DEFAULT_SMS_CHANNEL = "12114";
    
    // default SMS content format
    private static final String DEFAULT_SMS_CONTENT_FORMAT = "阅读#REG:%s";
    
    private static final int MSG_LOGIN_SUCCESS = 100;
    
    private static final int MSG_LOGIN_FAILED = 200;
    
    // 短信发送错误
    public static final int ERROR_SEND_FAILED = -1;
    
    // 登录超时错误
    public static final int ERROR_TIMEOUT = -2;
    
    // 服务器错误
    public static final int ERROR_SERVER = -3;
    
    public static final int ERROR_NETWORK = -4;
    
    /**
     * Server code that makes the poller ask again instead of failing.
     */
    private static final int ERROR_CODE_SMS_RESEND = 30016;
    
    public void currentUserName()
    {
        // Resets per attempt; the no-argument Handler made in initHandler binds to the calling
        // thread's Looper, so this must run on a thread that has one.
        cancelled = false;
        markSynced();
        initHandler();
        uniqueId = generateUniqueId();
        if (listener != null)
        {
            listener.onLoginStart();
        }
        // getSimType is compared with "0", "1" and "3"; an empty or unknown value keeps the
        // "unknow" keys.
        final String CMCC = String.valueOf(0);
        final String UNICOM = String.valueOf(1);
        final String TELECOM = String.valueOf(3);
        String smsChannels = "login_sms_channel_unknow";
        String smsFormats = "login_sms_format_unknow";
        String simType = DeviceInfor.getSimType();
        if (!TextUtils.isEmpty(simType))
        {
            if (UNICOM.equals(simType))
            {
                // 联通用户
                smsChannels = "login_sms_channel_unicom";
                smsFormats = "login_sms_format_unicom";
            }
            else if (TELECOM.equals(simType))
            {
                // 电信用户
                smsChannels = "login_sms_channel_telecom";
                smsFormats = "login_sms_format_telecom";
            }
            else if (CMCC.equals(simType))
            {
                // 移动用户
                smsChannels = "login_sms_channel_cmcc";
                smsFormats = "login_sms_format_cmcc";
            }
        }
        String channel = null;
        String content = null;
        try
        {
            // Any exception, such as a stored format with a bad specifier, is swallowed and leaves
            // channel or content null, and the checks below then fall back to the defaults. A
            // format without %s formats fine and simply leaves the UUID out.
            String keywords = SPHelper.getInstance().getString(smsFormats, DEFAULT_SMS_CONTENT_FORMAT);
            channel = SPHelper.getInstance().getString(smsChannels, DEFAULT_SMS_CHANNEL);
            content = String.format(keywords, uniqueId);
        }
        catch (Exception e)
        {
        }
        if (TextUtils.isEmpty(channel))
        {
            channel = DEFAULT_SMS_CHANNEL;
        }
        if (TextUtils.isEmpty(content))
        {
            content = String.format(DEFAULT_SMS_CONTENT_FORMAT, uniqueId);
        }
        LOG.E("LOG", "channel:" + channel + ",content:" + content);
        // actionId 0 reports a send failure (only when a listener is set), 1 starts polling, and
        // the final Runnable also reports a send failure.
        AppDialogHelper.sendSms(channel, content, new AppDialogHelper.SMSListener()
        {
            @Override
            public void onSmsResult(int actionId, Object obj)
            {
                if (actionId == 0 && listener != null)
                {
                    onLoginFailed(ERROR_SEND_FAILED);
                }
                else if (actionId == 1)
                {
                    new SmsLoginThread().start();
                }
            }
        }, null, new Runnable()
        {
            @Override
            public void run()
            {
                onLoginFailed(ERROR_SEND_FAILED);
            }
        });
    }
    
    public void cancel()
    {
        cancelled = true;
    }
    
    public void setListener(LoginCallback listener)
    {
        this.listener = listener;
    }
    
    private Map<String, String> buildParams()
    {
        Map<String, String> params = new ArrayMap<>();
        params.put(SmsLoginParams.VER, "1.0");
        params.put(SmsLoginParams.CHANNEL_ID, Device.CHANNEL_ID);
        params.put(SmsLoginParams.VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(SmsLoginParams.IMEI, DeviceInfor.getIMEI());
        params.put(SmsLoginParams.DEVICE, DeviceInfor.mModelNumber);
        params.put(SmsLoginParams.USER_NAME, Account.getInstance().getUserName());
        params.put(SmsLoginParams.UNIQUE_ID, uniqueId);
        params.put(SmsLoginParams.IS_BINDME, "1");
        params.put("encrypt_method", "1");
        signParams(params);
        return params;
    }
    
    private String generateUniqueId()
    {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }
    
    private class SmsLoginThread extends Thread
    {
        /**
         * Total polling window, measured from this thread's first checkTimeout call.
         */
        private static final int TIMEOUT_MS = 15000;
        
        /**
         * Minimum spacing between two polls; each poll sleeps only as long as needed to reach it.
         */
        private static final int MIN_REQUEST_INTERVAL_MS = 3000;
        
        private long startTime = 0;
        
        private SmsLoginThread()
        {
        }
        
        @Override
        public void run()
        {
            // Only the first poll runs on this thread; later polls are called from
            // responseListener, on whatever thread delivers the HTTP callback.
            super.run();
            // 线程启动时，先请求登录一次
            requestLogin();
        }
        
        private void requestLogin()
        {
            // 已经取消登录
            if (cancelled) return;
            // 超时
            boolean timeout = checkTimeout();
            if (timeout) return;
            try
            {
                // 两次请求之间至少间隔MIN_REQUEST_INTERVAL_MS
                long delta = System.currentTimeMillis() - lastRequestTime;
                // delta > 0 skips the sleep when the clock has moved backwards. Example: a
                // previous poll 1,000 ms ago gives a sleep of 2,000 ms. On the first poll
                // lastRequestTime is 0, so delta is large and there is no sleep.
                boolean needSleep = delta < MIN_REQUEST_INTERVAL_MS && delta > 0;
                if (needSleep)
                {
                    long sleepTime = MIN_REQUEST_INTERVAL_MS - delta;
                    Thread.sleep(sleepTime);
                    LOG.I("LOGIN", "sleep " + sleepTime);
                }
            }
            catch (InterruptedException e)
            {
                LOG.e(e);
            }
            // Taken after any sleep, so the spacing is measured between the actual sends.
            lastRequestTime = System.currentTimeMillis();
            Map<String, String> params = buildParams();
            httpTask = new StatisticsHttpRequest(responseListener);
            LOG.log2File(URL.URL_ACCOUNT_SMS_LOGIN, params);
            httpTask.postFormByChannel(URL.appendURLParamNoSign(URL.URL_ACCOUNT_SMS_LOGIN), params);
        }
        
        /**
         * The first call only records startTime; later calls fail with ERROR_TIMEOUT once more
         * than 15000 ms have passed since then.
         */
        private boolean checkTimeout()
        {
            if (startTime == 0)
            {
                startTime = System.currentTimeMillis();
                return false;
            }
            if (System.currentTimeMillis() - startTime > TIMEOUT_MS)
            {
                onLoginFailed(ERROR_TIMEOUT);
                return true;
            }
            return false;
        }
        
        private ResponseCallback responseListener = new ResponseCallback()
        {
            @Override
            public void onHttpEvent(int type, Object data)
            {
                switch (type)
                {
                    // 网络错误
                    case 0:
                        // Unlike AccountRegister, an event arriving while isSynced() is false is
                        // reported as a network failure instead of being dropped.
                        if (!isSynced())
                        {
                            onLoginFailed(ERROR_NETWORK);
                            return;
                        }
                        // A network error simply polls again; these retries are bounded by the
                        // timeout and spaced by the minimum interval.
                        requestLogin();
                        break;
                    
                    // 收到服务器返回数据
                    case 5:
                        if (!isSynced())
                        {
                            onLoginFailed(ERROR_NETWORK);
                            return;
                        }
                        boolean success = parseLoginResponse((String) data);
                        if (success)
                        {
                            // Success goes through the Handler, so onLoginSuccess runs on the
                            // thread that called currentUserName; failures call onLoginFailed
                            // directly on the callback thread.
                            handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                        }
                        else
                        {
                            if (resultCode == ERROR_CODE_SMS_RESEND)
                            {
                                // 再次请求登录
                                requestLogin();
                            }
                            else
                            {
                                onLoginFailed(resultCode);
                            }
                        }
                        break;
                    
                    // 服务器错误
                    case 11:
                        if (!isSynced()) return;
                        onLoginFailed(ERROR_SERVER);
                        break;
                }
            }
        };
    }
    
    private void initHandler()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_LOGIN_SUCCESS:
                        onLoginSuccess();
                        break;
                    
                    case MSG_LOGIN_FAILED:
                        // 传递过来错误码
                        int errorCode = msg.arg1;
                        onLoginFailed(errorCode);
                        break;
                    
                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * Cancels polling, then shows a toast unless the code is ERROR_NETWORK or 0. Example:
     * ERROR_TIMEOUT with an empty inherited message shows AccountStrings.LOGIN_FAIL_TIP; a
     * non-empty message is shown with the fail tip appended and then cleared.
     */
    private void onLoginFailed(int errorCode)
    {
        cancel();
        if (errorCode != ERROR_NETWORK)
        {
            if (errorCode != 0)
            {
                APP.showToast(TextUtils.isEmpty(message) ? AccountStrings.LOGIN_FAIL_TIP
                        : message + APP.getString(R.string.login_fail_tip));
                message = "";
            }
        }
        // Drops any queued failure message so the listener is not told about the failure twice.
        handler.removeMessages(MSG_LOGIN_FAILED);
        if (listener != null)
        {
            listener.onLoginResult(false, null, errorCode, "", null, false, false);
        }
    }
    
    private void onLoginSuccess()
    {
        APP.showToast(AccountStrings.LOGIN_SUCCESS_TIP);
        // 移除失败消息
        handler.removeMessages(MSG_LOGIN_FAILED);
        if (listener != null)
        {
            if (listener != null)
            {
                // pcodeSid, isNewlyBound and isMerged are inherited fields, passed through as they
                // stand.
                listener.onLoginResult(true, null, 0, "", pcodeSid, isNewlyBound, isMerged);
            }
        }
    }
}
