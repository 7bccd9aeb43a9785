/*
 * Hosts the login fragment in a plain frame and turns its outcome into an activity result and
 * broadcasts. onCreate reads who started the login and for what, records the current user name,
 * and registers a receiver for the login-finish broadcast. The fragment side reports back through
 * finishWithAnimation or finishPage, both of which end in finishLogin. finishLogin sets the
 * result, starts a bookshelf sync if the account changed, sends an action_login broadcast and logs
 * an event; a direct finish() sends the same broadcast with the stored flag.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.CloudNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareActionHandler;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import java.io.Serializable;

import app.fee.ClubFeeHelper;

public class LoginActivity extends ActivityBase implements LoginBroadReceiver.LoginResultListener {

    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_LOGIN_PHONE_NUM = "LoginPhoneNum";
    public static final String EXTRA_LOGIN_USER_NAME = "LoginUserName";
    public static final String EXTRA_LAUNCHER_BY = "LauncherBy";
    /** 跳转Login页面的类型*/
    public static final String EXTRA_LAUNCHER_FOR = "LauncherFor";
    /** 订单被取消*/
    public static final int RESULT_ORDER_CANCELED = 0x02 ;
    private FrameLayout contentFrame;
    private LoginFragment loginFragment;
    private LoginBroadReceiver loginReceiver;
    private String launchData, initialUserName;
    private String feeKey;
    /**
     * Written only in finishLogin and read by finish(), so a finish that bypasses finishLogin
     * broadcasts false.
     */
    private boolean loginSucceeded;
    private LauncherByType launcherBy;
    /** 启动Login页面的类型 */
    private LauncherForType launcherFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentFrame = new WrapNoSaveStateFrameLayout(this);
        contentFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(contentFrame);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            launchData = bundle.getString(LoginActivity.EXTRA_DATA);
            Serializable launhcerByType = bundle.getSerializable(EXTRA_LAUNCHER_BY);
            Serializable launcherForType = bundle.getSerializable(EXTRA_LAUNCHER_FOR);
            // The defaults apply only when the intent carries extras; with no bundle, launcherBy
            // and launcherFor stay null.
            launcherBy = launhcerByType == null ? LauncherByType.Unknow
                    : (LauncherByType) launhcerByType;
            launcherFor = launcherForType == null ? LauncherForType.LOGIN
                    : (LauncherForType) launcherForType;
            feeKey = bundle.getString("feeKey");
        }
        // Captured before login so finishLogin can tell whether a different account signed in.
        initialUserName = Account.getInstance().getUserName();
        // The fragment receives the same extras as the activity.
        loginFragment = LoginFragment.newInstance(getIntent().getExtras());
        getCoverFragmentManager().startFragment(loginFragment, contentFrame);
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter("MSG_NOTIFIY_LOGIN_FINISH");
        // The receiver is registered with the highest priority, and onDestroy unregisters it.
        filter.setPriority(Integer.MAX_VALUE);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    private void finishLogin(boolean result, boolean abort) {
        try {
            // A failure while aborting the broadcast is only logged, so the result is still set
            // and the activity still finishes.
            loginReceiver.abortBroadcastImp();
        } catch (Exception e) {
            LOG.e(e);
        }
        if (result) {
            // A Cloud launch opens the cloud screen instead of setting a result, so the caller
            // gets the default RESULT_CANCELED.
            if (launcherBy == LauncherByType.Cloud) {
                CloudNavigator.openCloudFragment(this);
            } else {
                if (launcherBy == LauncherByType.SwitchUser) {
                    APP.setSwitchUser(true);
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LAUNCHER_BY, launcherBy);
                intent.putExtra(EXTRA_DATA, launchData);
                // AuthorActivity treats this RESULT_OK as a completed login and continues to its
                // authorization info.
                setResult(RESULT_OK, intent);
            }
            // A null starting user name counts as a change, so a first login with no prior account
            // always starts the sync.
            if (initialUserName == null
                    || !initialUserName.equals(Account.getInstance().getUserName())) {
                // 登录账号发生变化
                CloudBookshelfSync.getInstance().onLaunch(launcherBy);
            }
        } else {
            // ORDER callers get RESULT_ORDER_CANCELED (2); every other caller gets
            // RESULT_CANCELED.
            if (launcherBy == LauncherByType.ORDER) {
                // 订单回调登录界面失败时，返回自定义resultcode
                setResult(RESULT_ORDER_CANCELED);
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        // If the Share base object is a ShareActionHandler, its next result is skipped.
        if (Share.getInstance().getmBase() != null
                && Share.getInstance().getmBase() instanceof ShareActionHandler) {
            ((ShareActionHandler) Share.getInstance().getmBase()).skipNextResult();
        }

        this.loginSucceeded = result;
        // Calling super.finish() skips the overridden finish below, so this path sends its own
        // action_login broadcast only once and uses the right-out animation.
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSucceeded);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        // The event records 1 for success and 0 for failure under the key tg.
        ArrayMap<String, String> maps = new ArrayMap<String, String>();
        maps.put("tg", loginSucceeded ? "1" : "0");
        BEvent.event("launchLogin.Result", maps);
    }

    @Override
    public void finishWithAnimation(boolean result) {
        finishLogin(result, true);
    }

    @Override
    public void finishPage(boolean result) {
        finishLogin(result, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    @Override
    public void onNavigationClick(View v) {
        // When the fragment handles back by returning to quick login, the activity stays open.
        boolean goBack = false;
        if (loginFragment != null) {
            // 返回快速登录
            goBack = loginFragment.goBackToQuickLogin();
        }
        if (!goBack) {
            super.onNavigationClick(v);
            // Leaving by the navigation button reports a failed login to LoginLauncher.
            com.torbedor.iReader.account.LoginLauncher.onLoginResult(false);
        }
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void finish() {
        // Reached when finish() is called directly rather than through finishLogin. A pending club
        // fee bundle is cleared only after a successful login.
        super.finish();
        if(loginSucceeded) {
            ClubFeeHelper.getInstance().clearPendingBundle();
        }
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSucceeded);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        overridePendingTransition(0, R.anim.push_bottom_out);
    }
}
