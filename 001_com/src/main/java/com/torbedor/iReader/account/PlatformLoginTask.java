/*
 * Logs in or binds with a third-party platform account by posting an encrypted, signed form and
 * reporting the outcome to an AccountBindCallback. startPlatformLogin checks platform, uid and
 * token, calls markSynced, then builds and posts the form. The shared requestListener checks
 * isSynced and reports a cancel when it is false. nick, avatar and mergeMe must be set before the
 * call, because buildBindParams reads them while it builds the form. The bind JSON is
 * AES-encrypted with a newly generated key, and that key is RSA-encrypted with the embedded public
 * key.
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

import java.util.Map;

import org.json.JSONObject;

public class PlatformLoginTask extends BaseAccountLogin {

    private AccountBindCallback  listener;
    private StatisticsHttpRequest request;
    private String               nick;
    private String               avatar;
    private boolean              mergeMe;
    /**
     * Handles both HTTP outcomes. When isSynced() is false, either event only calls onBindCancel.
     * Otherwise, event 0 gives onBindResult(false, -1), and event 5 passes the parsed flag
     * together with resultCode.
     */
    private ResponseCallback     requestListener = new ResponseCallback() {
        @Override
        public void onHttpEvent(int what, Object response) {
            if (what == 0) { // 请求出错
                LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                if (!isSynced()) {
                    if (listener != null) {
                        listener.onBindCancel();
                    }
                    return;
                }
                if (listener != null) {
                    listener.onBindResult(false, -1);
                }
            } else if (what == 5) { // 请求返回
                if (!isSynced()) {
                    if (listener != null) {
                        listener.onBindCancel();
                    }
                    return;
                }
                boolean ret = parseLoginResponse((String) response);
                LOG.I("LOG", "Ret:" + ret + " mErrorno:" + resultCode);
                if (listener != null) {
                    listener.onBindResult(ret, resultCode);
                }
            }
        }
    };


    public PlatformLoginTask() {
        super();
    }

    /**
     * 平台登录-（暴露接口）
     *
     * @param platform 平台(qq/weibo/weixin)
     * @param authMode 鉴权方式
     * @param uid      用户ID
     * @param token    用户凭证
     */
    public void loginPlatform(final String platform, final int authMode, final String uid, final String token,
                              final String expirisIn) {
        // Same as startPlatformLogin with no refresh token or refresh expiry, so those keys are
        // left out of the bind JSON.
        startPlatformLogin(platform, authMode, uid, token, expirisIn, null, null);
    }

    /**
     * 平台登录-（暴露接口）
     *
     * @param platform 平台(qq/weibo/weixin)
     * @param authMode 鉴权方式
     * @param uid      用户ID
     * @param token    用户凭证
     */
    public void startPlatformLogin(final String platform, final int authMode, final String uid, final String token,
                                   final String expirisIn, final String refreshToken, final String refreshExpireIn) {
        // A missing platform, uid or token cancels at once, with no request and no onBindStart.
        if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {// 三方登录数据有效性判断
            // markSynced runs before the post, and the listener checks isSynced() when the
            // response arrives.
            markSynced();
            Map<String, String> params = buildBindParams(platform, authMode, uid, token, expirisIn, refreshToken,
                    refreshExpireIn);// 组装请求数据
            request = new StatisticsHttpRequest(requestListener);
            if (listener != null) {
                listener.onBindStart();
            }
            // The form is logged after building, when the bind info inside it is already
            // encrypted.
            LOG.log2File(URL.URL_ACCOUNT_PLATFORM_LOGIN, params);
            request.postFormByChannel(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PLATFORM_LOGIN), params);
        } else {
            if (listener != null) {
                listener.onBindCancel();
            }
        }

    }

    public void setListener(AccountBindCallback listener) {
        this.listener = listener;
    }

    /**
     * 绑定三方账号时,是否合并三方账号绑定的我的书(默认不合并)
     *
     * @param mergeMe
     */
    public void setMergeMe(boolean mergeMe) {
        this.mergeMe = mergeMe;
    }

    /**
     * 设置昵称
     *
     * @param nick
     */
    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * 设置头像
     *
     * @param avatar
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private Map<String, String> buildBindParams(String platform, int authMode, String uid, String token,
                                                String expirisIn, String refreshToken, String refreshTokenExpiresIn) {
        Map<String, String> params = new ArrayMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject();
            // 请求格式
            jsonObject.put(BindRequestKeys.keyPkgName, DeviceInfor.getApkPackageName());
            jsonObject.put(BindRequestKeys.keyPlatform, platform);
            jsonObject.put(BindRequestKeys.keyAuthMode, authMode);
            jsonObject.put(BindRequestKeys.keyUid, uid);
            jsonObject.put(BindRequestKeys.keyAuthToken, token);
            jsonObject.put(BindRequestKeys.keyExpiresIn, expirisIn);

            // nick, avatar and the refresh fields are added only when non-empty, so the server
            // sees absent keys rather than empty strings.
            if (!TextUtils.isEmpty(nick)) {
                jsonObject.put(BindRequestKeys.keyNick, nick);
            }
            if (!TextUtils.isEmpty(avatar)) {
                jsonObject.put(BindRequestKeys.keyAvatar, avatar);
            }
            if (!TextUtils.isEmpty(refreshToken))
                jsonObject.put(BindRequestKeys.keyRefreshToken, refreshToken);
            if (!TextUtils.isEmpty(refreshTokenExpiresIn))
                jsonObject.put(BindRequestKeys.keyRefreshExpiresIn, refreshTokenExpiresIn);

            /*******************加密start*******************/
            String data = jsonObject.toString();
            // The AES key is made here for each call and sent only in RSA-encrypted form under
            // AesKey, with the ciphertext under Data. Only the holder of the matching private key
            // can recover the AES key and read the bind data.
            String des = AesUtil.generateKey();// 随机生成的密钥
            String key = RsaUtil.encrypt(des,
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB");// RSA加密后的密钥
            JSONObject baseJson = new JSONObject();
            baseJson.put(BindRequestKeys.keyAesKey, key);
            String encryData = AesUtil.encrypt(data, des);// 加密后的数据
            baseJson.put(BindRequestKeys.keyData, encryData);

            /*******************加密end*******************/
            params.put(BindFormKeys.keyBindInfo, baseJson.toString());
            // Device and app identifiers are sent as plain form fields alongside the encrypted
            // bindinfo.
            params.put(BindFormKeys.keyImei, DeviceInfor.getIMEI());
            params.put(BindFormKeys.keyVer, "1.0");
            params.put(BindFormKeys.keyEncryptMethod, "1");
            params.put(BindFormKeys.keyChannelId, Device.CHANNEL_ID);
            params.put(BindFormKeys.keyVersionId, Device.APP_UPDATE_VERSION);// 版本号
            params.put(BindFormKeys.keyDevice, DeviceInfor.mModelNumber);
            params.put(BindFormKeys.keyUserName, Account.getInstance().getUserName());
            // is_bindme is always 1 for this task; only the merge flag varies.
            params.put(BindFormKeys.keyIsBindMe, "1");
            if (mergeMe) {
                params.put(BindFormKeys.keyIsMergeMe, "1");
            }
            // Signing runs after every field is added, so whatever signParams covers includes them
            // all.
            signParams(params);
        } catch (Exception e) {
            // Any failure discards the whole form and returns null rather than a partial map.
            return null;
        }
        return params;
    }

    /**
     * Key names inside the bind JSON and its encrypted wrapper.
     */
    class BindRequestKeys {
        final static String keyAesKey           = "AesKey";
        final static String keyDesKey           = "DesKey";
        final static String keyData             = "Data";
        final static String keyUid              = "uid";
        final static String keyPkgName          = "pkg_name";
        final static String keyPlatform         = "platform";
        final static String keyAuthMode         = "auth_mode";
        final static String keyAuthToken        = "auth_token";
        final static String keyExpiresIn        = "expires_in";
        final static String keyRefreshToken     = "refresh_token";
        final static String keyRefreshExpiresIn = "refresh_expires_in";
        final static String keyNick             = "nick";
        final static String keyAvatar           = "avatar";
    }

    /**
     * Field names of the posted form.
     */
    class BindFormKeys {
        final static String keyBindInfo       = "bindinfo";
        final static String keyImei           = "imei";
        final static String keyDevice         = "device";
        final static String keyChannelId      = "channel_id";         // 渠道号
        final static String keyVersionId      = "version_id";         // 版本号
        final static String keyVer            = "ver";
        final static String keyUserName       = "user_name";
        final static String keyIsBindMe       = "is_bindme";          //是否绑定我的书
        final static String keyIsMergeMe      = "is_mergeme";         //绑定三方账号时,是否合并三方账号所绑定的我的书
        final static String keyEncryptMethod  = "encrypt_method";
    }
}
