/*
 * Drives the "mine" tab: on view creation, resume, tab re-selection and account changes it reloads
 * the user's account data, head, night-mode switch and message badge, and it opens the various
 * sub-pages. Pages that need an account go through runAfterLogin, which runs the jump at once when
 * a session exists and otherwise hands it to the login flow. Two fetchers report back through the
 * listener fields: one repaints the head, the other replaces userInfo and repaints the account
 * area. onCreate must run before any other method, because it caches the activity, builds both
 * fetchers and registers the account and avatar-frame listeners that onDestroy removes again.
 */
package com.torbedor.iReader.ui.presenter;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginListener;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.UserInfoFetcher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.SettingNavigator;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.uploadicon.AvatarFrameInfo;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;

import mine.MineDataFetcher;
import mine.MineUrls;
import user.account.UserInfoResponse;

import java.util.Map;

public class MinePresenter extends FragmentPresenter<MineFragment> {

    private static final String TAG = "MinePresenter";

    /**
     * Read and cleared only in openMessageCenter, where a non-empty value is stored under the
     * me_red_point key.
     */
    private String redPointValue;
    /**
     * Cached in onCreate and used as the context for every page launch, so the open methods need
     * onCreate to have run first.
     */
    private Activity activity;

    // 上次加载个人信息时的用户名
    private String lastUserName = "";

    /**
     * Its callback is loginListener, so each successful fetchUserInfo call leads to a head
     * repaint.
     */
    private UserInfoFetcher accountSyncHelper;
    private MineDataFetcher userInfoLoader;
    /**
     * Starts as a fresh response and is replaced wholesale by each successful fetch;
     * openPersonalPage reads the read times from it.
     */
    private UserInfoResponse userInfo = new UserInfoResponse();

    /**
     * Created lazily on the first applyNightMode call.
     */
    private ConfigChanger configChanger;

