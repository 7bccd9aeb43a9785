/*
 * Downloads a server-side list of pop-up dialogs and floating picture widgets, caches that JSON on
 * disk, and decides for each page which entry to show. fetchDialogData requests the list, and
 * parseDialogData turns each "pop" and "float" item into a GlobalDialogBean, starts its picture
 * download and keeps it in one of two shared lists. Pages call checkToShowFloat, which matches a
 * location string built from the page and key against each bean's comma-separated pageLocation,
 * its time window and a stored closed id, then adds, refreshes or removes a FloatViewGroup on the
 * fragment. checkToShowDialog only records the location and hands the pop-up decision to
 * BreakPayDialog. One shared instance holds the lists, the current dialog and the last location
 * and key, so each page call overwrites the values the others read.
 */
package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.globalDialog.bean.GlobalDialogBean;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.presenter.PresenterManager;
import message.center.BreakPayDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached only through getInstance. The HTTP listener, posted runnables and view listeners all
 * read and write the same instance fields.
 */
public class GlobalDialogMgr
{
    /**
     * Put under DEEP_LINK_ACTION_KEY in the bundle sent to AdProxy when a float picture is
     * clicked.
     */
    public static final int ACTION_VALUE_DEEP_LINK = 200;
    /**
     * Name of the cached server response file. getCacheFilePath appends it to PATH.getCacheDir().
     */
    public static final String FILE_JSON_DIALOG = "global_dialog.json";
    /**
     * Preference key for the last pop-up that was clicked, closed or dismissed, stored as the bean
     * id, an underscore and DATE.getDateYMD of the time. findPopDialog splits the value on "_" to
     * read it back.
     */
    public static final String SP_SHOW_DATE = "dialog_show_date";
    /**
     * Preference key for a single float id that the user closed. Writing a new id replaces the old
     * one, so only the most recently closed float stays hidden.
     */
    public static final String SP_DELETED_FLOAT_ID = "deleted_float_id";
    public static final String EXTRA_DEEP_LINK = "deepLink";
    public static final String EXTRA_OPEN_URL = "openUrl";
    /**
     * Bundle keys and command names passed to AdProxy.transact. A click sends the deep-link
     * action, and exposure and click reports send a command name plus a report URL.
     */
    private static final String DEEP_LINK_ACTION_KEY = "deep_link_action";
    private static final String TRANSACT_COMMAND_KEY = "transact_command";
    private static final String COMMAND_REPORT_URL_KEY = "command_report_url";
    private static final String COMMAND_REPORT_EXPOSE = "command_report_expose";
    public static final String COMMAND_REPORT_CLICK = "command_report_click";
    public static final String KEY = "key";
    /**
     * Prefix of every location string that buildLocation produces.
     */
    public static final String KEY_TARGET = "target";

    /**
     * Pop-up beans in reverse JSON order. The list stays null until the first parse that finds a
     * pop item. It is a CopyOnWriteArrayList, so findPopDialog iterates a snapshot and does not
     * fail if a parse appends entries at the same time.
     */
    private CopyOnWriteArrayList<GlobalDialogBean> popDialogs;
    /**
     * Dialog built by showPopDialog. Its dismiss listener sets it back to null, except when
     * dismissStaleDialog clears that listener before dismissing.
     */
    private ZYDialog currentDialog;
    /**
     * Page passed to the last checkToShowDialog or checkToShowFloat call. Callbacks that run later
     * read it to build location tags.
     */
    private String currentLocation;

    /**
     * Float beans in reverse JSON order, under the same null and snapshot-iteration rules as
     * popDialogs.
     */
    private CopyOnWriteArrayList<GlobalDialogBean> floatDialogs;

    /**
     * Key from the last check call. It becomes "&key=..." in buildLocation and the page_key of
     * pop-up analytics events.
     */
    private String currentKey;

