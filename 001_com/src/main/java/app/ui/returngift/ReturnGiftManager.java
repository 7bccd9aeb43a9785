/*
 * Keeps one process-wide record of whether the account qualifies for a returning-user gift. The
 * record is fetched from the server subject to stored day and interval checks, persisted in
 * SPHelperTemp, and announced through APP as a show or hide message. MainTabFragment calls
 * tryShowPopup; once the fragment is on top and in the foreground, that builds a small tappable
 * badge positioned over the anchor tab view and adds it to the root view. The badge hides after 10
 * seconds or on tap. Persisting KEY_IS_SHOWED_TIPS at attach time limits the badge to one
 * appearance until reset clears every key.
 */
package app.ui.returngift;

import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 老用户回归礼包，只展示一次
 */
public class ReturnGiftManager {

    /**
     * Created lazily by getInstance. The constructor restores the saved status, URL and activity
     * id, so they survive a restart.
     */
    private static ReturnGiftManager instance;

    /**
     * Keys for the state stored in SPHelperTemp; reset removes all six together.
     */
    private static String KEY_IS_OLD_USER_RETURN = "is_old_user_return";
    private static String KEY_OLD_USER_RETURN_URL = "old_user_return_url";
    private static String KEY_OLD_USER_RETURN_ACT_ID = "old_user_return_act_id";
    private static String KEY_OLD_USER_NEXT_REQUEST_TIME = "old_user_next_request_time";
    private static String KEY_OLD_USER_LAST_REQUEST_TIME = "old_user_last_request_time";
    private static String KEY_IS_SHOWED_TIPS = "is_showed_tips";

    private boolean isOldUser;
    private String returnUrl;
    private String actId;

    /**
     * True means a request may be sent. It is cleared just before posting and set again only on
     * HTTP event id 0 or by reset. After a response with id 5 it stays false, so further calls
     * return at once.
     */
    private boolean requesting = true; // 避免重复请求

    public LinearLayout giftView;
    public boolean popupShowing; // showGift被调用后为true，直到hideGift
    public boolean pendingShow;// fragment不在前台时showGift被拦截，等待之后展示

    private ReturnGiftManager() {
        this.isOldUser = SPHelperTemp.getInstance()
                                     .getBoolean(KEY_IS_OLD_USER_RETURN, false); // 是否是老用户
        this.returnUrl = SPHelperTemp.getInstance()
                                     .getString(KEY_OLD_USER_RETURN_URL, "");
        this.actId = SPHelperTemp.getInstance()
                                 .getString(KEY_OLD_USER_RETURN_ACT_ID, "");
    }

    public static ReturnGiftManager getInstance() {
        if (instance == null) {
            synchronized (ReturnGiftManager.class) {
                if (instance == null) {
                    instance = new ReturnGiftManager();
                }
            }
        }
        return instance;
    }