    /**
     * Only a successful result matters; the repaint is posted to the UI thread and skipped if the
     * view has detached by the time it runs.
     */
    private AccountLoginListener loginListener = new AccountLoginListener() {
        @Override
        public void onLoginResult(boolean success, Bundle resultInfo) {
            if (success) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().updateHead();
                    }
                });
            }
        }

        @Override
        public void onLoginCancel() {
        }
    };

    private MineDataFetcher.FetchCallback userInfoListener = new MineDataFetcher.FetchCallback() {
        @Override
        public void onSuccess(final UserInfoResponse response) {
            // Assigned on the callback's thread before posting, and the runnable reads the field
            // when it runs, so it shows the latest stored response.
            userInfo = response;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().updateAccountInfo(userInfo);
                }
            });
        }

        @Override
        public void onError(Exception e) {
            // Unlike onSuccess, errors are handled on the calling thread without posting, and
            // exception types other than the two checked here produce no toast.
            if (!isViewAttached()) {
                return;
            }
            if (e instanceof JSONCodeException) {
                JSONCodeException ex = (JSONCodeException) e;
                // Code 50000 means the account was taken offline, so the user is logged out and
                // asked to log in again; any other code shows the server's own message.
                if (ex.mCode == 50000) {
                    Account.getInstance().logout();
                    APP.showToast("账号已下线，请重新登录");
                } else {
                    APP.showToast(e.getMessage());
                }
            } else if (e instanceof NetworkErrorException) {
                APP.showToast("您的网络状态不好");
            }
        }
    };

    public MinePresenter(MineFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = getView().getActivity();
        userInfoLoader = new MineDataFetcher(userInfoListener);
        accountSyncHelper = new UserInfoFetcher();
        // Links the head-refresh listener to the account fetcher before any fetch can start.
        accountSyncHelper.setCallback(loginListener);
        // Paired with the removal in onDestroy; after that, account changes trigger
        // refreshUserInfo.
        Account.getInstance().addAccountChangeListener(accountChangeListener);

        // The manager keeps this single listener until onDestroy replaces it with null; once frame
        // data loads, the head is redrawn after a delay.
        AvatarFrameManager.getInstance().setRequestListener(new MineRely.IRequestListener() {
            @Override
            public void onLoadComplete() {
                mView.refreshHeadDelayed();
            }
        });
    }

    @Override
    public void onDestroy() {
        AvatarFrameManager.getInstance().setRequestListener(null);
        Account.getInstance().removeAccountChangeListener(accountChangeListener);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // onResume refreshes as well, so the info is reloaded every time the tab comes back.
        refreshUserInfo();
    }

    @Override
    public void onResume() {
        refreshUserInfo();
        refreshNightMode();
        refreshPushBadge();
        // Push state and task upload are refreshed on every resume, whether or not a session
        // exists.
        PushManager2.getInstance().refresh();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // 滚动到顶部
            case 910030:
                if (!isViewAttached()) {
                    return false;
                }
                // After scrolling, the info is reloaded and a tab_bar click of type "top" with
                // resource id "3" is recorded.
                getView().scrollToTop();

                refreshUserInfo();
                Map<String, String> eids = new ArrayMap<>();
                eids.put("page_type", "tab_bar");
                eids.put("cli_res_type", "fn_tab");
                eids.put("cli_res_id", "3");
                eids.put("act_type", "top");
                BEvent.clickEvent(eids, true, null);
                handled = true;
                break;

            // 个人中心红点变化
            case 910031:
                // Not marked as handled, so after the badge refresh the message still goes on to
                // super.handleMessage.
                refreshPushBadge();
                break;

            default:
                break;
        }

        // Only 910030 is consumed here; everything else reaches the parent presenter.
        if (handled) {
            return handled;
        }
        return super.handleMessage(msg);
    }

    /**
     * 意见反馈
     */
    public void openFeedback() {
        ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
        arrayMap.put("set", "2");
        BEvent.event("mu0801", arrayMap);

        // The help-centre URL gets the pk and pca tracking parameters appended before the web page
        // opens.
        String url = Util.pinUrlParam(URL.URL_HELPER_CENTER, "pk=CLI_myFeedback&pca=mine");

        Intent intent = new Intent(activity, ActivityWeb.class);
        intent.putExtra("url", url);
        intent.putExtra("hideRightIcon", true);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openPersonalPage() {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                BEvent.event("homepage");

                Bundle bundle = new Bundle();
                // A missing frame is sent as an empty string; the read times come from the most
                // recent fetched userInfo.
                AvatarFrameInfo info = AvatarFrameManager.getInstance().getFrameInfo();
                bundle.putString("userName", Account.getInstance().getUserName());
                bundle.putString("userIcon", Account.getInstance().getAvatar());
                bundle.putString("avatarFrame", info == null ? "" : info.avatarIcon);
                bundle.putLong("todayTime", userInfo.userInfo.todayReadTime);
                bundle.putLong("totalTime", userInfo.userInfo.totalReadTime);
                PageRouter.startPage(
                        mView.getActivity(), "plugin://pluginwebdiff_bookdetail/PersonalFragment", bundle);
            }
        });
    }

    /**
     * 设置
     */
    public void openSettings() {
        BEvent.event("mu05");
        SettingNavigator.startMySetting(activity);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 编辑必读偏好
     */
    public void openPreference() {
        String url = Util.pinUrlParam(MineUrls.PREFER_URL, "pk=CLI_prefer_set&pca=mine");
        PageRouter.startPage(activity, url, null);
    }

    public void openMessageCenter() {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }

                // sendMessage queues 910031 rather than handling it inline, so the unread count is
                // already reset by the time the message is handled.
                Message uiHandlerMsg = getView().getHandler().obtainMessage();
                uiHandlerMsg.what = 910031;
                getView().getHandler().sendMessage(uiHandlerMsg);

                PushManager2.getInstance().setUnreadCount(0);
                BEvent.event("msg_center");
                PageRouter.startPage(mView.getActivity(), PageRouter.pageUrl("MessageFragment"), null);
                // The pending value is saved once and then cleared, so a second visit does not
                // write it again.
                if (!TextUtils.isEmpty(redPointValue)) {
                    SPHelper.getInstance().setString("me_red_point", redPointValue);
                    redPointValue = null;
                }
            }
        });
    }

    public void openMyProperty() {
        // Asset and gift pages go through openUrl and therefore require login; VIP and recharge
        // below open without a login check.
        openUrl(Util.pinUrlParam(MineUrls.ASSETS_URL, "pk=CLI_MyProperty&pca=mine"));
    }

    public void openMyGift() {
        openUrl(Util.pinUrlParam(MineUrls.GIFT_CENTER_URL, "pk=CLI_my_gift&pca=mine"));
    }

    public void openMyVip() {
        String url = URL.appendURLParamNoSign(MineUrls.VIP_URL);
        PageRouter.startPage(activity, Util.pinUrlParam(url, "pk=CLI_my_vip&pca=mine"), null);
    }

    public void openRecharge() {
        String url = URL.appendURLParamNoSign(MineUrls.RECHARGE_URL);
        PageRouter.startPage(activity, Util.pinUrlParam(url, "pk=CLI_recharge&pca=mine"), null);
    }

    public void openCloud() {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                arrayMap.put("pos", "1");
                BEvent.event("sd04", arrayMap);
                PageRouter.startPage(activity, PageRouter.pageUrl("CloudFragment"), null);
            }
        });
    }

    /**
     * 开关夜间模式
     */
    public void applyNightMode(boolean enable) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        // The view is then told through 910029, carrying the new state as a Boolean.
        configChanger.enableNightMode(enable, false);

        Message uiHandlerMsg = getView().getHandler().obtainMessage();
        uiHandlerMsg.what = 910029;
        uiHandlerMsg.obj = enable;
        getView().getHandler().sendMessage(uiHandlerMsg);

        ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
        // "tg" is "0" when night mode is turned on and "1" when it is turned off.
        arrayMap.put("tg", enable ? "0" : "1");
        BEvent.event("msg_night", arrayMap);
        Map<String, String> eids = new ArrayMap<>();
        eids.put("bar", "my");
        eids.put("page_type", "mine");
        eids.put("cli_res_type", "switch_day_and_night");
        eids.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()
                ? "night_mode" : "day_mode");
        BEvent.clickEvent(eids, true, null);
    }

    public void toggleNightMode() {
        // Flips the stored general flag; "msg_night" is logged twice, once with tg inside
        // applyNightMode and once without it here.
        boolean enable = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        applyNightMode(enable);
        getView().setNightModeChecked(enable, true);
        BEvent.event("msg_night");
    }

    public void login() {
        LoginLauncher.launchLogin(activity);
    }

    /**
     * 尝试登陆，若未登录则弹出登录页面，并且等登陆完成后打开指定页面
     */
    private void openUrl(final String url) {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                PageRouter.startPage(activity, URL.appendURLParamNoSign(url), null);
            }
        });
    }

    /**
     * With a session the runnable runs synchronously on the caller's thread; without one it is
     * passed to the login launcher to run after login.
     */
    private void runAfterLogin(Runnable jumpRunnable) {
        if (Account.getInstance().hasSession()) {
            jumpRunnable.run();
        } else {
            LoginLauncher.launchLoginThen(activity, jumpRunnable);
        }
    }

    public void refreshUserInfo() {
        // Posted to the UI thread so that account callbacks and fetch results from other threads
        // can call it.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }

                // lastUserName is not reset here, so if the same user logs back in the name still
                // matches and showLoggedOut is skipped.
                if (!Account.getInstance().hasSession()) {
                    getView().clearAccountInfo();
                    return;
                }

                // lastUserName starts as "", so the first load with a session, and every user
                // switch, calls showLoggedOut before the new data arrives.
                if (!lastUserName.equals(Account.getInstance().getUserName())) {
                    getView().showLoggedOut();
                }
                lastUserName = Account.getInstance().getUserName();

                getView().updateHead();
                // Integer division by 60, so a reading time of 150 becomes 2.
                getView().setHeadValue(Util.getTodayReadingTime() / 60);

                // The two fetches answer through different listeners: this one repaints the head,
                // and userInfoLoader stores and shows the account details.
                accountSyncHelper.fetchUserInfo();

                // 更新用户信息
                userInfoLoader.fetch();
            }
        });
    }

    public void refreshNightMode() {
        if (!isViewAttached()) {
            return;
        }
        getView().setNightModeChecked(ConfigMgr.getInstance()
                .getGeneralConfig().mEnableNight, false);
    }

    /**
     * 更新消息按钮上的小红点提醒
     */
    public void refreshPushBadge() {
        if (!isViewAttached()) {
            return;
        }
        getView().setMsgRedPoint(PushManager2.getInstance().isShowRedPoint());
    }

    public void openHelp() {
        String url = MineUrls.POINTS_TO_GRADING_URL;
        // The grading page opens as a raw URL, without tracking parameters or a login check.
        PageRouter.startPage(activity, url, null);
    }

    /**
     * 内容满意度评价
     */
    public void openSatisfaction() {
        PageRouter.startPage(
                activity, URL.appendURLParamNoSign(URL.URL_SATISFATION), null);
    }

    private IAccountChangeCallback accountChangeListener = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUser, String newUser) {
            // Always returns false; only the after-change hook does any work.
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUser, String newUser) {
            if (!isViewAttached()) {
                return false;
            }

            // Skipped when the view has detached, since the refresh would have nothing to update.
            refreshUserInfo();
            return false;
        }
    };
}
