/*
 * Singleton entry point for phone-number login and account queries. Most token methods first look
 * for a cached token in TokenStore and decrypt it with AuthEncryptUtil; they return it if present.
 * Otherwise they branch on the operator value from TokenUtils.readOperator: MOBILE_AUTH_TYPE and
 * UNICOM_AUTH_TYPE go through AuthRequestSender network auth, and other values fall back to an
 * AuthPageDialog (WAP_AUTH_TYPE). Every outcome reaches the caller as a JSONObject from
 * ResultJsonBuilder through PassAuthCallback.onComplete. mHandler, the removeCallbacks and
 * callbackDone flags, and the timers they guard are shared by all calls on the one instance, so
 * overlapping logins see each other's state.
 */
package cm.pass.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cm.pass.sdk.auth.AuthCallbacks.OperatorCallback;
import cm.pass.sdk.auth.AuthCallbacks.ResultCallback;
import cm.pass.sdk.auth.AuthCallbacks.TokenCallback;
import cm.pass.sdk.model.CachedToken;
import cm.pass.sdk.utils.AuthEncryptUtil;
import cm.pass.sdk.utils.AuthLogger;
import cm.pass.sdk.utils.AuthRequestSender;
import cm.pass.sdk.utils.DebugSwitch;
import cm.pass.sdk.utils.DeviceSupportChecker;
import cm.pass.sdk.utils.NetworkTypeUtil;
import cm.pass.sdk.utils.SimInfoProvider;
import cm.pass.sdk.utils.TokenStore;
import cm.pass.sdk.utils.TokenUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Authn helper.
 */
public class AuthnHelper {
    /**
     * Type codes passed as the auth type to AuthRequestSender. SMS_TYPE is used by both SMS
     * methods; the other three are compared with the operator value and select a branch in
     * requestAccessToken.
     */
    public static final String SMS_TYPE = "2";
    /**
     * Operator value that selects the direct network request path in every token method.
     */
    public static final String MOBILE_AUTH_TYPE = "3";
    public static final String UNICOM_AUTH_TYPE = "4";
    /**
     * Selects the authorization-page branch of requestAccessToken; every fallback uses it.
     */
    public static final String WAP_AUTH_TYPE = "5";
    /**
     * Fills blank result fields, and is the value that marks a failed decryption in the cache
     * checks.
     */
    public static final String EMPTY = "";
    /**
     * Base URL sent with every auth request; the auth-page branch also passes it as the redirect
     * URL.
     */
    private static String baseUrl = "http://dev.authsdk.example";
    /**
     * Assigned by getInstance (and again by initWithAppIdAndKey). The login race blocks
     * synchronize on this object, so it must be non-null before they run.
     */
    public static AuthnHelper instance;
    /**
     * Created and shown only when getAccessTokenImplicit is called with auth true; every dismissal
     * is posted to mHandler and first checks that it is non-null and showing.
     */
    private LoadingDialog loadingDialogf;
    /**
     * Holds the callback from the latest getAccessTokenDisplay call; null until then.
     */
    private PassAuthCallback listener;
    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * first called getInstance; all retry timers run there.
     */
    private Handler mHandler;
    private Context me;
    /**
     * SIM operator read once at construction; the network request paths send it as the operator
     * argument, and the timeout retries send it as well.
     */
    private String operatorType = "";
    /**
     * Overwritten by each requestAuthPage call with the callback given to the newest auth page.
     */
    private TokenCallback callback;
    private String appId;
    /**
     * Overwritten by each request method just before it sends, so it only reflects the latest
     * call.
     */
    private int networkType;
    private String responseType;
    /**
     * Set true by the implicit-flow timer so that a late reply to the first request is dropped;
     * reset at the start of each implicit or OAuth call.
     */
    private boolean removeCallbacks = false;
    /**
     * Guards the race in the two silent-login helpers. Whichever of the reply and the 5-second
     * timer sets it first acts, and the other returns.
     */
    private boolean callbackDone = false;
    /**
     * Fallback timer of the implicit flow, kept so the first reply can cancel it with
     * removeCallbacks.
     */
    private Runnable mCallbackRunnable;

