/*
 * Drives the settings fragment: each public method reacts to one settings row by opening a screen
 * or plugin, changing a setting or starting work, and most then log a click tagged with page type
 * setting. Cache cleaning runs through a CacheCleanTask whose reference is kept until the
 * fragment's handler passes 900 back to handleMessage, which blocks overlapping cleans. Logout has
 * two steps: a dialog request goes out as message 3103, and the actual sign-out runs in the
 * registered listener. The two recommendation methods call the same signed endpoint and report
 * through a TextCallback.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.fragment.AutoPaymentFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import url.TextCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects getView() to return the attached FragmentSetting. Most open methods call
 * getView().getActivity() directly and cast it to ActivityBase where they need the cover fragment
 * manager or the dialog listener.
 */
public class SettingPresenter extends FragmentPresenter<FragmentSetting> {
    private CacheCleanTask cacheTask;
    private ConfigChanger configChanger;
    /**
     * Ends in "?" so the encoded parameter string can be appended directly.
     */
    private static final String RECOMMEND_SETTING_URL = PluginRely.URL_BASE_PHP + "/zybk/api/recommend/setting?";

    public SettingPresenter(FragmentSetting fragmentSetting) {
        super(fragmentSetting);
        mView = fragmentSetting;
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean rc = false;
        switch (message.what) {
            // sent by CacheCleanTask when cleaning has finished
            case 900:
                // Clearing the reference lets the next clearCache start a new task; until 900
                // arrives, further taps start nothing.
                cacheTask = null;

                APP.sendEmptyMessage(4);
                APP.showToast(APP.getResources().getString(R.string.clean_cache_succ));

                rc = true;
                break;

            case 1111113:
                // 1111113 opens the software update dialog over the fragment's activity.
                SoftUpdateManager.showUpdateDialog(getView().getActivity());
                rc = true;
                break;

        }
        // Returns true for the two codes handled here and passes every other code to the
        // FragmentPresenter implementation.
        return rc ? true : super.handleMessage(message);
    }

    /**
     * The click is logged even when a clean is already running and no new task starts.
     */
    public void clearCache() {
        if (cacheTask == null) {
            cacheTask = new CacheCleanTask(getView().getHandler(), PATH.getCacheDir());
            cacheTask.start();
        }
        recordClickEvent("clear_cache");
    }

