/*
 * Shows one of three privacy switches (personalized recommendation, personalized ads or clipboard
 * access), chosen by an int extra, with a matching title, explanation and switch. Each switch's
 * state is stored in SPHelperTemp under its own key and reads as on when it has never been stored.
 * Tapping the row turns an off switch on at once, but turning it off goes through a confirmation
 * dialog. Only the recommendation type talks to the server: the screen queries its status on open
 * and sends every change. The callbacks post results back through the activity's handler to update
 * the switch and the stored value.
 */
package com.torbedor.iReader.setting.ui;


import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import url.TextCallback;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import track.EventTracker;

public class ActivityPersonalization extends ActivityBase {

    public static final String PERSONAL_TYPE_KEY = "KEY_PERSONAL_TYPE";

    public static final String AD_PREF_KEY = "PERSONAL_AD";

    public static final String REC_PREF_KEY = "PERSONAL_REC";

    public static final String CLIPBOARD_PREF_KEY = "PERSONAL_CLIPBOARD";

    public static final int TYPE_RECOMMEND = 0;

    public static final int TYPE_AD = 1;

    public static final int TYPE_CLIPBOARD = 2;

    /**
     * Ends with "?", so callers append the encoded query string directly after it.
     */
    public static final String STATUS_URL = PluginRely.URL_BASE_PHP + "/zybk/api/recommend/setting?";

    /**
     * Selects which setting the screen shows. Any value other than TYPE_AD or TYPE_CLIPBOARD, for
     * example 3, takes the recommendation branch in every check below.
     */
    public int personalType = TYPE_RECOMMEND;

    public TextView titleView;

    public TextView descView;

    public RelativeLayout switchLayout;

    public TextView typeTitleView;

    public SwitchCompat switchView;