    /**
     * Instantiates a new Authn helper.
     *
     * @param context the context
     */
    private AuthnHelper(Context context) {
        // Clears the logger state before the new instance logs anything.
        AuthLogger.reset(EMPTY, EMPTY);
        // Keeps only the application context, so the singleton does not hold on to the Activity
        // that created it.
        me = context.getApplicationContext();
        // Must run on a thread with a Looper, otherwise the Handler constructor throws.
        mHandler = new Handler();
        operatorType = SimInfoProvider.getInstance(context).getOperatorType();
    }
    /**
     * 预拉取运营商参数和号码
     *
     * @param context the mcontext
     */
    public static void preload(final Context context) {
        // Creates the singleton if needed, which also captures the SIM operator, and then starts
        // prefetching.
        AuthnHelper authnHelper = getInstance(context);
        authnHelper.prefetchWithDelay(context);
    }
    /**
     * 预加载access_token
     *
     * @param mcontext the mcontext
     * @param appid    the appid
     * @param appkey   the appkey
     */
    public static void initWithAppIdAndKey(Context mcontext, String appid, String appkey) {
        // Works only for the MOBILE_AUTH_TYPE operator value. For any other value it returns
        // without a request after creating the singleton.
        AuthLogger.debug("AuthnHelper", "initWap appid:" + appid);
        instance = getInstance(mcontext);

        final String operateType = instance.getOperatorName(mcontext);
        if (MOBILE_AUTH_TYPE.equals(operateType)) {
            TokenStore mTokenStore = TokenStore.getInstance(mcontext);
            // Uses getSavedToken, unlike the display and implicit flows, which read getToken. A
            // non-empty decrypted token ends the call with no request.
            CachedToken cached = mTokenStore.getSavedToken();
            String tokens = decryptStoredToken(mcontext, cached);
            if (!TextUtils.isEmpty(tokens)) {
                return;
            }
            // Network type is read once here and passed unchanged to the request.
            final int network = NetworkTypeUtil.getNetworkType(mcontext);

            // The token is saved under the operator value on success only. A failure is just
            // logged, because there is no caller listener here.
            TokenCallback callback = new TokenCallback() {
                @Override
                public void onToken(boolean result, String resultcode, String resultdesc, String passId,
                                    String uniqueid, String accesstoken, String expires, String account,
                                    String auth) {
                    AuthLogger.info("AuthnHelper", "获取accessToken 数据：account=" + expires + ", success=" + result);
                    if (result) {
                        TokenStore.getInstance(mcontext).saveToken(uniqueid, passId,
                                TokenUtils.normalizeAccount(expires), accesstoken, account, operateType);
                    }
                }
            };
            // Sends "000" in the first slot and the SIM operator captured by the constructor, with
            // the base URL and the network type read above.
            AuthRequestSender.sendAuthRequest(mcontext, "000", instance.operatorType, operateType, appid, appkey,
                    baseUrl, network, callback);
        }
    }
    /**
     * 资源释放
     *
     * @param mcontext the mcontext
     */
    public void cleanup(final Context mcontext) {
        // Delegates teardown to AuthRequestSender.release; the singleton itself is kept.
        AuthRequestSender.release(mcontext);
    }

    // 解密缓存的 token，解密结果为空或无缓存时返回 null
    private static String decryptStoredToken(Context mcontext, CachedToken cached) {
        String tokens = null;
        if (cached != null) {
            String encryptedToken = cached.getEncryptedToken();
            AuthEncryptUtil authEncrypt = AuthEncryptUtil.getInstance(mcontext);
            String decryptedToken = authEncrypt.doDesrypt(encryptedToken);
            if (!EMPTY.equals(decryptedToken)) {
                tokens = decryptedToken;
            } else {
                return tokens;
            }
        }
        return tokens;
    }
    /**
     * 联调/调试模式控制(Debug switch).
     *
     * @param debug the debug
     */
    public static void setDebugMode(boolean debug) {
        // Global switch held by DebugSwitch; it affects every instance.
        DebugSwitch.set(debug);
    }