    /**
     * 请求老用户回归信息
     */
    public void requestReturnInfo() {
        try {
            // Skips when requesting is false, or when the stored last-request day is later than
            // the current day timestamp. A missing value reads as 0 and never blocks.
            if (!requesting||(Util.getCurrentDayTimestamp()<SPHelperTemp.getInstance()
                                                                        .getLong(KEY_OLD_USER_LAST_REQUEST_TIME, 0))){
                return;
            }
            // Users not marked as returning must wait until the server-given next-request time;
            // returning users skip this wait.
            if (!isOldUser() && System.currentTimeMillis() < SPHelperTemp.getInstance()
                                                                          .getLong(KEY_OLD_USER_NEXT_REQUEST_TIME, 0)) {
                return;
            }
            String url = URL.URL_OLD_USER;
            Map postMap = new HashMap();
            postMap.put("usr", Account.getInstance()
                                      .getUserName());
            // Cleared before posting, so a second call made while this one is pending returns at
            // the first check.
            requesting = false;
            PluginRely.postUrlString(false, PluginRely.appendURLParam(url), new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int id, Object obj, Object... objects) {
                    if (id == 0) {
                        requesting = true;
                    } else if (id == 5) {
                        requesting = false;
                        if (obj == null) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject((String) obj);
                            String code = jsonObject.getString("code");
                            // Only code "0" with a body object updates state. Any other reply
                            // returns silently and leaves the old values; a parse error is only
                            // logged.
                            if (!"0".equals(code)) {
                                return;
                            }
                            JSONObject body = jsonObject.optJSONObject("body");
                            if (body == null) {
                                return;
                            }
                            // A missing status reads as 0, which marks the user as not returning.
                            isOldUser = body.optInt("status") == 1;
                            returnUrl = body.optString("url");
                            actId = body.optString("actId");
                            long tempLong = body.optLong("interval"); // 隔多长时间才会再去请求数据(秒)
                            SPHelperTemp.getInstance()
                                        .setBoolean(KEY_IS_OLD_USER_RETURN, isOldUser);
                            SPHelperTemp.getInstance()
                                        .setString(KEY_OLD_USER_RETURN_URL, returnUrl);
                            SPHelperTemp.getInstance()
                                        .setString(KEY_OLD_USER_RETURN_ACT_ID, actId);
                            // Today's day timestamp is what the first check in this method
                            // compares against.
                            SPHelperTemp.getInstance()
                                        .setLong(KEY_OLD_USER_LAST_REQUEST_TIME, Util.getCurrentDayTimestamp());
                            // Returning users lose any wait. Others wait interval seconds from
                            // now: interval 3600 gives now + 3,600,000 ms.
                            if (isOldUser) {
                                SPHelperTemp.getInstance()
                                            .remove(KEY_OLD_USER_NEXT_REQUEST_TIME);
                            } else {
                                // 下发的时间单位是s
                                SPHelperTemp.getInstance()
                                            .setLong(KEY_OLD_USER_NEXT_REQUEST_TIME,
                                                     System.currentTimeMillis() + tempLong * 1000);
                            }
                            // Sent on every successful reply, even when the status did not change.
                            sendPopupMessage(isOldUser(), getReturnUrl());
                        } catch (Exception e) {
                            LOG.E("rec_book", e.toString());
                        }

                    }
                }
            }, null, Util.getUrledParamStr(postMap, ""), "");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e.toString());
        }
    }

    public boolean isOldUser() {
        return isOldUser;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public String getActId() {
        return actId;
    }

    /**
     * isOldUser变更时发送展示/隐藏popup的消息
     */
    public static void sendPopupMessage(boolean changeTo, String returnUrl) {
        Message message = Message.obtain();
        // changeTo chooses between the two message codes (show when true, hide when false). The
        // URL rides in obj; reset sends the hide code with an empty URL.
        message.what = changeTo ? 920032 : 920033;
        message.obj = returnUrl;
        APP.sendMessage(message);
    }

    // maintab-tab是否展示回归礼包
    public void tryShowPopup(MainTabFragment fragment) {
        // Returns early if the user isn't returning, the badge was already shown once, the
        // fragment is null or the Mine tab is selected.
        if (!getInstance().isOldUser() || SPHelperTemp.getInstance()
                                                      .getBoolean(KEY_IS_SHOWED_TIPS, false) || fragment == null || MainTabConfig.isMineSelected()) {
            return;
        }
        // Acts only when this fragment is the top of its cover stack. Otherwise pendingShow keeps
        // its old value.
        if (fragment.getCoverFragmentManager() != null && fragment.getCoverFragmentManager()
                                                                  .getTopFragment() == fragment) {
            if (fragment.isForeground()) {
                pendingShow = false;
                showGift(fragment.getMeTabView(), fragment);
            } else {
                pendingShow = true;
            }
        }
    }

    // 展示老用户礼包
    private void showGift(View v, final MainTabFragment fragment) {
        // popupShowing is set before the posted work runs and cleared only by hideGift or reset,
        // so repeated calls in between do nothing.
        if (getInstance().popupShowing) {
            return;
        }
        if (v == null || fragment.getView() == null) {
            return;
        }
        if (getInstance().isGiftAttached(fragment) && getInstance().giftView != null) {
            return;
        }
        getInstance().popupShowing = true;
        final View anchor = v;
        // Posting defers the work until after the anchor's pending layout, so getX, getY and
        // getMeasuredWidth return laid-out values. The fragment and status are checked again
        // because either may have changed by then.
        v.post(new Runnable() {
            @Override
            public void run() {

                if (fragment == null || fragment.getView() == null) {
                    return;
                }
                if (!getInstance().isOldUser() || fragment.getCoverFragmentManager() == null || !(fragment.getCoverFragmentManager()
                                                                                                            .getTopFragment() instanceof MainTabFragment)) {
                    return;
                }
                // A badge built earlier is reused; only its attachment and visibility are renewed.
                if (giftView != null) {
                    attachGiftView(fragment, anchor);
                    return;
                }
                giftView = new LinearLayout(fragment.getActivity());
                giftView.setBackgroundResource(R.drawable.ic_returun_bg);
                giftView.setGravity(Gravity.CENTER);
                TextView tips = new TextView(fragment.getActivity());
                tips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                tips.setTextColor(fragment.getResources()
                                         .getColor(R.color.color_dark_text_primary));
                tips.setIncludeFontPadding(false);
                tips.setText("回归礼");
                giftView.addView(tips);
                giftView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap with no URL does nothing and leaves the badge visible.
                        if (TextUtils.isEmpty(returnUrl)) {
                            return;
                        }
                        PluginRely.startActivityOrFragment(fragment.getActivity(),
                                                           PluginRely.appendURLParam(returnUrl),
                                                           null);
                        hideGift();
                    }
                });
                int height = Util.dipToPixel2(23);
                int width = getGiftWidth();
                giftView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                // Centres the badge over the anchor: an anchor measured at 100 px and a 40 px
                // badge give halfGap 30. The badge then sits the badge height above the anchor,
                // less Util.dipToPixel2(7). It is pushed down by the status bar height unless the
                // fragment is immersive.
                int halfGap = (anchor.getMeasuredWidth() - width) / 2;
                int py = -height + Util.dipToPixel2(7);
                if (!fragment.getIsImmersive()) {
                    py += Util.getStatusBarHeight();
                }
                giftView.setX(anchor.getX() + halfGap);
                giftView.setY(anchor.getY() + py);
                attachGiftView(fragment, anchor);
            }
        });
    }

    /**
     * True only when the badge is a direct child of the root view and VISIBLE. A hidden badge
     * still in the tree counts as not attached, which lets attachGiftView show it again.
     */
    public boolean isGiftAttached(MainTabFragment fragment) {
        int index = -1;
        if (giftView != null && fragment.getView() != null && fragment.getView()
                                                                      .getRootView() != null) {
            index = ((ViewGroup) fragment.getView()
                                         .getRootView()).indexOfChild(giftView);
        }
        return index > -1 && giftView.getVisibility() == View.VISIBLE;
    }

    // 将回归礼包View加入根布局并展示，10秒后自动隐藏
    private void attachGiftView(final MainTabFragment fragment, final View anchor) {
        if (fragment == null || fragment.getView() == null) {
            return;
        }
        ViewGroup rootView = (ViewGroup) fragment.getView()
                                                 .getRootView();
        // A showing community tip is hidden before the badge appears.
        if (fragment.isCommunityTipShowing()) {
            fragment.hideCommunityTip();
        }
        if (rootView != null) {
            if (giftView != null && !isGiftAttached(fragment)) {
                giftView.setVisibility(View.VISIBLE);
                // Persisted as soon as the badge appears, so tryShowPopup returns early from then
                // on until reset.
                SPHelperTemp.getInstance()
                            .setBoolean(KEY_IS_SHOWED_TIPS, true);
                // Added only when absent, so a badge hidden earlier is made visible in place
                // rather than added twice.
                if (rootView.indexOfChild(giftView) <= -1) {
                    rootView.addView(giftView);
                }
                Util.showPopupView();
                // Auto-hides after 10000 ms only if the badge is still attached. A tap or reset in
                // between sets it GONE, which makes this a no-op.
                anchor.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isGiftAttached(fragment)) {
                            hideGift();
                        }
                    }
                }, 10000);

            }
        }
    }

    private int getGiftWidth() {
        return Util.dipToPixel2(40);
    }

    /**
     * Sets the badge GONE without removing it, so the view and its position are kept for reuse.
     * With no badge built, popupShowing is left unchanged.
     */
    public void hideGift() {
        if (giftView != null) {
            Util.dismissPopupView();
            giftView.setVisibility(View.GONE);
            popupShowing = false;
        }
    }

    // ======================= 清缓存 ===================
    public void reset() {
        // Clears memory and stored state so the next requestReturnInfo call queries again. The
        // badge view object itself is kept.
        returnUrl = "";
        isOldUser = false;
        requesting = true;
        popupShowing = false;
        pendingShow = false;
        if (giftView != null && giftView.getVisibility() == View.VISIBLE) {
            giftView.setVisibility(View.GONE);
        }
        SPHelperTemp.getInstance()
                    .remove(KEY_IS_OLD_USER_RETURN,
                            KEY_OLD_USER_RETURN_URL,
                            KEY_OLD_USER_LAST_REQUEST_TIME,
                            KEY_OLD_USER_NEXT_REQUEST_TIME,
                            KEY_IS_SHOWED_TIPS,
                            KEY_OLD_USER_RETURN_ACT_ID);
        ReturnGiftManager.sendPopupMessage(false, "");
    }
}