    /**
     * The listener is registered before the dialog request is sent so the confirm event can reach
     * it. Event type 11 then stops batch downloads, logs out the account, removes the fragment's
     * exit-login preference and cancels cloud shelf sync, in that order.
     */
    public void logout() {
        BEvent.event("exit_login");
        ActivityBase activity = (ActivityBase) getView().getActivity();
        activity.setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object paramObject) {
                if (eventType == 11) {
                    // 退出登录后停止后台下载
                    BatchDownloaderManager.instance().stopAllDownloads();
                    Account.getInstance().logout();
                    mView.removeExitLoginPref();
                    CloudBookshelfSync.getInstance().cancelSync();
                }
            }
        }, null);
        // Message 3103 asks the current handler for a dialog: obj holds the title and tip strings,
        // and arg1 the button text array. APP.getCurrHandler() is used directly, so it must be
        // non-null here.
        Message message = new Message();
        String[] strArr = new String[]{
                APP.getString(R.string.logout_account),
                APP.getString(R.string.logout_account_tip),};
        message.what = 3103;
        message.arg1 = R.array.alert_btn_d;
        message.arg2 = 0;
        message.obj = strArr;
        APP.getCurrHandler().sendMessage(message);

        recordClickEvent("logoff");
    }

    public void openAccountSafety() {
        APP.startActivity(new Intent(getView().getActivity(), ActivitySettingAccountSafety.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClickEvent("safety");
    }

    public void openMessageNotification() {
        APP.startActivity(new Intent(getView().getActivity(), ActivityMessageNotification.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openReadSetting() {
        SettingNavigator.startReaderSetting(getView().getActivity(), "default");
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClickEvent("read_set");
    }

    public void openAbout() {
        APP.startActivity(new Intent(getView().getActivity(), ActivityAbout.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClickEvent("about");
    }

    /**
     * The ConfigChanger is created on the first toggle and reused after that. The second argument
     * to enableNightMode is false here, and the event records open or close.
     */
    public void setNightMode(boolean enable) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableNightMode(enable, false);

        recordClickEventWithType("night_mode", enable ? "open" : "close");
    }

    /**
     * Returns early, without logging, when the view or its activity is gone. If the plugin
     * fragment cannot be created, the click is still logged but nothing opens.
     */
    public void openReadPreference() {
        if (getView() == null || getView().getActivity() == null) return;
        BaseFragment f = PageRouter.createPluginFragment(PageRouter.pluginUrl("pluginwebdiff_bookstore3") + "/ModifyReadPreferenceFragment", null);
        if (f != null) {
            ActivityBase activity = (ActivityBase) getView().getActivity();
            activity.getCoverFragmentManager().startFragment(f);
        }
        recordClickEvent("preference");
    }

    /**
     * The open step is wrapped in a Runnable so it can run at once when already logged in, or be
     * handed to the login flow to run afterwards. It rechecks the view because it may run later.
     */
    public void openDataEdit() {
        Runnable authAndOpenEdit = new Runnable() {
            @Override
            public void run() {
                if (getView() == null || getView().getActivity() == null) return;
                String url = Util.pinUrlParam(URL.URL_USER_INFO, "");
                PageRouter.startPage(getView().getActivity(), url, null);
            }
        };
        if (PluginRely.isLoginSuccess()) {
            authAndOpenEdit.run();
        } else {
            LoginLauncher.launchLoginWithDelay(getView().getActivity(), authAndOpenEdit, 0);
        }
        recordClickEvent("data_edit");
    }

    public void openBackup() {
        // Marks the cloud sync guide as seen on first entry to backup; the write is skipped once
        // the flag is already true.
        if (!SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false)) {
            SPHelper.getInstance().setBoolean("KEY_CLOUD_SYNC_GUIDE", true);
        }
        APP.startActivity(new Intent(getView().getActivity(), ActivitySettingBackup.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClickEvent("backup");
    }

    public void openTheme() {
        Plugin.startSkin(getView().getActivity(), null, 2);
        recordClickEvent("theme");
    }

    public void openFont() {
        Plugin.startFont(getView().getActivity(), null, 0);
        recordClickEvent("font");
    }

    public void openPlugin() {
        Plugin.startPlugin(getView().getActivity(), null);
        recordClickEvent("plug_in");
    }

    public void checkUpdate() {
        SoftUpdateManager.checkUpdate();

        recordClickEvent("update");
    }

    /**
     * Shared click logger: page_type is set to setting and cli_res_type carries the row name.
     * recordClickEventWithType also adds ext with a single type entry.
     */
    private void recordClickEvent(String eventName) {
        EventMapData data = new EventMapData();
        data.page_type = "setting";
        data.cli_res_type = eventName;
        Util.clickEvent(data);
    }

    private void recordClickEventWithType(String eventName, String type) {
        EventMapData data = new EventMapData();
        data.page_type = "setting";
        data.cli_res_type = eventName;
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", type);
        data.ext = map;
        Util.clickEvent(data);
    }

    /**
     * Both agreement pages are fixed paths under URL.URL_BASE_PHP, while the recommendation
     * endpoint uses PluginRely.URL_BASE_PHP.
     */
    public void openUserAgreement() {
        OnlineNavigator.startOnlineUrl(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html");
    }

    public void openPrivacyAgreement() {
        OnlineNavigator.startOnlineUrl(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html");
    }

    /**
     * Without login, only the login screen opens and the auto-payment fragment is not shown; the
     * auto_recharge click is logged in both branches.
     */
    public void openAutoPayment() {
        if (getView() == null || getView().getActivity() == null) return;
        if (!PluginRely.isLoginSuccess()) {
            LoginLauncher.launchLogin(getView().getActivity());
        } else {
            AutoPaymentFragment autoPaymentFragment = new AutoPaymentFragment();
            ActivityBase activity = (ActivityBase) getView().getActivity();
            activity.getCoverFragmentManager().startFragment(autoPaymentFragment);
        }
        EventMapData data = new EventMapData();
        data.page_type = "setting";
        data.cli_res_type = "auto_recharge";
        Util.clickEvent(data);

    }


    /**
     * 查询用户的推荐算法设置结果
     * @param callback 获取用户设置的结果 "open" 或者 "closed"
     */
    public void fetchAccountStatus(final TextCallback callback) {

        // Event 5 carries the response body, and -1 and 0 map to onError. Other event codes are
        // ignored, so for them the callback fires on neither path.
        PluginRely.IPluginHttpListener onCloseAccountListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int singleInstanceID, Object arg0, Object... arg2) {
                // 5 delivers the response, -1 and 0 report a failed request
                if (singleInstanceID != 5) {
                    switch (singleInstanceID) {
                        case -1:
                        case 0:
                            if(callback != null) {
                                callback.onError("");
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Only a string with code 0 and a body object reaches onResult with
                    // body.status. For example {"code":0,"body":{"status":"open"}} gives "open",
                    // and a body without status gives "". A non-zero code, a missing body,
                    // malformed JSON or a non-string payload all fall through to onError below.
                    if(arg0 != null && arg0 instanceof String) {
                        try {
                            JSONObject json = new JSONObject((String) arg0);
                            if(json != null && json.optInt("code") == 0) {
                                JSONObject bodyJSON = json.optJSONObject("body");
                                if(bodyJSON != null) {
                                    String status = bodyJSON.optString("status");
                                    if(callback != null) {
                                        callback.onResult(status);
                                        return;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(callback != null) {
                        callback.onError("");
                    }
                }
            }
        };

        // usr and p2 are added before signParams, so they are the fields it sees; the resulting
        // map is then URL-encoded onto the endpoint.
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("p2" , Device.P2);
        BaseAccountLogin.signParams(params);
        PluginRely.getUrlString(false, RECOMMEND_SETTING_URL + Util.getUrledParamStr(params), onCloseAccountListener, null);

    }

    /**
     * 更新用户的推荐设置记录
     * @param isOpenRecommend 是否打开推荐
     */
    public void updateAccountStatus(boolean isOpenRecommend, final TextCallback callback) {

        PluginRely.IPluginHttpListener onCloseAccountListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int singleInstanceID, Object arg0, Object... arg2) {
                // 5 delivers the response, -1 and 0 report a failed request
                if (singleInstanceID != 5) {
                    switch (singleInstanceID) {
                        case -1:
                        case 0:
                            if(callback != null) {
                                callback.onError("");
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Success needs only code 0; the body is not read, and onResult receives the
                    // empty string.
                    if(arg0 != null && arg0 instanceof String) {
                        try {
                            JSONObject json = new JSONObject((String) arg0);
                            if(json != null && json.optInt("code") == 0 && callback != null) {
                                callback.onResult("");
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(callback != null) {
                        callback.onError("");
                    }
                }
            }
        };

        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("p2" , Device.P2);
        BaseAccountLogin.signParams(params);
        // act and status are added after signParams has run, so they are not in the map it
        // processed; moving them above the call would change what signParams sees.
        params.put("act", "update");
        // 用户设置状态，open 或 closed
        params.put("status" , isOpenRecommend ? "open" : "closed");
        PluginRely.getUrlString(false, RECOMMEND_SETTING_URL + Util.getUrledParamStr(params), onCloseAccountListener, null);
    }
}