    /**
     * Used after a change is sent. On success it re-applies the confirmed state to the switch and
     * the stored value, then shows a toast saying the change takes effect after a restart. onError
     * is empty, so a failed request leaves the locally set value in place.
     */
    public final TextCallback recToastListener = new TextCallback() {
        @Override
        public void onResult(final String status) {
            // With no handler the result is dropped; otherwise the view and preference updates are
            // posted instead of being run inside the HTTP callback.
            if (getHandler() != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (switchView != null) {
                            // Any status other than exactly "open", including an empty one, counts
                            // as closed.
                            boolean isOpen = TextUtils.equals(status, "open");
                            switchView.setChecked(isOpen);
                            SPHelperTemp.getInstance().setBoolean(REC_PREF_KEY, isOpen);
                            if (isOpen) {
                                APP.showToast("已开启，重启应用后生效");
                            } else {
                                APP.showToast("已关闭，重启应用后生效");
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onError(String message) {

        }
    };

    /**
     * Same as recToastListener but silent. It serves the status query made on open, so the
     * server's value replaces the locally stored one without a toast.
     */
    public final TextCallback recStatusListener = new TextCallback() {
        @Override
        public void onResult(final String status) {
            if (getHandler() != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (switchView != null) {
                            boolean isOpen = TextUtils.equals(status, "open");
                            switchView.setChecked(isOpen);
                            SPHelperTemp.getInstance().setBoolean(REC_PREF_KEY, isOpen);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(String message) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personalization_layout);
        // Without extras the screen stays on the recommendation type.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            personalType = bundle.getInt(PERSONAL_TYPE_KEY, TYPE_RECOMMEND);
        }
        // setContentView filled the title bar before the type was read: its title follows the type
        assembleToolbar();
        titleView = (TextView) findViewById(R.id.personalization_title);
        descView = (TextView) findViewById(R.id.personalization_desc);
        switchLayout = (RelativeLayout) findViewById(R.id.personalization_switch_layout);
        typeTitleView = (TextView) findViewById(R.id.personalization_text);
        switchView = (SwitchCompat) findViewById(R.id.personalization_switch);
        // Must run after all five views are found, because it writes to each of them.
        refreshViews();
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSetting();
            }
        });
    }

    /**
     * Despite its name, this acts as a toggle. If the stored value is off, it switches on
     * immediately. If the value is already on, it only opens the confirmation dialog, and the
     * actual turning off happens later in disableSetting.
     */
    private void enableSetting() {
        if (personalType == TYPE_CLIPBOARD) {
            if (!SPHelperTemp.getInstance().getBoolean(CLIPBOARD_PREF_KEY, true)) {
                switchView.setChecked(true);
                SPHelperTemp.getInstance().setBoolean(CLIPBOARD_PREF_KEY, true);
                reportClipboardClick(true);
            } else {
                showCloseDialog();
            }
        } else if (personalType == TYPE_AD) {
            if (!SPHelperTemp.getInstance().getBoolean(AD_PREF_KEY, true)) {
                switchView.setChecked(true);
                SPHelperTemp.getInstance().setBoolean(AD_PREF_KEY, true);
            } else {
                showCloseDialog();
            }
        } else {
            if (!SPHelperTemp.getInstance().getBoolean(REC_PREF_KEY, true)) {
                switchView.setChecked(true);
                SPHelperTemp.getInstance().setBoolean(REC_PREF_KEY, true);
                // The switch and preference are set before the server replies; recToastListener
                // re-applies the state once the server answers with code 0.
                updateStatus(true, recToastListener);
            } else {
                showCloseDialog();
            }
        }
    }

    /**
     * Reached only from the dialog's confirm event. It stores false, then either reports the tap
     * or sends the server update depending on the type, and finally unchecks the switch.
     */
    private void disableSetting() {
        if (personalType == TYPE_CLIPBOARD) {
            SPHelperTemp.getInstance().setBoolean(CLIPBOARD_PREF_KEY, false);
            reportClipboardClick(false);
        } else if (personalType == TYPE_AD) {
            SPHelperTemp.getInstance().setBoolean(AD_PREF_KEY, false);
        } else {
            SPHelperTemp.getInstance().setBoolean(REC_PREF_KEY, false);
            updateStatus(false, recToastListener);
        }
        switchView.setChecked(false);
    }

    /**
     * Builds {"page": ..., "contents": [{"content": on/off label, "content_type": "button"}]} for
     * the tracker. If a put throws, the exception is logged and the partly filled object is still
     * tracked.
     */
    private void reportClipboardClick(boolean enable) {
        String content = enable ? "开启" : "关闭";
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("page", "剪切板设置页面");
            JSONArray clickArray = new JSONArray();
            JSONObject clicks = new JSONObject();
            clicks.put("content", content);
            clicks.put("content_type", "button");
            clickArray.put(clicks);
            jsonItem.put("contents", clickArray);
        } catch (Exception e) {
            LOG.e(e);
        }
        EventTracker.track("click_clipboardsettings_content", jsonItem);
    }

    /**
     * 刷新Views
     */
    private void refreshViews() {
        // Fills the title, explanation and row label for the type, then sets the switch from the
        // stored value, which defaults to on. For recommendation it also starts a server query
        // whose answer may later overwrite that switch state.
        if (personalType == TYPE_CLIPBOARD) {
            titleView.setText("剪切板权限说明");
            descView.setText("开启状态下，剪切板信息仅会在您的设备上本地处理，我们不会上传和存储您的剪切板信息用于其他任何用途。\n"
                    + "关闭后，将不再自动读取剪切板信息，但在【分享赠书、复制书籍id进入书籍详情页】等场景下，使用体验可能受到影响。");
            typeTitleView.setText("剪切板权限");
            boolean isOpenClipboard = SPHelperTemp.getInstance().getBoolean(CLIPBOARD_PREF_KEY, true);
            switchView.setChecked(isOpenClipboard);
        } else if (personalType == TYPE_AD) {
            titleView.setText("个性化广告说明");
            descView.setText("我们平台上的广告主会选择投放个性化广告，以提供对您更有价值、更契合您需求的广告信息。此等程序化广告是广告主根据您在其应用中的用户偏好，在您当前使用的应用上进行的广告展示，在广告展示过程中，我们仅提供了程序化广告对接技术，不会获取您在广告主网站或应用的行为或个人数据，我们努力运用先进技术妥善保护您的隐私。如您不希望使用个性化广告服务，可在本界面下方“个性化广告\"按钮进行关闭操作，关闭后，您看到的广告数量并不会减少，但您看到的广告相关性会降低。");
            typeTitleView.setText("个性化广告");
            boolean isOpenAd = SPHelperTemp.getInstance().getBoolean(AD_PREF_KEY, true);
            switchView.setChecked(isOpenAd);
        } else {
            titleView.setText("个性化推荐说明");
            descView.setText(
                    "我们会根据您的浏览记录、浏览偏好等特征为您提供您可能感兴趣的书籍及其他相关的更丰富的内容。"
                            + "您可自主选择控制个性化推荐信息，如果您对我们为您推荐的内容不感兴趣，您可以自主选择“不感兴趣”等来减少类似内容的推荐，"
                            + "或通过以下按钮关闭“个性化推荐”，我们将不会基于您的个性化信息向您推荐您可能感兴趣的信息或内容；您也可以一键开启个性化推荐，以获得更加丰富的内容。"
                    );
            typeTitleView.setText("个性化推荐");
            boolean isOpenRec = SPHelperTemp.getInstance().getBoolean(REC_PREF_KEY, true);
            switchView.setChecked(isOpenRec);
            queryRecStatus();
        }
    }

    /**
     * Unknown types get the recommendation text, matching the other branches.
     */
    private String getCloseTitle() {
        switch (personalType) {
            case TYPE_AD:
                return "关闭个性化广告";
            case TYPE_CLIPBOARD:
                return "关闭剪辑板权限";
            default:
                return "关闭个性化推荐";
        }
    }

    private String getCloseMessage(){
        switch (personalType) {
            case TYPE_AD:
                return "关闭后，您可能会错过自己感兴趣的广告内容，确定要关闭吗？";
            case TYPE_CLIPBOARD:
                return "关闭后，将不再自动读取剪切板信息，立看优惠购书等活动体验可能受到影响。";
            default:
                return "关闭后，您可能会错过自己感兴趣的内容，确定要关闭吗？";
        }
    }

    /**
     * Event 11 calls disableSetting; 1, 12 and any other value leave both the setting and the
     * switch as they are.
     */
    private void showCloseDialog() {
        APP.showDialog(getCloseTitle(), getCloseMessage(),
                R.array.alert_btn_personalization, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object event) {
                        switch (what) {
                            case 1:
                            case 12:
                                break;
                            case 11:
                                disableSetting();
                                break;
                            default:
                                break;
                        }
                    }
                }, null);
    }

    private void queryRecStatus() {
        queryStatus(recStatusListener);
    }

    /**
     * Response handling: msgType -1 and 0 are failures and 5 carries the body. onResult fires
     * only when the JSON has code 0 and a "body" object. Its status, possibly empty, is passed as
     * is, and every other case on type 5 ends in onError. Other message types call neither
     * callback.
     */
    public void queryStatus(final TextCallback listener) {
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int msgType, Object o, Object... params) {
                switch (msgType) {
                    case -1:
                    case 0:
                        if (listener != null) {
                            listener.onError("");
                        }
                        break;
                    case 5:
                        if (o != null && o instanceof String) {
                            try {
                                JSONObject json = new JSONObject((String) o);
                                if (json.optInt("code") == 0) {
                                    JSONObject bodyJson = json.optJSONObject("body");
                                    if (bodyJson != null) {
                                        String status = bodyJson.optString("status");
                                        if (listener != null) {
                                            listener.onResult(status);
                                        }
                                        // This break leaves the switch and skips the onError below.
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) {
                            listener.onError("");
                        }
                        break;
                }
            }
        };
        // Only the user name and P2 are signed here. Unlike updateStatus, no auth or device
        // parameters are appended.
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("p2", Device.P2);
        BaseAccountLogin.signParams(params);
        String url = STATUS_URL + Util.getUrledParamStr(params);
        LOG.D("PerDebug", "查询个性化开关状态 -> 请求接口：" + url);
        PluginRely.getUrlString(false, url, httpListener, null);
    }

    /**
     * Sends the new state with act=update. Once the reply has code 0, it reports the requested
     * state to the listener rather than one read back from the response. Transport failures,
     * non-zero codes, non-string replies and bad JSON all go to onError.
     */
    public void updateStatus(final boolean open, final TextCallback listener) {
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int msgType, Object o, Object... params) {
                switch (msgType) {
                    case -1:
                    case 0:
                        if (listener != null) {
                            listener.onError("");
                        }
                        break;
                    case 5:
                        if (o instanceof String) {
                            try {
                                JSONObject json = new JSONObject((String) o);
                                if (json.optInt("code") == 0) {
                                    // open / closed
                                    if (listener != null) {
                                        listener.onResult(open ? "open" : "closed");
                                        // This break sits inside the null check. With a null
                                        // listener, control falls through to the onError block,
                                        // which is also guarded.
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) {
                            listener.onError("");
                        }
                        break;
                }
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("p2", Device.P2);
        BaseAccountLogin.signParams(params);
        // These are added after BaseAccountLogin.signParams, so any "act" or "status" keys it added are
        // overwritten.
        params.put("act", "update");
        params.put("status", open ? "open" : "closed");
        // Resulting shape: STATUS_URL, then the encoded signed params, "&", the account auth
        // params, "&", and the device params.
        String url = STATUS_URL + Util.getUrledParamStr(params) + "&" + Account.getInstance().getAuthParams() + "&"
                + Device.getUrlParams();
        LOG.D("PerDebug", "设置个性化开关状态 -> 请求接口：" + url);
        PluginRely.getUrlString(false, url, httpListener, null);
    }

    /**
     * The title follows the same three-way split as refreshViews, with unknown types getting the
     * recommendation title.
     */
    @Override
    public void assembleToolbar() {
        if (personalType == TYPE_CLIPBOARD) {
            mToolbar.setTitle(APP.getString(R.string.mine_title_clipboard));
        } else if (personalType == TYPE_AD) {
            mToolbar.setTitle(APP.getString(R.string.mine_title_personal_ad));
        } else {
            mToolbar.setTitle(APP.getString(R.string.mine_title_personal_recommand));
        }
    }

    @Override
    public void finish() {
        // The slide-out animation is applied after the base finish for the closing screen.
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

}
