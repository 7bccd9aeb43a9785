package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.AccountPWDChanger;
import com.torbedor.iReader.account.AccountRegister;
import com.torbedor.iReader.account.CodeCallback;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginCallback;
import com.torbedor.iReader.account.LoginRequester;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PasswordChangeCallback;
import com.torbedor.iReader.account.PhoneCodeSender;
import com.torbedor.iReader.account.PlatformLoginTask;
import com.torbedor.iReader.account.SmsLoginHelper;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 登录管理器：负责登录相关的业务逻辑处理
 * <p>
 * 职责范围：
 * 1. 第三方平台登录
 * 2. 手机号/账号验证码登录
 * 3. 验证码发送与倒计时
 * 4. 密码修改
 * 5. 登录结果处理与错误提示
 * 6. 登录页埋点上报
 * </p>
 */
public class LoginManager {

    public static final String APP_ID = "108960";

    public static final int DEFAULT_LOGIN_FLAGS = 2;

    /** 登录标志位：手机号 */
    public static final int FLAG_PHONE = 1;

    /** 登录标志位：邮箱 */
    public static final int FLAG_EMAIL = 2;

    /** 登录标志位：第三方 */
    public static final int FLAG_THIRD_PARTY = 4;

    private long smsRequestTime;
    private int loginFlags;
    private String verifyToken;
    private String phoneNumber;
    private boolean skipVerify;