    /**
     * Instance of <code>AuthnHelper</code>
     * get Instance with the given Context
     *
     * @param context The context of the application
     * @return instance 静态单例
     */
    public static AuthnHelper getInstance(Context context) {
        // The first call creates the instance from its context; later calls return the same
        // instance and ignore the context they pass.
        if (instance == null) {
            synchronized (context) {
                if (instance == null) {
                    instance = new AuthnHelper(context);
                }
            }
        }
        return instance;
    }
    /**
     * 网络可用时预拉取运营商参数和手机号码，并在延时后再拉取一次
     *
     * @param context the context
     */
    private void prefetchWithDelay(final Context context) {
        // Does nothing without a network. With one, it prefetches now and again 5000 ms later
        // through mHandler, whose Looper thread runs the second call.
        if (NetworkTypeUtil.isNetworkAvailable(context)) {

            AuthRequestSender.prefetch(context);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AuthRequestSender.prefetch(context);
                }
            }, 5000);
        }
    }
    /**
     * 返回运营商类型
     *
     * @param context the context
     * @return the string
     */
    private String getOperatorName(Context context) {
        // Callers treat "-1" as a separate case and compare the rest with MOBILE_AUTH_TYPE and
        // UNICOM_AUTH_TYPE.
        return TokenUtils.readOperator(context);
    }
    /**
     * 返回显式授权时设置的回调
     *
     * @return listener 回调
     */
    public PassAuthCallback getListener() {
        // Returns the listener stored by getAccessTokenDisplay, or null if that was never called.
        return listener;
    }

    /**
     * Implicit access token.<br>
     * </br>
     * 隐式切换服务接口
     * @param context the context
     * @param appId   the appid
     * @param appKey  the appkey
     * @param auth    the auth
     * @param listener   the listener
     */
    public void getAccessTokenImplicit(Context context, final String appId, final String appKey, boolean auth,
                                       final PassAuthCallback listener) {
        // The auth flag controls only the loading dialog; the request path is chosen by the
        // operator value.
        AuthLogger.debug("AuthnHelper", "getAccessTokenOnImplicit authShow:" + auth + " appid:" + appId);
        // The operator is read with the application context; the passed context is used only for
        // the dialog and the requests.
        String iMobile = getOperatorName(me);
        // Cleared so a timeout from an earlier call does not silence this call's first reply.
        removeCallbacks = false;
        // Wraps the caller's listener for the first operator request only. A result code "000" is
        // forwarded unchanged; any other code triggers a fallback to the auth page, which reports
        // to the caller's listener directly.
        final PassAuthCallback loginListener = new PassAuthCallback() {

            @Override
            public void onComplete(JSONObject arg0) {
                try {
                    if (removeCallbacks) {
                        return;
                    }
                    // Cancels the 6-second fallback so a reply that has already arrived does not
                    // cause a second request.
                    mHandler.removeCallbacks(mCallbackRunnable);
                    if ("000".equals(arg0.getString("resultcode"))) {
                        // The dismissal is posted to mHandler while the listener is called at once
                        // on the current thread, so the listener may run before the dialog closes.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (auth && loadingDialogf != null && loadingDialogf.isShowing()) {
                                    loadingDialogf.dismiss();
                                }
                            }
                        });
                        listener.onComplete(arg0);
                        return;
                    }

                    // A non-"000" reply retries through the auth page with type "5" and scope "1",
                    // on the handler thread after the dialog is closed.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (auth && loadingDialogf != null && loadingDialogf.isShowing()) {
                                loadingDialogf.dismiss();
                            }
                            String oType = "5";
                            String oDesc = "1";
                            AuthnHelper.this.requestAccessToken(context, appId, appKey, oType, oDesc, listener);
                        }
                    });
                } catch (JSONException e) {
                    // A missing resultcode lands here. The exception is only printed and this path
                    // makes no listener call; the timer was already removed above.
                    e.printStackTrace();
                }

            }
        };

        // A cached token short-circuits the flow with result code "000", the cached unique id and
        // account, and an empty passId and description.
        TokenStore mTokenStore = TokenStore.getInstance(me);
        CachedToken cached = mTokenStore.getToken();
        String tokens = decryptStoredToken(me, cached);
        if (!TextUtils.isEmpty(tokens)) {
            listener.onComplete(ResultJsonBuilder.build("000", cached.getUniqueId(),
                    EMPTY, tokens, EMPTY, cached.getAccount()));
            return;

        }

        // For the "-1" operator value the caller gets a result with every field empty and no
        // request is made.
        if (iMobile.equals("-1")) {
            listener.onComplete(ResultJsonBuilder.build(EMPTY, EMPTY,
                    EMPTY, EMPTY, "", ""));
        } else if (iMobile.equals(MOBILE_AUTH_TYPE) || iMobile.equals(UNICOM_AUTH_TYPE)) {
            // The dialog is created before the request so the reply handlers can find and dismiss
            // it.
            if (auth) {
                loadingDialogf = new LoadingDialog(context);
                loadingDialogf.show();
            }
            // Scope "0" is passed, but the network branches of requestAccessToken ignore that
            // argument.
            requestAccessToken(context, appId, appKey, iMobile, "0", loginListener);
            // Fires if no reply arrives in time. It sets removeCallbacks so a late reply is
            // dropped, closes the dialog, and switches to the auth page with the caller's
            // listener.
            mCallbackRunnable = new Runnable() {
                public void run() {
                    AuthLogger.info("AuthnHelper", "取消自动登录");
                    removeCallbacks = true;
                    if (auth && loadingDialogf != null && loadingDialogf.isShowing()) {
                        loadingDialogf.dismiss();
                    }
                    // 获取token
                    AuthnHelper.this.requestAccessToken(context, appId, appKey, WAP_AUTH_TYPE, "1", listener);

                }
            };
            // 1 * 6 * 1000 = 6000 ms, measured from when the first request was sent.
            mHandler.postDelayed(mCallbackRunnable, 1 * 6 * 1000);
        } else {
            // Any operator other than "-1", mobile or unicom goes straight to the auth page, with
            // no dialog and no cache fallback.
            String oType = WAP_AUTH_TYPE;
            String oDesc = "1";
            AuthnHelper.this.requestAccessToken(context, appId, appKey, oType, oDesc, listener);
        }
    }

    /**
     * Display access token.<br>
     * </br>
     * 显式切换服务接口
     * @param mContext the context
     * @param appId    the appid
     * @param appKey   the appkey
     * @param listener the listener
     */
    public void getAccessTokenDisplay(Context mContext, final String appId, final String appKey,
                                      PassAuthCallback listener) {
        AuthLogger.debug("AuthnHelper", "getAccessTokenOnDisplay appid:" + appId);
        final Context context = mContext;
        // Stored in the field so getListener can return it to code that finishes this flow outside
        // this method.
        this.listener = listener;
        String iType = getOperatorName(me);

        TokenStore mTokenStore = TokenStore.getInstance(me);
        CachedToken cached = mTokenStore.getToken();
        String accessToken = EMPTY;
        String uniqueId = EMPTY;
        String oauth2 = EMPTY;
        String account = EMPTY;
        if (cached != null) {
            String tokens = cached.getEncryptedToken();
            String decryptedToken = AuthEncryptUtil.getInstance(me).doDesrypt(tokens);
            if (!EMPTY.equals(decryptedToken)) {
                accessToken = decryptedToken;
                uniqueId = cached.getUniqueId();
                oauth2 = cached.getOperator();
                account = cached.getAccount();
            }
        }

        // For the "-1" operator value the stored listener gets a result with every field empty.
        if (iType.equals("-1")) {
            this.listener.onComplete(ResultJsonBuilder.build(EMPTY, EMPTY,
                    EMPTY, EMPTY, EMPTY, EMPTY));
        } else if (iType.equals(MOBILE_AUTH_TYPE)) {
            // Mobile and unicom hand the cached values, which may be empty, to
            // TokenUtils.requestByOperator; this method does not call the listener on these paths.
            TokenUtils.requestByOperator(context, iType, appId, appKey, accessToken, uniqueId, oauth2, account);
        } else if (iType.equals(UNICOM_AUTH_TYPE)) {
            TokenUtils.requestByOperator(context, iType, appId, appKey, accessToken, uniqueId, oauth2, account);
        } else {// 非移动/联通
            // Other operators go to the auth page only when there is no cached token. A cached one
            // is handed to requestByOperator like the mobile case.
            if (accessToken == null || EMPTY.equals(accessToken)) {
                String oType = WAP_AUTH_TYPE;
                String oDesc = "1";
                requestAccessToken(context, appId, appKey, oType, oDesc, this.listener);
            } else {
                TokenUtils.requestByOperator(context, iType, appId, appKey, accessToken, uniqueId, oauth2, account);

            }
        }
    }

    /**
     * Request access token.
     *
     * @param mContext the mcontext
     * @param appId             the appid
     * @param appKey            the appkey
     * @param operator          the operator
     * @param operatorType      the operator type
     * @param listener          the listener
     */
    public void requestAccessToken(final Context mContext, final String appId, final String appKey,
                                   final String operator, final String operatorType, final PassAuthCallback listener) {

        // Saves the token and reports only when a listener is given; with a null listener even a
        // successful token is not stored. Failures report the code and description with the other
        // fields empty.
        TokenCallback callback = new TokenCallback() {
            @Override
            public void onToken(boolean result, String resultcode, String resultdesc, String passId,
                                String uniqueid, String accesstoken, String expires, String account,
                                String auth) {
                AuthLogger.info("AuthnHelper", "获取accessToken 数据：account=" + expires + ", success=" + result);
                if (listener != null) {
                    if (result) {
                        TokenStore mTokenStore = TokenStore.getInstance(me);

                        mTokenStore.saveToken(uniqueid, passId,
                                TokenUtils.normalizeAccount(expires), accesstoken, account,
                                operator);
                        JSONObject json = ResultJsonBuilder.build(resultcode, uniqueid, passId,
                                accesstoken, resultdesc, account);
                        listener.onComplete(json);
                    } else {
                        JSONObject json = ResultJsonBuilder.build(resultcode, EMPTY, EMPTY, EMPTY,
                                resultdesc, EMPTY);
                        listener.onComplete(json);
                    }
                }
            }
        };
        // Refreshes the network type, prefetches, and reads the current SIM operator, replacing ""
        // with "000" before sending the mobile request.
        if (operator.equals(MOBILE_AUTH_TYPE)) {
            networkType = NetworkTypeUtil.getNetworkType(mContext);
            AuthRequestSender.prefetch(me);
            String simOperator = SimInfoProvider.getInstance(me).getOperatorType();
            if ("".equals(simOperator)) {
                simOperator = "000";
            }
            AuthRequestSender.sendAuthRequest(me, "000", simOperator, operator, appId, appKey, baseUrl,
                    networkType, callback);

        } else if (operator.equals(UNICOM_AUTH_TYPE)) {
            networkType = NetworkTypeUtil.getNetworkType(mContext);
            AuthRequestSender.prefetch(me);
            String simOperator = SimInfoProvider.getInstance(me).getOperatorType();
            if ("".equals(simOperator)) {
                simOperator = "000";
            }
            AuthRequestSender.sendAuthRequest(me, "000", simOperator, UNICOM_AUTH_TYPE, appId, appKey,
                    baseUrl, networkType, callback);

        } else if (operator.equals(WAP_AUTH_TYPE)) {
            String redirecturl = baseUrl;

            // This operatorType is the parameter ("0" or "1" from the callers), which hides the
            // field of the same name; it becomes the auth-page scope.
            String scope = operatorType;
            String responsetype = "code";
            requestAuthPage(mContext, appId, appKey, redirecturl, scope, responsetype, callback);

        }
    }
    // 弹出应用授权页面
    private void requestAuthPage(Context mContext, String appId, String appKey, String redirecturl, String scope,
                                 String responsetype, TokenCallback mcallback) {
        // The callback field is set before validation, so it holds this call's callback even when
        // the call is rejected.
        callback = mcallback;
        // A null appId is reported through the callback as failure "102", which the
        // requestAccessToken callback turns into a listener result.
        if (appId == null) {
            callback.onToken(false, "102", "appid is null", null, null, null, null, null, null);
            return;
        } else {
            this.appId = appId;
        }
        if (redirecturl == null) {
            callback.onToken(false, "102", "redirecturl is null", null, null, null, null, null, null);
            return;
        }

        // Stored in the responseType field for this instance.
        responseType = responsetype;
        final Context context = mContext;
        AuthLogger.info(EMPTY, "调用 auth登录方式");
        // A finishing Activity ends the call with no dialog and no callback, so the caller's
        // listener is never invoked.
        if (context instanceof Activity) {
            Activity av = (Activity) context;
            AuthLogger.info(EMPTY, "(mContext instanceof Activity isFinishing " + av.isFinishing());
            if (av.isFinishing()) {
                return;
            }
        }
        // The dialog receives the callback, so its outcome returns through the TokenCallback built
        // in requestAccessToken.
        AuthPageDialog authPage = AuthPageDialog.create(mContext, this.appId, appKey, redirecturl, scope,
                callback);
        authPage.show();
    }
    /**
     * Check if authentication available.
     *
     * @return whether the device supports authentication
     */
    public boolean isAuthAvailable() {
        // Checks device support with the application context.
        return DeviceSupportChecker.getInstance().isSupported(me);
    }
    /**
     * OAuth access token.<br>
     * </br>
     * 授权页方式获取token
     * @param mContext the context
     * @param appId   the appid
     * @param appKey  the appkey
     * @param listener   the listener
     */

    public void getAccessTokenOauth(Context mContext, final String appId, final String appKey,
                                    final PassAuthCallback listener) {
        AuthLogger.debug("AuthnHelper", "getAccessTokenOnOuth appid:" + appId);
        final Context context = mContext;
        String iMobile = getOperatorName(me);
        // Resets the flag used by the implicit flow; this method does not set a timer itself.
        removeCallbacks = false;
        // Same cache check as the implicit flow: a non-empty decrypted token is returned at once
        // with code "000".
        TokenStore mTokenStore = TokenStore.getInstance(me);
        CachedToken cached = mTokenStore.getToken();
        String tokens = decryptStoredToken(me, cached);
        if (!TextUtils.isEmpty(tokens)) {
            listener.onComplete(ResultJsonBuilder.build("000", cached.getUniqueId(),
                    EMPTY, tokens, EMPTY, cached.getAccount()));
            return;
        }

        // Unlike the implicit flow, every operator other than "-1" goes to the auth page with
        // scope "0", so mobile and unicom get no network request here.
        if (iMobile.equals("-1")) {
            listener.onComplete(ResultJsonBuilder.build(EMPTY, EMPTY,
                    EMPTY, EMPTY, "", ""));
        } else {
            requestAccessToken(context, appId, appKey, WAP_AUTH_TYPE, "0", listener);

        }
    }

    /**
     * Send sms code.<br>
     * </br>
     * 方法描述：短信验证码发送
     * @param appId          the appId
     * @param mobilenumber   the mobilenumber
     * @param cmcResultListener the cmc result listener
     */
    public void sendSmsCode(String appId, String mobilenumber, final PassAuthCallback cmcResultListener) {

        // Checks run in order: appId, then empty number, then non-digits. Each failure reports
        // "102" and returns without a request. Example: "138a" passes the empty check but fails
        // isDigitsOnly.
        if (TextUtils.isEmpty(appId)) {
            cmcResultListener.onComplete(ResultJsonBuilder.build("102", EMPTY));
            return;
        }

        if (TextUtils.isEmpty(mobilenumber)) {
            cmcResultListener.onComplete(ResultJsonBuilder.build("102", "手机号码无效"));
            return;
        }

        if (!TextUtils.isDigitsOnly(mobilenumber)) {
            cmcResultListener.onComplete(ResultJsonBuilder.build("102", "手机号码无效"));
            return;
        }

        // The server's code and description are forwarded whether or not succeed is true; the data
        // map is ignored.
        AuthRequestSender.requestSms(appId, mobilenumber, SMS_TYPE, new ResultCallback() {

            @Override
            public void onResult(boolean succeed, String resultCode, String resultDesc, Map<String, String> data) {
                cmcResultListener.onComplete(ResultJsonBuilder.build(resultCode, resultDesc));

            }
        });
    }

    /**
     * Sms code login.<br>
     * </br>
     * 方法描述：短信验证码登录
     * @param mContext      the context
     * @param appId             the appid
     * @param appKey            the appkey
     * @param mobilenumber      the mobilenumber
     * @param smsCode           the smscode
     * @param loginListerner the login listerner
     */
    public void smsCodeLogin(Context mContext, String appId, final String appKey, final String mobilenumber,
                             final String smsCode, final PassAuthCallback loginListerner) {

        // Validation order is appId, SMS code, empty number, non-digit number, each reporting
        // "102" before any request is made.
        AuthLogger.debug("AuthnHelper", "smsCodeLogin mobilenumber:" + mobilenumber);

        if (TextUtils.isEmpty(appId)) {
            loginListerner.onComplete(ResultJsonBuilder.build("102", EMPTY));
            return;
        }

        if (TextUtils.isEmpty(smsCode)) {
            loginListerner.onComplete(ResultJsonBuilder.build("102", EMPTY));
            return;
        }

        if (TextUtils.isEmpty(mobilenumber)) {
            loginListerner.onComplete(ResultJsonBuilder.build("102", "手机号码无效"));
            return;
        }

        if (!TextUtils.isDigitsOnly(mobilenumber)) {
            loginListerner.onComplete(ResultJsonBuilder.build("102", "手机号码无效"));
            return;
        }

        // Unlike the other token callbacks, this one only reports and never saves the token in
        // TokenStore.
        TokenCallback callback = new TokenCallback() {
            @Override
            public void onToken(boolean result, String resultcode, String resultdesc, String passId,
                                String uniqueid, String accesstoken, String expires, String account,
                                String auth) {
                AuthLogger.info("AuthnHelper", "获取accessToken 数据：account=" + expires + ", success=" + result);
                if (loginListerner != null) {
                    if (result) {
                        JSONObject json = ResultJsonBuilder.build(resultcode, uniqueid, passId, accesstoken,
                                resultdesc, account);
                        loginListerner.onComplete(json);
                    } else {
                        JSONObject json = ResultJsonBuilder.build(resultcode, EMPTY, EMPTY, EMPTY,
                                resultdesc, EMPTY);
                        loginListerner.onComplete(json);
                    }
                }
            }
        };

        networkType = NetworkTypeUtil.getNetworkType(mContext);
        // The phone number and SMS code go in the two slots where the other calls pass "000" and
        // the SIM operator, with SMS_TYPE as the auth type.
        AuthRequestSender.sendAuthRequest(me, mobilenumber, smsCode, SMS_TYPE, appId, appKey, baseUrl,
                networkType, callback);

    }

    /**
     * Silent login.<br>
     * </br>
     * 方法描述：一键登录
     * @param appId            the appid
     * @param appKey           the appkey
     * @param loginlistener the login listener
     */
    public void silentLogin(String appId, String appKey, final PassAuthCallback loginlistener) {

        AuthLogger.debug("AuthnHelper", "silentLogin appid:" + appId);
        TokenStore mTokenStore = TokenStore.getInstance(me);
        // Uses getSavedToken for the cache check; a non-empty decrypted token is reported as "000"
        // with no request.
        CachedToken cached = mTokenStore.getSavedToken();
        String tokens = decryptStoredToken(me, cached);
        if (!TextUtils.isEmpty(tokens)) {
            loginlistener.onComplete(ResultJsonBuilder.build("000", cached.getUniqueId(),
                    EMPTY, tokens, EMPTY, cached.getAccount()));
            return;
        }

        // This local hides the field and holds the operator value, under which a successful token
        // is saved.
        final String operatorType = getOperatorName(me);
        networkType = NetworkTypeUtil.getNetworkType(me);
        // General callback, used by the unicom request and by both timeout retries. It saves the
        // token and reports on success, and reports the code and description on failure.
        TokenCallback callback = new TokenCallback() {
            @Override
            public void onToken(boolean result, String resultcode, String resultdesc, String passId,
                                String uniqueid, String accesstoken, String expires, String account,
                                String auth) {
                AuthLogger.info("AuthnHelper", "获取accessToken 数据：account=" + expires + ", success=" + result);
                if (loginlistener != null) {
                    if (result) {
                        TokenStore.getInstance(me).saveToken(uniqueid, passId, TokenUtils.normalizeAccount(expires),
                                accesstoken, account, operatorType);
                        JSONObject json = ResultJsonBuilder.build(resultcode, uniqueid, passId, accesstoken,
                                resultdesc, account);
                        loginlistener.onComplete(json);
                    } else {
                        JSONObject json = ResultJsonBuilder.build(resultcode, EMPTY, EMPTY, EMPTY,
                                resultdesc, EMPTY);
                        loginlistener.onComplete(json);
                    }
                }
            }
        };

        // "-1" gives an all-empty result. Mobile and unicom each enter their own race helper, and
        // any other operator gets a result that carries only a description.
        if (operatorType.equals("-1")) {
            loginlistener.onComplete(ResultJsonBuilder.build(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY,
                    EMPTY));
        } else if (operatorType.equals(MOBILE_AUTH_TYPE)) {
            loginViaMobileAuth(appId, appKey, loginlistener, networkType, callback);

        } else if (operatorType.equals(UNICOM_AUTH_TYPE)) {
            loginViaUnicom(appId, appKey, networkType, callback);
        } else {// 非移动/联通
            loginlistener.onComplete(ResultJsonBuilder.build(EMPTY, EMPTY, EMPTY, EMPTY, "非移动号码不能使用", EMPTY));
        }
    }

    /**
     * Races the first request against a 5-second timer. The first request's own callback ignores
     * failures and acts only if callbackDone is unset; the timer retries with the general callback
     * only if no success arrived. Example: a failure at 2 s is ignored and the retry at 5 s
     * reports; a success at 3 s is reported and the timer returns.
     */
    private void loginViaMobileAuth(final String appId, final String appKey, final PassAuthCallback loginlistener,
                                    final int network, final TokenCallback callback) {
        // Reset per call; the field is shared, so a later login call overwrites the state of one
        // still running.
        callbackDone = false;
        // Fire request
        AuthRequestSender.prefetch(me);
        AuthRequestSender.sendAuthRequest(me, "000", instance.operatorType, MOBILE_AUTH_TYPE, appId, appKey,
                baseUrl, network, new TokenCallback() {
                    @Override
                    public void onToken(boolean success, String resultCode, String resultDesc, String passId,
                                        String unicomAuthId, String accessToken, String tokenExpires,
                                        String account, String data) {
                        // Failures are dropped here on purpose so the 5-second retry can still run
                        // and report.
                        if (loginlistener == null || !success) {

                            return;
                        }
                        // The lock on the singleton makes checking and setting the flag atomic
                        // between this network callback and the handler timer.
                        synchronized (AuthnHelper.instance) {
                            if (!callbackDone) {
                                // Set state
                                callbackDone = true;
                                // Save token
                                TokenStore mTokenStore = TokenStore.getInstance(me);
                                // The token is saved under MOBILE_AUTH_TYPE before the listener is
                                // told.
                                mTokenStore.saveToken(unicomAuthId, passId,
                                        TokenUtils.normalizeAccount(tokenExpires), accessToken, account,
                                        MOBILE_AUTH_TYPE);
                                JSONObject json = ResultJsonBuilder.build(resultCode, unicomAuthId, passId,
                                        accessToken, resultDesc, account);
                                loginlistener.onComplete(json);
                            }
                        }
                    }
                });

        // Retry if timed out
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skip if completed
                synchronized (AuthnHelper.instance) {
                    if (callbackDone) {
                        return;
                    }
                    // Set state
                    callbackDone = true;
                    // Fire request
                    AuthRequestSender.prefetch(me);
                    // The retry reports both success and failure, because it uses the general
                    // callback.
                    AuthRequestSender.sendAuthRequest(me, "000", instance.operatorType, MOBILE_AUTH_TYPE,
                            appId, appKey, baseUrl, network, callback);
                }
            }
        }, 1000 * 5);
    }

    /**
     * Prefetches and, on success, sends the unicom request with the operator that the prefetch
     * reported. A prefetch failure does nothing, so the 5-second timer then sends the request with
     * the operator captured at construction.
     */
    private void loginViaUnicom(final String appId, final String appKey, final int network,
                                final TokenCallback callback) {
        callbackDone = false;
        // Fire request
        AuthRequestSender.prefetch(me, new OperatorCallback() {

            @Override
            public void onSuccess(boolean result, String desc, String code, String operator) {
                // Whichever of the prefetch success and the timer takes this lock first with the
                // flag unset sends the only request.
                synchronized (AuthnHelper.this.instance) {
                    if (!callbackDone) {
                        //set state
                        callbackDone = true;
                        //fire request
                        AuthRequestSender.sendAuthRequest(me, "000", operator,
                                UNICOM_AUTH_TYPE, appId, appKey, baseUrl, network, callback);
                    }
                }
            }

            @Override
            public void onFailure(String resultCode, String resultDesc) {
                // 失败时等待超时重试
            }

        });

        // Retry if timed out
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skip if completed
                synchronized (AuthnHelper.instance) {
                    if (callbackDone) {
                        return;
                    }
                    // Set state
                    callbackDone = true;
                    // Fire request
                    AuthRequestSender.prefetch(me);
                    // The fallback prefetches again, but sends the SIM operator from construction
                    // rather than waiting for the prefetch result.
                    AuthRequestSender.sendAuthRequest(me, "000", instance.operatorType, UNICOM_AUTH_TYPE,
                            appId, appKey, baseUrl, network, callback);
                }
            }
        }, 1000 * 5);
    }

    /**
     * Gets order bywab ps.<br>
     * </br>
     * 方法描述：获取订购关系
     * @param context            the context
     * @param appId        the appid
     * @param appKey       the appkey
     * @param wabpsub                 the wab ps
     * @param orderlistener the order listener
     */
    public void getAuthnOrder(Context context, final String appId, final String appKey, final String wabpsub,
                              final PassAuthCallback orderlistener) {
        AuthLogger.debug("AuthnHelper", "getAuthnOrder appid:" + appId + " wabpsub:" + wabpsub);
        // Forwards the order reply's code and description whatever the succeed flag says.
        final ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean succeed, String resultCode, String resultDesc, Map<String, String> data) {
                orderlistener.onComplete(ResultJsonBuilder.build(resultCode, resultDesc));

            }
        };
        // Logs in silently first, so a cached token is reused and an order request is made only on
        // code "000".
        silentLogin(appId, appKey, new PassAuthCallback() {

            @Override
            public void onComplete(JSONObject arg0) {
                AuthLogger.info("loginListener", "loginListener onGetTokenComplete");
                // The defaults stay EMPTY for every field that the try block does not reach.
                String auth_token = EMPTY, expires = EMPTY, uniqueid = EMPTY, resultcode = EMPTY, resultdesc = EMPTY;
                try {
                    // A missing key throws and the later reads are skipped. Because resultcode is
                    // read first, a missing one stays EMPTY and the else branch reports it. The
                    // local names differ from the keys: expires receives "uniqueid" and uniqueid
                    // receives "passId", and they are passed to requestOrder in that order.
                    resultcode = (String) arg0.get("resultcode");
                    auth_token = (String) arg0.get("accessToken");
                    expires = (String) arg0.get("uniqueid");
                    uniqueid = (String) arg0.get("passId");
                    resultdesc = (String) arg0.get("resultdesc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if ("000".equals(resultcode)) {
                    // The order request's reply reaches the listener through the callback defined
                    // above.
                    AuthRequestSender.requestOrder(appId, wabpsub, auth_token, expires, uniqueid, callback);
                } else {
                    orderlistener.onComplete(ResultJsonBuilder.build(resultcode, resultdesc));
                }

            }
        });
    }

    /**
     * Gets user info.<br>
     * </br>
     * 方法描述：获取资料
     * @param appId            the appid
     * @param accessToken      the access token
     * @param uniqueId         the unique id
     * @param userInfoListener the user info listener
     */
    public void getUserInfo(String appId, String accessToken, String uniqueId,
                            final PassAuthCallback userInfoListener) {
        AuthLogger.debug("AuthnHelper", "getUserInfo appid:" + appId + " uniqueId:" + uniqueId);
        // Checks appId, access token and unique id in that order. Each empty one reports "102"
        // with a message and null data, and no request is made.
        if (TextUtils.isEmpty(appId)) {
            userInfoListener.onComplete(ResultJsonBuilder.build("102", "appid is null", null));
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            userInfoListener.onComplete(ResultJsonBuilder.build("102", "accessToken is null", null));
            return;
        }

        if (TextUtils.isEmpty(uniqueId)) {
            userInfoListener.onComplete(ResultJsonBuilder.build("102", "uniqueId is null", null));
            return;
        }

        // Code, description and the data map are forwarded as received, whether or not succeed is
        // true.
        AuthRequestSender.queryUserInfo(appId, accessToken, uniqueId, new ResultCallback() {
            @Override
            public void onResult(boolean succeed, String resultCode, String resultDesc, Map<String, String> data) {
                userInfoListener.onComplete(ResultJsonBuilder.build(resultCode, resultDesc, data));
            }
        });
    }

    /**
     * Gets status by mobile number.<br>
     * </br>
     * 方法描述：查询产品订购状态
     * @param appId            the appid
     * @param accessToken      the access token
     * @param uniqueId         the unique id
     * @param orderListener the order listener
     */
    public void getStatusByMobileNumber(String appId, String accessToken, String uniqueId,
                                        final PassAuthCallback orderListener) {
        AuthLogger.debug("AuthnHelper", "getStatusByMobileNumber appid:" + appId + " uniqueId:" + uniqueId);
        // Same three checks and "102" results as getUserInfo, in the same order.
        if (TextUtils.isEmpty(appId)) {
            orderListener.onComplete(ResultJsonBuilder.build("102", "appid is null", null));
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            orderListener.onComplete(ResultJsonBuilder.build("102", "accessToken is null", null));
            return;
        }

        if (TextUtils.isEmpty(uniqueId)) {
            orderListener.onComplete(ResultJsonBuilder.build("102", "uniqueId is null", null));
            return;
        }

        // The status reply's code, description and data go straight to the listener.
        AuthRequestSender.queryStatus(appId, accessToken, uniqueId, new ResultCallback() {
            @Override
            public void onResult(boolean succeed, String resultCode, String resultDesc, Map<String, String> data) {
                orderListener.onComplete(ResultJsonBuilder.build(resultCode, resultDesc, data));
            }
        });
    }

    /**
     * Gets bill by mobile number.<br>
     * </br>
     * 方法描述：查询本月话费
     * @param appId            the appid
     * @param accessToken      the access token
     * @param uniqueId         the unique id
     * @param billListener the bill listener
     */
    public void getBillByMobileNumber(String appId, String accessToken, String uniqueId,
                                      final PassAuthCallback billListener) {
        AuthLogger.debug("AuthnHelper", "getBillByMobileNumber appid:" + appId + " uniqueId:" + uniqueId);
        // Same validation order as the two query methods above; no request is sent unless all
        // three values are non-empty.
        if (TextUtils.isEmpty(appId)) {
            billListener.onComplete(ResultJsonBuilder.build("102", "appid is null", null));
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            billListener.onComplete(ResultJsonBuilder.build("102", "accessToken is null", null));
            return;
        }

        if (TextUtils.isEmpty(uniqueId)) {
            billListener.onComplete(ResultJsonBuilder.build("102", "uniqueId is null", null));
            return;
        }

        // The bill reply's code, description and data are forwarded without checking succeed.
        AuthRequestSender.queryBill(appId, accessToken, uniqueId, new ResultCallback() {
            @Override
            public void onResult(boolean succeed, String resultCode, String resultDesc, Map<String, String> data) {
                billListener.onComplete(ResultJsonBuilder.build(resultCode, resultDesc, data));
            }
        });
    }

}