    /**
     * The holder class is loaded, and the instance built, only on the first call here; JVM class
     * initialisation makes that creation happen once even across threads.
     */
    public static final GlobalDialogMgr getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Issues one request to URL_GLOBAL_DIALOG with the common parameters added by
     * URL.appendURLParam. The listener decides whether fresh data or the disk cache feeds the
     * lists.
     */
    public void fetchDialogData() {
        StringBuilder url = new StringBuilder(URL.URL_GLOBAL_DIALOG);
        String urlString = URL.appendURLParam(url.toString());
        HttpChannel c = new HttpChannel();
        c.setOnHttpEventListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object param) {
                switch (event) {
                    // On event 0 the cached JSON is parsed instead, and the pop-up check runs
                    // again for the last location and key, since they may have been requested
                    // before any data existed.
                    case 0:
                        loadCachedData();
                        checkToShowDialog(currentLocation, currentKey);
                        break;
                    // On event 5 param carries the response text, which is parsed as network data,
                    // so it is also cached and used to sync server time.
                    case 5:
                        LOG.I("fetchDialogData", param.toString());
                        parseDialogData(param.toString(), false);
                        break;
                }
            }
        });
        LOG.I("fetchDialogData", urlString);
        c.getUrlString(urlString);
    }

    /**
     * Accepts only a response whose "code" is 0 and which has a "body" object. Its items are
     * appended to whatever the lists already hold, and the lists are never cleared here. fromCache
     * stops the response from being written back to disk and stops the server time from being
     * synced from stale data.
     */
    private void parseDialogData(String json, boolean fromCache) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.optInt("code") == 0) {
                JSONObject bodyObj = jsonObject.optJSONObject("body");
                if (bodyObj != null) {
                    // The raw JSON is saved as soon as "body" exists, before "list" is read. A
                    // network response whose list fails to parse is therefore already on disk when
                    // the catch block reloads the cache.
                    if (!fromCache) {
                        saveCache(json);
                    }
                    JSONObject listObj = bodyObj.optJSONObject("list");
                    if (listObj != null) {
                        JSONArray pops = listObj.optJSONArray("pop");
                        JSONArray floats = listObj.optJSONArray("float");
                        if (pops != null && pops.length() > 0) {
                            // Iterating from the last index means the final JSON item is added
                            // first. The find methods return the first match, so for JSON items
                            // [A, B] both matching a page, B is the one shown.
                            for (int i = pops.length() - 1; i >= 0; i--) {
                                JSONObject item = (JSONObject) pops.get(i);
                                if (popDialogs == null) {
                                    popDialogs = new CopyOnWriteArrayList<>();
                                }
                                // fastjson maps the item's fields onto GlobalDialogBean. A null
                                // result is skipped so that no null ever reaches the lists or
                                // preloadPopPic.
                                GlobalDialogBean bean = JSON.parseObject(item.toString(), GlobalDialogBean.class);
                                if (bean == null) {
                                    continue;
                                }
                                // The picture starts downloading now, so that showPopDialog can
                                // later find it at the hashCode-named cache path.
                                preloadPopPic(bean.picUrl);
                                popDialogs.add(bean);
                            }
                        }
                        if (floats != null && floats.length() > 0) {
                            for (int i = floats.length() - 1; i >= 0; i--) {
                                JSONObject item = (JSONObject) floats.get(i);
                                if (floatDialogs == null) {
                                    floatDialogs = new CopyOnWriteArrayList<>();
                                }
                                GlobalDialogBean bean = JSON.parseObject(item.toString(), GlobalDialogBean.class);
                                if (bean == null) {
                                    continue;
                                }
                                preloadFloatPic(bean.picUrl);
                                floatDialogs.add(bean);
                            }
                        }
                    }
                    if (!fromCache) {
                        // "time" is in seconds; it is converted to milliseconds for DRMHelper, and
                        // zero or a missing value leaves the clock unsynced.
                        long currentTime = bodyObj.optLong("time");
                        if (currentTime > 0) {
                            DRMHelper.syncServerTime(currentTime * 1000L);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
            // A bad network response falls back to the disk copy. That call passes fromCache as
            // true, so a broken cache file is logged once and does not trigger another reload.
            if (!fromCache) {
                loadCachedData();
            }
        }
    }

    /**
     * Stores location and key for later callbacks, then defers the decision to a handler post. The
     * pop-up beans parsed here are not consulted on this path.
     */
    public void checkToShowDialog(final String location, final String key) {
        currentLocation = location;
        currentKey = key;

        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // BreakPayDialog is shown only when no global dialog or bookshelf dialog is
                // flagged as showing, this manager's dialog is absent or hidden, and
                // BreakPayDialog accepts the page.
                if (!GlobalFieldRely.isShowingGlobalDialog && !GlobalFieldRely.isShowingDialogOnBookshelf() && (currentDialog == null || !currentDialog.isShowing()) && BreakPayDialog
                        .isShowablePage(location)) {
                    BreakPayDialog.showDialog(location);
                }

            }
        });
    }

    /**
     * Returns true when a picture load was started for a matching bean, and false when nothing
     * matches or the same bean object is already on the fragment's float view.
     */
    public boolean checkToShowFloat(final BaseFragment fragment, final String location, final String key, boolean isInvokedOnResume) {
        currentLocation = location;
        currentKey = key;

        // isInvokedOnResume doubles as the exposure flag, so expose tracking in findFloatDialog
        // fires only for calls made on resume.
        GlobalDialogBean bean = findFloatDialog(buildLocation(location, key), isInvokedOnResume);
        if (showFloatDialog(fragment, location, bean)) return true;

        return false;
    }

    /**
     * Location string for the most recent check call, read at the moment the runnable or callback
     * runs.
     */
    private String getCurrentLocation2() {
        return buildLocation(currentLocation, currentKey);
    }

    /**
     * For location "shelf" and key "7" this returns "target=shelf&key=7". An empty or null key
     * gives "target=shelf", so pageLocation pieces that mention the key cannot match it.
     */
    private String buildLocation(String currentLocation, String currentKey) {
        return new StringBuilder().append(KEY_TARGET).append("=")
                .append(currentLocation).append(TextUtils.isEmpty(currentKey) ? "" : "&key=" + currentKey).toString();
    }

    /**
     * Returns the first pop-up bean whose time window, network type, shown record and page all
     * fit, or null when there is no location or no pop-up list.
     */
    private GlobalDialogBean findPopDialog(String location) {
        if (TextUtils.isEmpty(location)) return null;
        if (popDialogs == null || popDialogs.size() == 0) return null;

        // With a stored value of "12_<date>", showDialogId becomes 12 and showDate the date part.
        // An empty preference leaves the id at -1, which matches no real bean id.
        String showDateStr = SPHelperTemp.getInstance().getString(SP_SHOW_DATE, "");
        String showDate = null;
        int showDialogId = -1;
        if (!TextUtils.isEmpty(showDateStr)) {
            String[] arr = showDateStr.split("_");
            showDialogId = Integer.parseInt(arr[0]);
            showDate = arr[1];
        }

        // Bean start and end times are in seconds, and both bounds are inclusive.
        final long currentTime = Util.getServerTimeOrPhoneTime() / 1000;
        for (GlobalDialogBean bean : popDialogs) {
            if (!(currentTime >= bean.startTime && currentTime <= bean.endTime)) {
                continue;
            }
            if (!isNetTypeMatch(bean)) {
                continue;
            }
            try {
                // A showType 1 bean is hidden again only on the day it was recorded. Any other
                // showType stays hidden for as long as its id is the one stored, until another
                // pop-up's record replaces it.
                if (bean.showType == 1) {
                    String currentDate = DATE.getDateYMD(currentTime * 1000);
                    if (bean.id == showDialogId && currentDate.equals(showDate)) {
                        continue;
                    }
                } else {
                    if (bean.id == showDialogId) {
                        continue;
                    }
                }
                boolean needShow = false;
                // Each comma-separated piece is a substring test. pageLocation "shelf,store"
                // matches "target=shelf&key=7" through "shelf". An empty pageLocation splits to
                // one empty piece, which every location contains.
                List<String> pageLocations = Arrays.asList(bean.pageLocation.split(","));
                for (int i = 0; i < pageLocations.size(); i++) {
                    if (location.contains(pageLocations.get(i))) {
                        needShow = true;
                        break;
                    }
                }
                if (!needShow) {
                    continue;
                } else {
                    return bean;
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return null;
    }

    /**
     * Same time-window and page matching as findPopDialog, but without the network-type or
     * shown-date checks. It skips only the single id the user closed, and it does not catch
     * exceptions from a bean.
     */
    private GlobalDialogBean findFloatDialog(String currentTarget, boolean reportExpose) {

        if (TextUtils.isEmpty(currentTarget)) {
            return null;
        }

        if (floatDialogs == null) return null;

        // -1 is the default when no float has been closed, and it matches no real bean id.
        int deletedId = SPHelperTemp.getInstance().getInt(SP_DELETED_FLOAT_ID, -1);
        final long currentTime = Util.getServerTimeOrPhoneTime() / 1000;
        for (GlobalDialogBean bean : floatDialogs) {

            if (!(currentTime >= bean.startTime && currentTime <= bean.endTime)) {
                continue;
            }

            if (bean.id == deletedId) {
                continue;
            }

            boolean isCurrentPage = false;
            List<String> pageLocations = Arrays.asList(bean.pageLocation.split(","));
            for (int i = 0; i < pageLocations.size(); i++) {
                if (currentTarget.contains(pageLocations.get(i))) {
                    // Exposure is reported only for the piece that matched first: once to the
                    // miaozhen URL through BusinessProxy, when one is set, and once as a BEvent
                    // show event.
                    if (reportExpose) {
                        if (!TextUtils.isEmpty(bean.miaozhenExposeUrl)) {
                            ProxyFactory.createProxy(BusinessProxy.class).onExpose(bean.miaozhenExposeUrl);
                            LOG.E("gdt", "浮窗秒针显示曝光");
                        }
                        android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                        map.put("page_type", "float_window");
                        map.put("page_key", pageLocations.get(i));
                        map.put("cli_res_type", "expose");
                        map.put("cli_res_id", bean.actId);
                        map.put("block_type", "float_window");
                        map.put("block_name", "浮窗");
                        map.put("block_id", String.valueOf(bean.id));
                        BEvent.showEvent(map, true, null);
                    }
                    isCurrentPage = true;
                    break;
                }
            }
            if (!isCurrentPage) {
                continue;
            } else {
                return bean;
            }
        }
        return null;
    }

    /**
     * The whole decision runs on the UI thread, so the location is read when the runnable
     * executes, not when the call was made.
     */
    private void showPopDialog(final Activity activity, final GlobalDialogBean bean) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String location2 = getCurrentLocation2();
                // When busy, bean-less or on a finishing activity, a dialog that no longer fits
                // the current location is still closed; the result of that call is ignored.
                if (PresenterManager.getInstance().isBusy() || bean == null || activity.isFinishing()) {
                    dismissStaleDialog(location2);
                    return;
                }
                // A true result means the showing dialog already belongs to this location, so no
                // second dialog is built.
                if (dismissStaleDialog(location2)) return;
                // The dialog is built before the picture is checked, so currentDialog is replaced
                // even if it ends up not being shown.
                currentDialog = createPopDialog(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.iv_dialog) {
                            if (bean != null && !TextUtils.isEmpty(bean.jumpUrl)) {
                                // Recording the id and date before dismissing is what lets
                                // findPopDialog skip this pop-up afterwards. An empty jumpUrl
                                // makes the picture tap do nothing.
                                SPHelperTemp.getInstance().setString(SP_SHOW_DATE, bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                                dismissPopDialog();
                                PageRouter.startPage(APP.getCurrActivity(), bean.jumpUrl, null);
                                android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                                map.put("page_type", "freq");
                                map.put("page_key", currentKey);
                                map.put("cli_res_type", "window");
                                map.put("w_id", String.valueOf(bean.id));
                                map.put("activity_id", bean.actId);
                                BEvent.clickEvent(map, true, null);
                            }
                        } else if (v.getId() == R.id.iv_close) {
                            SPHelperTemp.getInstance().setString(SP_SHOW_DATE, bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                            dismissPopDialog();
                            android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                            map.put("page_type", "freq");
                            map.put("page_key", currentKey);
                            map.put("cli_res_type", "fn_close");
                            map.put("w_id", String.valueOf(bean.id));
                            map.put("activity_id", bean.actId);
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every listener-attached dismissal, whether by tap, close or system,
                        // records the pop-up as shown and clears currentDialog.
                        SPHelperTemp.getInstance().setString(SP_SHOW_DATE, bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                        currentDialog = null;
                    }
                });
                // dismissStaleDialog compares this tag with later locations to decide whether the
                // dialog is still valid.
                currentDialog.getRootView().setTag(location2);
                // Same path scheme as preloadPopPic: cache dir plus picUrl.hashCode(), which may
                // be negative, for example ".../-1234".
                String cachePath = PluginRely.getCacheDir() + bean.picUrl.hashCode();
                if (FILE.isExist(cachePath)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(cachePath);
                    if (bitmap != null && !currentDialog.isShowing()) {
                        // The location is checked again because it may have changed since the
                        // post. Any matching pop-up is enough; it need not be this bean.
                        if (!TextUtils.isEmpty(bean.pageLocation) && findPopDialog(getCurrentLocation2()) != null) {
                            if (currentDialog.findViewById(R.id.iv_dialog) == null) {
                                return;
                            }
                            ((ImageView) currentDialog.findViewById(R.id.iv_dialog)).setImageBitmap(bitmap);
                            LOG.I("fetchDialogData", "getCurrentLocation() " + getCurrentLocation2() + " tag: " + currentDialog.getRootView().getTag());
                            currentDialog.show();
                            android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                            map.put("page_type", "freq");
                            map.put("page_key", currentKey);
                            map.put("cli_res_type", "show");
                            map.put("w_id", String.valueOf(bean.id));
                            map.put("activity_id", bean.actId);
                            BEvent.showEvent(map, true, null);
                        }
                    }
                } else {
                    // Without the cached picture nothing is shown. The download starts instead,
                    // and a later call can find the file.
                    preloadPopPic(bean.picUrl);
                }
            }
        });
    }

    /**
     * Manages one float view per fragment, stored in fragment.mFloatView. It reuses the view
     * across beans and tags it with the bean that is currently displayed.
     */
    private boolean showFloatDialog(final BaseFragment fragment, final String currentLocation, final GlobalDialogBean bean) {

        boolean needToGetPic = true;

        // No matching bean means any float view already on the fragment is removed and cleared,
        // and the method returns false.
        if (bean == null) {
            needToGetPic = false;
            if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                ((ViewGroup) fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                fragment.mFloatView = null;
            }
        } else {
            // The comparison is by object identity. A bean parsed again from a later response is a
            // new object, so the picture is reloaded and the views are re-tagged.
            if (fragment.mFloatView != null && fragment.mFloatView.getTag() == bean) {
                needToGetPic = false;  //already got one ad
            }
        }

        if (!needToGetPic) {
            return false;
        } else {
            // Volley may answer from its cache right away or after the download. Either way the
            // view is built inside the callback.
            VolleyLoader.getInstance().get(bean.picUrl, PluginRely.getCacheDir() + bean.picUrl.hashCode(), new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    try {
                        if (response.getBitmap() != null) {
                            //addBookShelfFloat
                            if (fragment.getActivity() != null && !fragment.isFinishing() && fragment.getView() != null) {
                                // The view is inflated and faded in over 300 ms only the first
                                // time; later beans reuse it and just swap the picture and tags.
                                if (fragment.mFloatView == null) {
                                    fragment.mFloatView = (FloatViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.float_group_layout, null, false);
                                    fragment.mFloatView.setOutsideOffset(fragment.mFloatOffset);
                                    ((ViewGroup) fragment.getView()).addView(fragment.mFloatView);
                                    fragment.mFloatView.setFragment(fragment);
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                                    alphaAnimation.setDuration(300);
                                    fragment.mFloatView.startAnimation(alphaAnimation);
                                }
                                // The offset is applied again on every response, so a change to
                                // fragment.mFloatOffset reaches an existing view.
                                fragment.mFloatView.setOutsideOffset(fragment.mFloatOffset);
                                ImageView float_pic = (ImageView) fragment.mFloatView.findViewById(R.id.float_pic);
                                ImageView float_delete = (ImageView) fragment.mFloatView.findViewById(R.id.float_delete);
                                // Both buttons carry the bean itself, and their click listeners
                                // read it back from the view rather than from the outer variable.
                                float_delete.setTag(bean);
                                float_pic.setTag(bean);
                                float_pic.setImageBitmap(response.getBitmap());
                                // The location is captured at load time, so analytics for a later
                                // click report the page the float was shown on.
                                float_delete.setTag(R.id.global_dialog_location_tag, buildLocation(GlobalDialogMgr.this.currentLocation, GlobalDialogMgr.this.currentKey));
                                float_delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GlobalDialogBean tag = (GlobalDialogBean) v.getTag();
                                        if (tag != null) {
                                            // Storing the id is what makes findFloatDialog skip
                                            // this float on later checks.
                                            SPHelperTemp.getInstance().setInt(SP_DELETED_FLOAT_ID, tag.id);
                                        }
                                        if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                                            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                                            alphaAnimation.setDuration(300);
                                            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    if (fragment.mFloatView == null) return;
                                                    // Removal is posted to run after the animation
                                                    // callback returns. The field is cleared even if the
                                                    // view has already lost its parent.
                                                    fragment.mFloatView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                                                                ((ViewGroup) fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                                                            }
                                                            fragment.mFloatView = null;
                                                        }
                                                    });


                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                            fragment.mFloatView.startAnimation(alphaAnimation);
                                        }
                                        // One close event is sent for every pageLocation piece
                                        // contained in the stored location, so overlapping pieces
                                        // produce more than one event.
                                        String currentLocation = (String) v.getTag(R.id.global_dialog_location_tag);
                                        if (TextUtils.isEmpty(currentLocation)) return;
                                        List<String> pageLocations = Arrays.asList(bean.pageLocation.split(","));
                                        for (int i = 0; i < pageLocations.size(); i++) {
                                            if (currentLocation.contains(pageLocations.get(i))) {
                                                android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                                                map.put("page_type", "float_window");
                                                map.put("page_key", pageLocations.get(i));
                                                map.put("cli_res_type", "close");
                                                map.put("cli_res_id", tag.actId);
                                                map.put("block_type", "float_window");
                                                map.put("block_name", "浮窗");
                                                map.put("block_id", String.valueOf(tag.id));
                                                BEvent.clickEvent(map, true, null);

                                            }
                                        }
                                    }
                                });
                                float_pic.setTag(R.id.global_dialog_location_tag, buildLocation(GlobalDialogMgr.this.currentLocation, GlobalDialogMgr.this.currentKey));

                                // 曝光上报，透传给插件app
                                if (bean != null && !TextUtils.isEmpty(bean.reportUrl)) {
                                    // Exposure goes to AdProxy once per fragment class name for
                                    // each bean object. A second fragment class showing the same
                                    // bean reports again.
                                    if (!bean.isExposed(fragment.getClass().getSimpleName())) {
                                        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                                        if (adProxy != null) {
                                            bean.setExposed(fragment.getClass().getSimpleName());
                                            Bundle bundle = new Bundle();
                                            bundle.putString(TRANSACT_COMMAND_KEY, COMMAND_REPORT_EXPOSE);
                                            bundle.putString(COMMAND_REPORT_URL_KEY, bean.reportUrl);
                                            adProxy.transact(bundle, null);
                                        }
                                    }
                                }

                                float_pic.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click sends the full bean as a deep-link action to
                                        // AdProxy first, and then a separate click report to the
                                        // bean's clickUrl.
                                        GlobalDialogBean tag = (GlobalDialogBean) v.getTag();
                                        if (tag != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt(DEEP_LINK_ACTION_KEY, ACTION_VALUE_DEEP_LINK);
                                            bundle.putString(EXTRA_DEEP_LINK, tag.deepLink);
                                            bundle.putString(EXTRA_OPEN_URL, tag.jumpUrl);
                                            bundle.putInt("id", tag.id);
                                            bundle.putString("actId", tag.actId);
                                            bundle.putInt("showType", tag.showType);
                                            bundle.putInt("internetType", tag.internetType);
                                            bundle.putLong("startTime", tag.startTime);
                                            bundle.putLong("endTime", tag.endTime);
                                            bundle.putString("reportUrl", tag.reportUrl);
                                            bundle.putString("picUrl", tag.picUrl);
                                            bundle.putString("pageLocation", tag.pageLocation);
                                            bundle.putString("miaozhenClickUrl", tag.miaozhenClickUrl);
                                            bundle.putString("miaozhenExposeUrl", tag.miaozhenExposeUrl);
                                            LOG.D("deeplink", "click deepLink --> " + tag.deepLink);
                                            LOG.D("deeplink", "click jumpUrl --> " + tag.jumpUrl);
                                            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                                            if (adProxy != null) {
                                                adProxy.transact(bundle, new Callback() {
                                                    @Override
                                                    public void onReply(Bundle bundle, Object... obj) {
                                                        if (bundle != null) {
                                                            LOG.D("deeplink", "onReply --> " + bundle.toString());
                                                        }
                                                    }
                                                });
                                                bundle = new Bundle();
                                                bundle.putString(TRANSACT_COMMAND_KEY, COMMAND_REPORT_CLICK);
                                                bundle.putString(COMMAND_REPORT_URL_KEY, tag.clickUrl);
                                                adProxy.transact(bundle, null);
                                            }
                                        }
                                        String currentLocation = (String) v.getTag(R.id.global_dialog_location_tag);
                                        if (TextUtils.isEmpty(currentLocation)) return;
                                        // Miaozhen click tracking and the BEvent click fire once
                                        // for each piece that matches the stored location.
                                        List<String> pageLocations = Arrays.asList(bean.pageLocation.split(","));
                                        for (int i = 0; i < pageLocations.size(); i++) {
                                            if (currentLocation.contains(pageLocations.get(i))) {
                                                if (!TextUtils.isEmpty(bean.miaozhenClickUrl)) {
                                                    ProxyFactory.createProxy(BusinessProxy.class).onClick(bean.miaozhenClickUrl);
                                                    LOG.E("gdt", "浮窗秒针点击曝光");
                                                }

                                                android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                                                map.put("page_type", "float_window");
                                                map.put("page_key", pageLocations.get(i));
                                                map.put("cli_res_type", "float_window");
                                                map.put("cli_res_id", tag.actId);
                                                map.put("block_type", "float_window");
                                                map.put("block_name", "浮窗");
                                                map.put("block_id", String.valueOf(tag.id));
                                                BEvent.clickEvent(map, true, null);

                                            }
                                        }
                                    }
                                });
                                // Tagging the view with this bean is what makes the next call with
                                // the same bean object return early without reloading.
                                fragment.mFloatView.setTag(bean);
                            }
                        }
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }
            });
        }

        return true;
    }

    /**
     * Downloads a pop-up picture into its hashCode-named cache file on the application handler and
     * signals the app with a message once a bitmap arrives. Failures are silently ignored.
     */
    private void preloadPopPic(final String picUrl) {
        final String cacheFile = PluginRely.getCacheDir() + picUrl.hashCode();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(picUrl, cacheFile, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            APP.sendEmptyMessage(920013);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                }, Bitmap.Config.ARGB_8888);
            }
        });
    }

    /**
     * Same download-and-notify flow for float pictures, but started through runOnUiThread and with
     * a different message code.
     */
    private void preloadFloatPic(final String picUrl) {
        final String cacheFile = PluginRely.getCacheDir() + picUrl.hashCode();
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                VolleyLoader.getInstance().get(picUrl, cacheFile, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            APP.sendEmptyMessage(920010);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                }, Bitmap.Config.ARGB_8888);
            }
        });

    }

    /**
     * Inflates the dialog_global layout and wires the picture and close button to one shared click
     * listener, which tells the two apart by view id. The dialog is centred on a transparent
     * background.
     */
    private ZYDialog createPopDialog(Context ctx, View.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        View root = LayoutInflater.from(ctx).inflate(R.layout.dialog_global, null);
        ImageView imgView = (ImageView) root.findViewById(R.id.iv_dialog);
        ImageView closeBtn = (ImageView) root.findViewById(R.id.iv_close);
        closeBtn.setOnClickListener(listener);
        imgView.setOnClickListener(listener);
        ZYDialog.setTagOnZYClick(imgView);
        ZYDialog.setTagOnZYClick(closeBtn);
        return ZYDialog.newDialog(ctx)
                .setBackgroundResource(R.color.transparent)
                .setGravity(Gravity.CENTER)
                .setRootView(root)
                .setOnDismissListener(dismissListener).create();
    }

    /**
     * internetType 1 or any unlisted value always matches. Type 2 matches only when DeviceInfor
     * reports net type 3. Type 3 matches any reported type other than -1 and 3.
     */
    private boolean isNetTypeMatch(GlobalDialogBean bean) {

        switch (bean.internetType) {
            case 1:
                return true;
            case 2:
                int netType = DeviceInfor.getNetType(APP.getAppContext());
                return netType == 3;
            case 3:
                int netType2 = DeviceInfor.getNetType(APP.getAppContext());
                return netType2 != -1 && netType2 != 3;
        }

        return true;
    }

    /**
     * Parses the cached JSON when the file exists, flagged as cache data so that it is neither
     * rewritten nor used for time sync.
     */
    private void loadCachedData() {
        String cacheFilePath = getCacheFilePath();
        if (!FILE.isExist(cacheFilePath)) {
            return;
        }
        parseDialogData(FILE.read(cacheFilePath), true);
    }

    /**
     * The old file is deleted before the new bytes are written. The string is encoded with the
     * platform default charset.
     */
    private void saveCache(String json) {
        String cacheFilePath = getCacheFilePath();
        FILE.delete(cacheFilePath);
        FILE.writeFile(json.getBytes(), cacheFilePath);
    }

    private String getCacheFilePath() {
        return PATH.getCacheDir() + FILE_JSON_DIALOG;
    }

    /**
     * Dismisses only a dialog that is showing; its dismiss listener then records the pop-up and
     * clears currentDialog.
     */
    private void dismissPopDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /**
     * Returns true only when a showing dialog still has a matching pop-up and is tagged with
     * exactly this location. It dismisses a showing dialog that fails either test and returns
     * false, so the caller builds a new one.
     */
    private boolean dismissStaleDialog(final String location2) {
        if (TextUtils.isEmpty(location2)) return false;
        if (currentDialog != null && currentDialog.isShowing()) {
            if (findPopDialog(location2) == null) {
                // The listener is cleared first so that this dismissal neither records the pop-up
                // as shown nor nulls currentDialog.
                currentDialog.setOnDismissListener(null);
                currentDialog.dismiss();
                return false;
            }
            if (currentDialog.getContentView() != null) {
                if (!location2.equals(currentDialog.getRootView().getTag())) {
                    currentDialog.setOnDismissListener(null);
                    currentDialog.dismiss();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 类装载时不被初始化
     * 持有外部类对象的静态内部类   持有该对象的外部类对象的引用
     */
    private static class InstanceHolder {
        private static final GlobalDialogMgr INSTANCE = new GlobalDialogMgr();
    }

    /**
     * The private constructor means the only instance is the one created by InstanceHolder.
     */
    private GlobalDialogMgr() {
    }
}