    public LoginManager(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public interface LoadingView {
        /** 显示加载浮层 */
        void showLoading(String content);

        /** 隐藏加载浮层 */
        void hideLoading();
    }

    /**
     * 短信验证码视图接口
     * <p>
     * 职责：管理验证码输入框及获取验证码按钮的UI状态
     * </p>
     */
    public interface SmsCodeView {
        /** 设置获取验证码按钮的状态 */
        void setResendState(boolean isEnabled, boolean isActivated, String text);

        void onSmsResult(int errorCode);

        /** 自动填充验证码到输入框 */
        void fillVerifyCode(String code);
    }

    /**
     * 登录视图接口
     * <p>
     * 职责：处理登录流程相关的UI交互
     * </p>
     */
    public interface LoginView {
        void onLoginComplete(boolean finish);

        /**
         * 显示登录错误
         * @param errorCode 错误码
         * @param errorMessage 错误信息
         * @param phoneNumber 手机号码
         */
        void showError(int errorCode, String errorMessage, String phoneNumber);

        void onSkipVerify(boolean isSuccess);
    }

    /**
     * 简单的倒计时线程：每秒向主线程投递一次任务，直到被取消
     */
    private class CountdownThread extends Thread {
        private boolean stopped;
        private Runnable task;

        public void schedule(Runnable r) {
            task = r;
            stopped = false;
            start();
        }

        public void cancel() {
            stopped = true;
        }

        @Override
        public void run() {
            while (!stopped) {
                mainHandler.post(task);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
    }

    private CountdownThread countdownThread;
    private long countdownDeadline;

    // ==================== 公开方法 ====================

    /**
     * 处理第三方登录
     *
     * @param loginType 第三方平台类型（如 weixin、qq）
     */
    public void loginThirdParty(String loginType) {
        if (Util.inQuickClick(200)) {
            return;
        }

        reportThirdBind(loginType);

        accountSession = new PlatformLoginTask();
        accountSession.setListener(bindCallback);
        accountSession.setAccountChangeCallback(accountChangeCallback);
        accountSession.setMergeMe(true);
        new ThirdAuthorLogin(accountSession).login(context, loginType);
    }

    /**
     * 按指定登录类型登录
     *
     * @param targetType 登录类型
     * @param account 登录账号
     */
    public void loginByType(LoginType targetType,
                            String account, String code, String captcha) {
        if (Util.inQuickClick(200)) {
            return;
        }

        phoneLogin = new LoginRequester();
        phoneLogin.setMergeMe(true);
        phoneLogin.setListener(loginCallback);
        phoneLogin.setAccountChangeCallback(accountChangeCallback);
        phoneLogin.login(targetType, account, code, captcha);
    }

    /**
     * 发送短信验证码
     *
     * @param phoneNumber 手机号码
     */
    public void requestSmsCode(String phoneNumber, int channelId, boolean isAutoCall) {
        if (Util.inQuickClick(200)) {
            return;
        }

        this.phoneNumber = phoneNumber;
        smsSender = new PhoneCodeSender();
        smsSender.setCallback(smsCodeCallback);
        smsSender.sendCode(phoneNumber, channelId, isAutoCall);
    }

    /**
     * 修改密码（通过验证令牌）
     *
     * @param newPassword 新密码
     */
    public void changePassword(String newPassword) {
        changePasswordWithFlag(newPassword, false);
    }

    public void changePasswordWithFlag(String newPassword, boolean skipUpdate) {
        if (Util.inQuickClick(200)) {
            return;
        }

        pwdChanger = new AccountPWDChanger();
        pwdChanger.setSkipAccountUpdate(skipUpdate);
        pwdChanger.setListener(pwdChangeCallback);
        pwdChanger.changePasswordBySid(verifyToken, newPassword);
    }

    /**
     * 修改密码（通过原密码）
     *
     * @param originalPassword 原密码
     * @param newPassword 新密码
     */
    public void changePasswordTo(String originalPassword, String newPassword) {
        if (Util.inQuickClick(200)) {
            return;
        }

        pwdChanger = new AccountPWDChanger();
        pwdChanger.setListener(pwdChangeCallback);
        pwdChanger.changePasswordByOldPwd(originalPassword, newPassword);
    }

    /**
     * 取消挂起的任务
     */
    public void cancelLoading() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }

    // ==================== 内部回调 ====================

    /**
     * 第三方账户绑定回调
     */
    private AccountBindCallback bindCallback;

    /**
     * 登录结果回调
     */
    private LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLoginStart() {
            loadingView.showLoading(APP.getString(R.string.loading));
        }

        @Override
        public void onLoginResult(boolean success, String phoneNumber, int errorCode,
                                  String errorMessage, String ticket, boolean canSetPwd,
                                  boolean hasSecurity) {
            loadingView.hideLoading();

            if (success && !TextUtils.isEmpty(ticket)
                    && (hasPhoneFlag() || hasEmailFlag())) {
                verifyToken = ticket;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginView.onLoginComplete(true);
                    }
                });
            } else if (success && !TextUtils.isEmpty(ticket)
                    && canSetPwd && !skipVerify) {
                verifyToken = ticket;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginView.onLoginComplete(true);
                    }
                });
            } else if (success) {
                loginView.onSkipVerify(true);
            } else if (errorCode == 0) {
                return;
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = getErrorMessage(errorCode, errorMessage);
                        loginView.showError(errorCode, msg, phoneNumber);
                    }
                });
            }
        }
    };

    /**
     * 账户切换回调
     */
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        private boolean flag;
        private Object lock = new Object();

        @Override
        public boolean onBeforeAccountChange(String oldAuth, String newAuth) {
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String oldAuth, String newAuth) {
            return false;
        }
    };

    /**
     * 密码修改结果回调
     * <p>
     * 成功则通知登录视图，失败则显示错误提示
     * </p>
     */
    private PasswordChangeCallback pwdChangeCallback = new PasswordChangeCallback() {
        @Override
        public void onStart() {
            loadingView.showLoading(APP.getString(R.string.progressing));
        }

        @Override
        public void onResult(boolean success, int errorCode, String errorMessage) {
            loadingView.hideLoading();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        loginView.onSkipVerify(true);
                    } else {
                        String msg = getErrorMessage(errorCode, errorMessage);
                        APP.showToast(msg);
                    }
                }
            });
        }
    };

    // ==================== 短信验证码监听 ====================

    /** 短信验证码结果回调 */
    private CodeCallback smsCodeCallback = new CodeCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(boolean success, final int errorCode, final String errorMessage,
                             int accountType, final int expireSeconds) {

            if ((errorCode == 0) && success) {
                if (accountType == 1) {
                    return;
                }

                smsRequestTime = System.currentTimeMillis();
                countdownDeadline = SystemClock.uptimeMillis() + expireSeconds * 1000;

                if (countdownThread != null) {
                    countdownThread.cancel();
                }
                countdownThread = new CountdownThread();

                countdownThread.schedule(new Runnable() {
                    @Override
                    public void run() {
                        long remaining = countdownDeadline - SystemClock.uptimeMillis();
                        if (remaining < 1000) {
                            smsCodeView.onSmsResult(-1);
                            if (countdownThread != null) {
                                countdownThread.cancel();
                            }
                        } else {
                            String text = "重新获取" + String.valueOf(remaining / 1000);
                            smsCodeView.setResendState(true, false, text);
                        }
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasPhoneFlag() || errorCode != 30023) {
                            String msg = getErrorMessage(errorCode, errorMessage);
                            APP.showToast(msg);
                        }
                        smsCodeView.onSmsResult(errorCode);
                    }
                });
            }
        }
    };

    // ==================== 辅助方法 ====================

    /**
     * 根据错误码获取友好的错误提示
     *
     * @param errorCode 错误码
     * @param defaultMessage 默认错误信息
     * @return 友好的错误提示文本
     */
    private String getErrorMessage(int errorCode, String defaultMessage) {
        switch (errorCode) {
            case 30001:
                return hasPhoneFlag()
                        ? APP.getString(R.string.login_errno_30001)
                        : APP.getString(R.string.login_errno_30001_1);

            case -1:
                return APP.getString(R.string.login_errno__1);

            case -2:
                return hasThirdPartyFlag()
                        ? APP.getString(R.string.login_bind_phone_fail_switch)
                        : APP.getString(R.string.login_change_pwd_fail_switch);

            default:
                return defaultMessage;
        }
    }

    /**
     * 短信验证码自动填充监听器
     * <p>
     * 监听系统短信收件箱，读取收到的验证码短信并交给短信验证码视图填充
     * </p>
     */
    class SmsCodeObserver extends ContentObserver {

        public SmsCodeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Uri smsUri = Uri.parse(SMS_INBOX_URI);
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(
                        smsUri,
                        SMS_PROJECTION,
                        SMS_SELECTION,
                        SMS_SELECTION_ARGS,
                        "date desc"
                );

                if (cursor == null) {
                    return;
                }

                String smsBody = null;
                if (cursor.moveToFirst()) {
                    smsBody = cursor.getString(cursor.getColumnIndex("body"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("date"));

                    if (timestamp < smsRequestTime) {
                        return;
                    }
                }

                String verifyCode = extractVerifyCode(smsBody);
                if (!TextUtils.isEmpty(verifyCode)) {
                    smsCodeView.fillVerifyCode(verifyCode);
                }

            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            } finally {
                Util.close(cursor);
            }
        }

        /**
         * 从短信内容中提取验证码
         * @param smsContent 短信内容
         * @return 验证码，未找到返回null
         */
        private String extractVerifyCode(String smsContent) {
            if (TextUtils.isEmpty(smsContent)) {
                return null;
            }

            Pattern pattern = Pattern.compile(VERIFY_CODE_REGEX);
            Matcher matcher = pattern.matcher(smsContent);

            if (matcher.find()) {
                String code = matcher.group(0);
                if (!TextUtils.isEmpty(code)) {
                    return code;
                }
            }
            return null;
        }
    }

    // ==================== View 依赖注入 ====================

    /**
     * 设置第三方绑定回调
     *
     * @param callback 绑定结果回调
     */
    public void setBindCallback(AccountBindCallback callback) {
        this.bindCallback = callback;
    }

    /**
     * 设置短信验证码视图
     *
     * @param smsCodeView 短信验证码视图
     */
    public void setSmsCodeView(SmsCodeView smsCodeView) {
        this.smsCodeView = smsCodeView;
    }

    /**
     * 设置加载视图
     *
     * @param loadingView 加载视图
     */
    public void setLoadingView(LoadingView loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * 设置登录视图
     *
     * @param loginView 登录视图
     */
    public void setLoginView(LoginView loginView) {
        this.loginView = loginView;
    }

    // ==================== 标志位查询 ====================

    /** 是否设置了手机号标志位 */
    public boolean hasPhoneFlag() {
        return (loginFlags & FLAG_PHONE) == FLAG_PHONE;
    }

    /** 是否设置了邮箱标志位 */
    public boolean hasEmailFlag() {
        return (loginFlags & FLAG_EMAIL) == FLAG_EMAIL;
    }

    /** 是否设置了第三方标志位 */
    public boolean hasThirdPartyFlag() {
        return (loginFlags & FLAG_THIRD_PARTY) == FLAG_THIRD_PARTY;
    }

    // ==================== Getters & Setters ====================

    /**
     * 设置登录标志位
     *
     * @param flags 标志位组合（使用 FLAG_PHONE、FLAG_EMAIL、FLAG_THIRD_PARTY 等）
     */
    public void setLoginFlags(int flags) {
        this.loginFlags = flags;
    }

    /** 获取手机号码 */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** 获取验证令牌 */
    public String getVerifyToken() {
        return verifyToken;
    }

    /** 设置验证令牌 */
    public void setVerifyToken(String token) {
        this.verifyToken = token;
    }

    /** 设置是否跳过验证环节 */
    public void setSkipVerify(boolean skip) {
        this.skipVerify = skip;
    }

    // ==================== 应用标识校验 ====================

    /**
     * 检查当前设备的应用标识是否为 APP_ID
     *
     * @return 是否匹配
     */
    public static boolean isAppIdMatch() {
        return APP_ID.equals(Device.APP_ID);
    }

    /**
     * 上报登录页展示
     *
     * @param loginType 登录类型
     */
    public static void reportLoginShow(int loginType) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "show";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", String.valueOf(loginType));
        eventData.ext = extMap;

        Util.showEvent(eventData);
    }

    /**
     * 上报登录点击及协议勾选状态
     *
     * @param isAgree 是否同意协议
     */
    public static void reportLoginAgree(int isAgree) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "login";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", "0");
        extMap.put("is_agree", String.valueOf(isAgree));
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报登录点击
     *
     * @param loginType 登录类型
     */
    public static void reportThirdLogin(String loginType) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "login";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", loginType);
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报第三方绑定点击
     *
     * @param bindType 绑定类型
     */
    public static void reportThirdBind(String bindType) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "third_login";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("bind_type", bindType);
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报获取密码点击
     */
    public static void reportGetPassword() {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "get_password";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", "1");
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报获取验证码点击
     */
    public static void reportGetCode() {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "get_code";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", "0");
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报协议弹窗同意点击
     */
    public static void reportAgreeShow() {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "argee";
        eventData.block_type = "window";
        eventData.block_name = "登录权限弹窗";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", "0");
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报取消按钮点击
     */
    public static void reportCancel() {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "cancel";
        eventData.block_type = "window";
        eventData.block_name = "登录权限弹窗";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", "0");
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报用户协议点击
     *
     * @param loginType 登录类型
     */
    public static void reportAgreement(int loginType) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "agreement";
        eventData.block_type = "window";
        eventData.block_name = "登录权限弹窗";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", String.valueOf(loginType));
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报隐私政策点击
     *
     * @param loginType 登录类型
     */
    public static void reportPrivacy(int loginType) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "login";
        eventData.page_name = "登录页";
        eventData.cli_res_type = "privacy";
        eventData.block_type = "window";
        eventData.block_name = "登录权限弹窗";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("login_type", String.valueOf(loginType));
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    /**
     * 上报修改密码页展示
     *
     * @param type 页面类型
     */
    public static void reportChangePwdShow(int type) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "change_password";
        eventData.page_name = "修改密码";
        eventData.cli_res_type = "show";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("type", String.valueOf(type));
        eventData.ext = extMap;

        Util.showEvent(eventData);
    }

    /**
     * 上报修改密码成功
     *
     * @param type 页面类型
     */
    public static void reportChangePwdSuccess(int type) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "change_password";
        eventData.page_name = "修改密码";
        eventData.cli_res_type = "change_success";

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("type", String.valueOf(type));
        eventData.ext = extMap;

        Util.clickEvent(eventData);
    }

    private LoginRequester phoneLogin;
    private PlatformLoginTask accountSession;
    private PhoneCodeSender smsSender;
    private AccountRegister registrar;
    private AccountPWDChanger pwdChanger;
    private SmsLoginHelper pendingTask;

    private Context context;
    private Handler mainHandler;

    // ==================== 视图持有 ====================
    private SmsCodeView smsCodeView;
    private LoadingView loadingView;
    private LoginView loginView;

    // ==================== 短信监听 ====================
    private static final String SMS_INBOX_URI = "content://sms/inbox";
    private static final String VERIFY_CODE_REGEX = "[0-9]{4,6}";
    private static final String[] SMS_PROJECTION = {"_id ", "address", "body", "read", "type", "date"};
    private static final String SMS_SELECTION = "body like ? and read=?";
    private static final String[] SMS_SELECTION_ARGS = {"%示例公司%", "0"};

}
