/*
 * Runs the bookshelf header: today's sign-in state, a rotating list of book digests and a
 * read-time recommendation, all fetched over HTTP with caching, with changes pushed to one
 * SignListener through numeric state codes posted to the main looper. getInstance creates the
 * singleton lazily. start2 registers a receiver for minute ticks and a network-change action,
 * loads today's sign row from the database plus button data from preferences, and then issues the
 * sign, digest and read-time requests. stop unregisters the receiver and clears the singleton, so
 * the next getInstance re-reads preferences. Digest rotation keeps two indices: digestIndex, which
 * nextDigest reads, and shownDigestIndex, which is persisted; they differ while a change is
 * pending. The remaining methods build analytics events for clicks and exposures of the sign
 * button, the digests and the recommended books.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheAvailabilityListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import url.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class SignController
{
    public  static final String SHELF_TOTAL_TIME_KEY    = "shelfTotalTime";
    public  static final String SHELF_LISTEN_TIME_KEY   = "shelfListenTime";
    public  static final String SHELF_READ_TIME_KEY     = "shelfReadTime";
    public  static final String SHELF_READ_DATE_KEY     = "shelfReadDate";
    public  static final String DEFAULT_BOOK_DIGEST_KEY = "default_bookdigest";
    /**
     * Temp-preference key under which onDigestShown records the date the digest was last shown.
     */
    private static final String showSignDateKey         = "showSignDate";
    /**
     * Appended last to the sign jump URL in onSignClick, after the common parameters.
     */
    private static final String punchUrlParam           = "&pk=client_ShfDe_Punch";
    private static final String TAG                     = "SignController";
    /**
     * Set by getInstance and nulled by stop; a later getInstance builds a fresh object.
     */
    private static       SignController instance;
    /**
     * Reentrant, so nextDigest can hold it while calling methods that also take it. It guards
     * currentDigest and the lookups into digestList.
     */
    private ReentrantLock         lock            = new ReentrantLock();
    /**
     * Lets requestRecBook run only one request at a time; it is cleared in the HTTP listener.
     */
    private boolean               recBookRequesting;
    /**
     * Read-time recommendation, parsed from the cached body or from the network body in
     * requestReadTime.
     */
    private SignActivityInfo      recBookData;
    private SignData              signData;
    private List<DigestData>      digestList;
    private DigestData            currentDigest;
    /**
     * Counts digest requests. The count stops at 5003 so it cannot grow without bound, and once it
     * passes 5000 it triggers a single crash report.
     */
    private int                   digestRequestCount;
    private boolean               digestRequesting;
    private boolean               headRecommendEnabled;
    public volatile int           digestIndex;                                                                            //0 - BookDigestList 长度
    /**
     * Persisted under KEY_DIGEST_SHOW_NUMBER. advanceDigestIndex moves it forward, and nextDigest
     * copies it into digestIndex when the two differ.
     */
    public volatile  int          shownDigestIndex;
    private          SignListener listener        = null;
    private          Handler      mainHandler = new Handler(Looper.getMainLooper());
    /**
     * While true, advanceDigestIndex does nothing and hasPendingDigestChange reports a pending
     * change.
     */
    private          boolean      paused;
    private BroadcastReceiver timeReceiver;
    /**
     * Mirrors the temp preference "isReportError". Once either is set, neither counter in this
     * class sends another report.
     */
    private boolean           errorReported;
    /**
     * Same capping and report scheme as digestRequestCount, but counted on each
     * notifyDigestChange.
     */
    private int               notifyCount;
    /**
     * Lazily created fallback digest. Its defaultType is set to 0 when a request starts, 1 on a
     * network error and 2 when a response cannot be parsed.
     */
    private DigestData        defaultDigest;
    /**
     * SystemClock.uptimeMillis of the last reward exposure event, used to throttle
     * showRewardExpose to one event per 10 seconds.
     */
    private long              lastRewardExposeTime;
    /**
     * Restores the switch (default on) and the persisted shown index. digestIndex starts equal to
     * it, so no change is pending. When the stored request day differs from today, it clears
     * calendar_show and rewinds both indices to 0.
     */
    private SignController()
    {
        headRecommendEnabled = SPHelper.getInstance().getBoolean("bksh_head_recommend_switch", true);
        shownDigestIndex = SPHelper.getInstance().getInt("KEY_DIGEST_SHOW_NUMBER", 0);
        digestIndex = shownDigestIndex;
        if (isNewDay())
        {
            SPHelper.getInstance().setBoolean("calendar_show", false);
            resetDigestIndex();
        }
    }

    /**
     * Double-checked lazy creation under the class lock; after stop, the next call builds a new
     * instance.
     */
    public static SignController getInstance()
    {
        if (instance == null)
        {
            synchronized (SignController.class)
            {
                if (instance == null)
                {
                    instance = new SignController();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the receiver first, then loads today's sign data, then starts the network
     * requests. The order means the network refresh sees the database row already in place.
     */
    public void start2(Context context)
    {
        registerTimeReceiver(context);
        String dateStr = SignManager.getTodayDate();
        String usr = SignManager.getUserId();
        // The row is keyed by user id and today's date and may be null; loadSignPrefs and
        // showRewardExpose both return early on null.
        signData = DBAdapter.getInstance().querySignData(usr, dateStr);
        // Button icon, text, URL and tips come from preferences, not from the database row.
        loadSignPrefs(signData);
        showRewardExpose(signData);
        // Fetches only when today is not yet signed; refreshSignIfNeeded also checks the switch.
        if (signData == null || !signData.is_signed)
        {
            refreshSignIfNeeded();
        }
        if (Account.getInstance().isAccountValid())
        {
            // Digests are requested only for a valid account, with netOnly false so the cache may
            // be used.
            requestDigest(false);
        }
        // Issued twice, once with each flag value, so both the cache path and the network path
        // run.
        requestReadTime(false);
        requestReadTime(true);
    }

    /**
     * The receiver is unregistered with the given context, which should be the one passed to
     * start2.
     */
    public void stop(Context context)
    {
        unregisterTimeReceiver(context);
        instance = null;
    }

    /**
     * Does nothing when the header switch is off. The cache validator fills recBookData from a
     * cached body without notifying anyone. A network body also replaces recBookData and, when it
     * parses, posts state 2 to the listener.
     */
    public void requestReadTime(final boolean netOnly)
    {
        if (headRecommendEnabled)
        {
            final HttpChannel channel = new HttpChannel();
            channel.setListener(new HttpEventListener()
            {
                @Override
                public void onHttpEvent(HttpRequestTask task, int eventType, Object param)
                {
                    switch (eventType)
                    {
                        case 5:
                            // Checked again because the switch may have been turned off while the
                            // request was in flight.
                            if (headRecommendEnabled == false || !(param instanceof String))
                            {
                                return;
                            }
                            String body = (String) param;
                            // A body that does not parse sets recBookData to null and sends no
                            // notification.
                            recBookData = SignActivityInfo.parse(body);
                            if (recBookData != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (listener != null)
                                        {
                                            listener.onStateChanged(2);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            });
            // netOnly selects 10, otherwise 13; requestDigest maps its flag the same way.
            final int flag = netOnly ? 10 : 13;
            channel.setCacheValidator(new CacheAvailabilityListener()
            {
                @Override
                public boolean isCacheAvailable(String body)
                {
                    // Always returns true, even when parsing yields null.
                    recBookData = SignActivityInfo.parse(body);
                    return true;
                }
            });

            ThreadPool.getExecutor().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // The third argument is derived from today's date string, so it changes when
                    // the date changes.
                    channel.loadWithCache(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_READTIME),
                            flag, SignManager.getTodayDate().hashCode());
                }
            });
        }
    }

    public SignActivityInfo getRecBookData()
    {
        return recBookData;
    }

    public void setListener(SignListener listener)
    {
        this.listener = listener;
    }

    /**
     * Logged in means the account has a non-empty user name.
     */
    private boolean isLoggedIn()
    {
        String username = Account.getInstance().getUserName();
        return !TextUtils.isEmpty(username);
    }

    /**
     * Any last-known network type other than -1 counts as available.
     */
    private boolean isNetworkAvailable()
    {
        return DeviceInfor.getLastNetType(APP.getAppContext()) != -1;
    }

    /**
     * A logged-in user is sent to a web page: the server-provided buttonUrl, or else a default
     * that depends on free mode. A logged-out user gets the login screen for result. An analytics
     * click event follows in both cases, and its fields depend on whether the current mode is 1.
     */
    public void onSignClick()
    {
        if (isLoggedIn())
        {
            String url = null;
            if (signData != null && !TextUtils.isEmpty(signData.buttonUrl))
            {
                url = signData.buttonUrl;
            }
            if (TextUtils.isEmpty(url))
            {
                if (FreeControl.getInstance().isCurrentFreeMode())
                {
                    url = URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT;
                } else
                {
                    url = URL.URL_SIGN_JUMP_DEFAULT;
                }
            }
            // The common URL parameters are appended first, then the punch parameter.
            url = URL.appendURLParam(url) + punchUrlParam;
            OnlineNavigator.startOnlineUrlWithRightStr(url, "");
        } else
        {
            Activity act = APP.getCurrActivity();
            Intent intent = new Intent(act, LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.Person);
            act.startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
            Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
        }
        // Mode 1 sends a bookshelf-page click with a sign-in block. Every other mode sends the
        // older "bookRecDe" event plus a digest-page click.
        if (FreeControl.getInstance().getCurrentMode() != 1)
        {
            String tg = "0";
            // tg records the icon state at click time: "1" if signed, "0" if not or if there is no
            // data.
            if (signData != null && signData.is_signed)
            {//已经签到
                tg = "1";
            }
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("tg", tg);//点击时签到图标的状态 1，已签到；0，未签到
            BEvent.event("bookRecDe", arrayMap);

            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "digest");
            map.put("cli_res_type", "sign_in");
            // Without sign data, the name falls back to the unsigned string resource.
            map.put("cli_res_name", signData != null ? signData.buttonText : APP.getString(R.string.sign_unsigned));
            BEvent.clickEvent(map, true, null);
        } else
        {
            // Signed users are reported as a "draw"/"领福利" click; all others as "sign_in"/"签到".
            boolean signed = signData != null && signData.is_signed;
            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "bookshelf");
            map.put("page_name", "书架页");
            map.put("page_key", "");
            map.put("cli_res_type", signed ? "draw" : "sign_in");
            map.put("cli_res_id", "");
            map.put("cli_res_name", signed ? "领福利" : "签到");
            map.put("cli_res_pos", "");

            map.put("block_type", "sign_in");
            map.put("block_id", "");
            map.put("block_name", "签到模块");
            map.put("block_pos", "");
            BEvent.clickEvent(map, true, null);
        }
    }

    /**
     * Turning the switch off tells the listener to stop. Turning it on fetches nothing by itself.
     */
    public void setHeadRecommendSwitch(boolean enabled)
    {
        headRecommendEnabled = enabled;
        if (!headRecommendEnabled)
        {
            listener.onStop();
        }
    }

    /**
     * Fetches only when the switch is on and today's data is missing or unsigned.
     */
    public void refreshSignIfNeeded()
    {
        if (headRecommendEnabled && (signData == null || !signData.is_signed))
        {
            fetchSignData();
        }
    }

    /**
     * Fetches whenever the switch is on, even when already signed.
     */
    public void requestSignData()
    {
        if (headRecommendEnabled)
        {
            fetchSignData();
        }
    }

    /**
     * POSTs the user name plus signature fields. The response is handled by SignHttpListener as
     * TYPE_SIGN.
     */
    private void fetchSignData()
    {
        HttpChannel channel = new HttpChannel();
        channel.setListener(new SignHttpListener(SignHttpListener.TYPE_SIGN));

        Map<String, String> openParams = new HashMap<>();
        openParams.put("usr", Account.getInstance().getUserName());

        // signParams fills the map; requestDigest reads the "sign" and "timestamp" entries it
        // adds.
        BaseAccountLogin.signParams(openParams);
        channel.post(URL.appendURLParam(URL.URL_SIGN_DATA), openParams);
    }

    public boolean isDigestRequestIdle()
    {
        return !digestRequesting;
    }

    /**
     * Marks a request as running, forces network on a new day, updates the request counter and,
     * when the switch is on, loads digests on a new thread through the cache. The cache validator
     * can serve cached digests, or it can trigger a second, network-only request when the cached
     * book digest has expired.
     */
    public void requestDigest(boolean netOnly)
    {
        digestRequesting = true;
        // On a new day, yesterday's cached list is not served; the request goes to the network.
        if (isNewDay())
        {
            netOnly = true;
        }
        try
        {
            // Example: at count 5001 with no report yet, one crash report is sent and the flag
            // set. Later calls raise the count to 5002 and then 5003, where it stays. Any
            // Throwable here is swallowed so the request still proceeds.
            if (digestRequestCount > 5000 && !errorReported && !SPHelperTemp.getInstance().getBoolean("isReportError", false))
            {
                //上报，只上报一次
                DigestData data = getBookDigest();
                CrashHandler.throwCustomCrash(new RuntimeException("书摘请求了5000次，当前是否为netOnly" + netOnly + "第一条书摘数据的过期时间为" + (data == null ? null : data.mEndTime)));
                SPHelperTemp.getInstance().setBoolean("isReportError", true);
                errorReported = true;
            } else if (digestRequestCount < 5003)
            {
                digestRequestCount++;
            }
        } catch (Throwable e)
        {
              /*no op*/
        }
        int flag = netOnly ? 10 : 13;

        if (headRecommendEnabled)
        {
            final HttpChannel channel = new HttpChannel();
            channel.setListener(new SignHttpListener(SignHttpListener.TYPE_DIGEST));
            SignManager.recordSignEvent("开始获取书摘");
            // Parses the cached JSON into digestList and selects the entry at digestIndex when it
            // is in range. It returns false when there is no current digest or no digest of type 0
            // to check expiry against.
            channel.setCacheValidator(new CacheAvailabilityListener()
            {
                @Override
                public boolean isCacheAvailable(String json)
                {
                    digestList = DigestData.parseBookDigestList(json);
                    // An out-of-range index leaves currentDigest as it was, which may be a digest
                    // from an earlier list.
                    if (digestList != null && digestList.size() > 0 && digestIndex < digestList.size())
                    {
                        setCurrentDigest(digestList.get(digestIndex));
                    }
                    if (getCurrentDigest() == null)
                    {
                        return false;
                    }
                    DigestData data = getBookDigest();
                    if (data == null)
                    {
                        return false;
                    }
                    // An expired book digest triggers a fresh network request, but only if the
                    // last successful fetch was more than two hours ago. Otherwise the cached list
                    // is announced.
                    if (ReadTimeHelper.isBeforeServerTime(data.mEndTime) && isDigestRequestDue())
                    {
                        requestDigest(true);
                    } else
                    {
                        notifyDigestChange();
                    }
                    return true;
                }
            });
            // Resets the fallback type for this attempt; SignHttpListener sets 1 or 2 on failure.
            getDefaultDigest().defaultType = 0;
            final int finalFlag = flag;
            // Runs on its own named thread. The signature and timestamp are computed there and
            // appended as query parameters.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("usr", Account.getInstance().getUserName());
                    BaseAccountLogin.signParams(params);
                    String url = URL.appendURLParam(URL.URL_BOOKSHELF_REC_DIGEST_NEW) +
                            "&sign=" + params.get("sign") + "&timestamp=" + params.get("timestamp");
                    channel.loadWithCache(url, finalFlag, 1);
                }
            }, "requestBookDigest").start();
        }
    }

    public void onShow()
    {
    }

    /**
     * On a pool thread, replaces signData, writes it to the database and preferences, and posts
     * state 4. A null argument is ignored. Unlike the network path, no price-reminder tip is
     * attached here.
     */
    public void saveSignDataAsync(SignData newData)
    {
        ThreadPool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                if (newData == null)
                {
                    return;
                }
                signData = newData;
                DBAdapter.getInstance().insertSignData(signData);
                saveSignPrefs(signData);
                notifyListener(4);
            }
        });
    }

    /**
     * Saves the five fields that loadSignPrefs reads back, so the database row and preferences
     * together rebuild the full sign data.
     */
    private void saveSignPrefs(SignData signData)
    {
        if (signData == null)
        {
            return;
        }
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_ICON_URL", signData.buttonIconUrl);
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_TXT", signData.buttonText);
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_URL", signData.buttonUrl);
        SPHelper.getInstance().setString("KEY_SIGN_TIP", signData.tipListStr);
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON", signData.btnListStr);
    }

    /**
     * Null input leaves everything unchanged. Missing preferences become empty strings, and both
     * tip strings are handed to SignManager.parseTips.
     */
    private void loadSignPrefs(SignData signData)
    {
        if (signData == null)
        {
            return;
        }
        signData.buttonIconUrl = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_ICON_URL", "");
        signData.buttonText = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_TXT", "");
        signData.buttonUrl = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_URL", "");
        SignManager.parseTips(signData,
                SPHelper.getInstance().getString("KEY_SIGN_TIP", ""),
                SPHelper.getInstance().getString("KEY_SIGN_BUTTON", ""));
    }

    public boolean isHeadRecommendEnabled()
    {
        return headRecommendEnabled;
    }

    /**
     * Never returns null: a default object is created once and kept. Later checks then see
     * non-null data flagged with isDefault.
     */
    public SignData getSignData()
    {
        if (signData == null)
        {
            signData = SignManager.createDefaultSignData();
        }
        return signData;
    }

    /**
     * The result is just the header switch.
     */
    public boolean isSignEnabled()
    {
        SignManager.getTodayDate();
        return headRecommendEnabled;
    }

    /**
     * Called on every minute tick, but acts only on the 00:10 tick by the fixed timestamp. It
     * schedules a delay of up to 10 minutes; for example, a random 0.37 gives 222,000 ms. The
     * delayed task clears sign data and the current digest, then sends state 7.
     */
    private void resetOnNewDay()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(DATE.getFixedTimeStamp());
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 10)
        {
            //0点10分时，随机延迟0~10分钟后切换到新的一天
            mainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    SignManager.recordSignEvent("到第二天了");
                    signData = null;
                    setCurrentDigest(null);
                    if (listener != null)
                    {
                        listener.onStateChanged(7);
                    }
                }
            }, (long) (Math.random() * 10 * 60 * 1000));
        }
    }

    /**
     * On reconnect, retries the sign request if sign data is missing or default, and retries the
     * digest from the network if the current digest is missing or default.
     */
    private void onNetworkChanged()
    {
        if (signData == null || signData.isDefault)
        {
            refreshSignIfNeeded();
        }
        if (getCurrentDigest() == null || getCurrentDigest().isDefault)
        {
            requestDigest(true);
        }
    }

    /**
     * Logs "bookRecAU_popup" when the listener reports itself unavailable, asks it to refresh, and
     * stores today's date as the last shown date.
     */
    private void onDigestShown()
    {
        if (listener != null)
        {
            if (!listener.isAvailable())
            {
                BEvent.event("bookRecAU_popup");
            }
            listener.onRefresh();
        }
        SPHelperTemp.getInstance().setString(showSignDateKey, SignManager.getTodayDate());
    }

    /**
     * Clearing signData first makes refreshSignIfNeeded fetch again. Both digest indices return to
     * 0 and are not persisted here. onDigestShown runs later on the current handler.
     */
    public void reset()
    {
        signData = null;
        resetDigestIndex();
        refreshAll();
        refreshSignIfNeeded();
        APP.getCurrHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDigestShown();
            }
        });
    }

    /**
     * Clears the stored shelf time, then reloads digests and read time from the network.
     */
    private void refreshAll()
    {
        ReadTimeHelper.clearShelfTime();
        requestDigest(true);
        requestReadTime(true);
    }

    /**
     * Reloads today's row for the current user id and its preferences, then fetches if not yet
     * signed.
     */
    public void reloadSignData()
    {
        String dateStr = SignManager.getTodayDate();
        String userKey = SignManager.getUserId();
        signData = DBAdapter.getInstance().querySignData(userKey, dateStr);
        loadSignPrefs(signData);
        refreshSignIfNeeded();
    }

    /**
     * Minute ticks drive resetOnNewDay. The network-change action triggers retries only when a
     * network is available.
     */
    private void registerTimeReceiver(Context context)
    {
        timeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action))
                {
                    resetOnNewDay();
                } else if ("com.torbedor.iReader.net.change".equals(action))
                {
                    if (isNetworkAvailable())
                    {
                        onNetworkChanged();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.torbedor.iReader.net.change");
        context.registerReceiver(timeReceiver, filter);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered; that is logged and ignored.
     * timeReceiver is not cleared.
     */
    private void unregisterTimeReceiver(Context context)
    {
        if (timeReceiver != null)
        {
            try
            {
                context.unregisterReceiver(timeReceiver);
            } catch (Exception e)
            {
                LOG.e(e);
            }
        }
    }

    private void setCurrentDigest(DigestData data)
    {
        try
        {
            lock.lock();
            currentDigest = data;
        } finally
        {
            lock.unlock();
        }
    }

    public DigestData getCurrentDigest()
    {
        try
        {
            lock.lock();
            return currentDigest;
        } finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns the first non-null entry whose type is 1, or null when there is none or the list is
     * empty.
     */
    public DigestData getRecBookDigest()
    {
        try
        {
            lock.lock();
            if (digestList == null || digestList.isEmpty())
            {
                return null;
            }
            int size = digestList.size();
            for (int i = 0; i < size; i++)
            {
                if (null != digestList.get(i))
                {
                    if (digestList.get(i).mDataType == 1)
                    {
                        return digestList.get(i);
                    }
                }
            }
            return null;
        } finally
        {
            lock.unlock();
        }
    }

    /**
     * Bounds-checked: with 3 entries, index 3 or -1 returns null instead of throwing.
     */
    public DigestData getDigestAt(int index)
    {
        try
        {
            lock.lock();
            if (digestList == null || digestList.size() <= 0 || index < 0 || index > (digestList.size() - 1))
            {
                return null;
            }
            return digestList.get(index);
        } finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns the first non-null entry whose type is 0. Expiry checks use it as the book digest.
     */
    public DigestData getBookDigest()
    {
        try
        {
            lock.lock();
            if (digestList == null || digestList.size() <= 0)
            {
                return null;
            }
            int size = digestList.size();
            for (int i = 0; i < size; i++)
            {
                if (null != digestList.get(i))
                {
                    if (digestList.get(i).mDataType == 0)
                    {
                        return digestList.get(i);
                    }
                }
            }
            return null;
        } finally
        {
            lock.unlock();
        }
    }

    /**
     * Lazily created, outside the lock.
     */
    public DigestData getDefaultDigest()
    {
        if (defaultDigest == null)
        {
            defaultDigest = SignManager.createDefaultDigest();
        }
        return defaultDigest;
    }

    /**
     * Picks the digest to display, all under the lock. A pending change is applied first. The
     * index wraps to 0 past the end. A type-1 entry is skipped when calendar_show is set. An
     * expired non-calendar digest may trigger a network reload, and the next icon is preloaded.
     * Example: size 3, index 2 is type 1 and calendar_show is true, so the index becomes 3, both
     * indices reset to 0, and entry 0 is returned.
     */
    public DigestData nextDigest()
    {
        try
        {
            lock.lock();
            // Adopts the index that advanceDigestIndex stored, so the displayed digest follows the
            // persisted one.
            if (hasPendingDigestChange())
            {
                digestIndex = shownDigestIndex;
            }
            if (digestList != null && digestList.size() > 0)
            {
                if (digestIndex >= digestList.size()) // 超出了范围，则从头开始
                {
                    resetDigestIndex();
                }
                currentDigest = digestList.get(digestIndex);
                if (null != currentDigest)
                {
                    if (currentDigest.mDataType == 1 && SPHelper.getInstance().getBoolean("calendar_show", false))
                    {
                        digestIndex++;
                        // The skip also moves shownDigestIndex, so the two stay equal and no
                        // change is pending.
                        shownDigestIndex = digestIndex;
                        if (digestIndex >= digestList.size()) // 超出了范围，则从头开始
                        {
                            resetDigestIndex();
                        }
                        currentDigest = digestList.get(digestIndex);
                    }
                    if (currentDigest.mDataType != 1)
                    {
                        // The reload happens only when the digest has passed server time and more
                        // than two hours have gone by since the last successful fetch.
                        if (ReadTimeHelper.isBeforeServerTime(currentDigest.mEndTime) && isDigestRequestDue())
                        {
                            //早于服务器时间，且距离上一次请求大于2小时，才再次请求
                            requestDigest(true);
                        }
                    }
                    loadDigestIcon();
                }
            }
            if (currentDigest == null)
            {
                // Goes through getInstance, so after stop this creates a new singleton whose
                // default is returned.
                currentDigest = SignController.getInstance().getDefaultDigest();
            }
            return currentDigest;
        } finally
        {
            lock.unlock();
        }
    }

    /**
     * Moves the persisted shown index one step forward, wrapping at the end. It skips when paused,
     * in free mode, without a list, or while a change is already pending. Example: size 4, both
     * indices 3, so shown becomes 0 and is saved; the next nextDigest then sets digestIndex to 0.
     */
    public void advanceDigestIndex()
    {
        if (paused)
        {
            return;
        }
        if (FreeControl.getInstance().isCurrentFreeMode())
        {
            return;
        }
        if (digestList == null)
        {
            return;
        }
        // Requiring equality means repeated calls advance at most one step before nextDigest
        // consumes it.
        if (shownDigestIndex != digestIndex)
        {
            return;
        }
        shownDigestIndex = nextIndex(shownDigestIndex);
        SPHelper.getInstance().setInt("KEY_DIGEST_SHOW_NUMBER", shownDigestIndex);
    }

    /**
     * Wraps to 0 at or past the last entry, and also for a null or empty list, since size - 1 is
     * then -1.
     */
    private int nextIndex(int index)
    {
        if (digestList == null || index >= digestList.size() - 1)
        {
            return 0;
        }
        return index + 1;
    }

    public boolean hasPendingDigestChange()
    {
        return shownDigestIndex != digestIndex || paused;
    }

    private void resetDigestIndex()
    {
        digestIndex = 0;
        shownDigestIndex = 0;
    }

    /**
     * Two hours is 7,200,000 ms. With no stored time the value is 0, so the first check is always
     * due.
     */
    private boolean isDigestRequestDue()
    {
        long lastTime = SPHelper.getInstance().getLong("KEY_LAST_REQUEST_DIGEST_TIME", 0);
        long now = System.currentTimeMillis();
        return now - lastTime > 2 * 60 * 60 * 1000;  //每次请求要相差2小时
    }

    private void saveDigestRequestTime()
    {
        long requestTime = System.currentTimeMillis();
        SPHelper.getInstance().setLong("KEY_LAST_REQUEST_DIGEST_TIME", requestTime);
    }

    /**
     * Compares today's device-local yyyyMMdd with the day of the last successful digest fetch. An
     * empty stored value makes every run a new day until a fetch succeeds.
     */
    private boolean isNewDay()
    {
        String fm = "yyyyMMdd";
        SimpleDateFormat sf = new SimpleDateFormat(fm);
        String timeNow = sf.format(new Date(System.currentTimeMillis()));
        String timeLast = SPHelper.getInstance().getString("KEY_LAST_REQUEST_DAY", "");
        return !timeNow.equals(timeLast);
    }

    /**
     * Called only after a non-empty digest response.
     */
    private void saveRequestDay()
    {
        String s = "yyyyMMdd";
        SimpleDateFormat sf = new SimpleDateFormat(s);
        String timeNow = sf.format(new Date(System.currentTimeMillis()));
        SPHelper.getInstance().setString("KEY_LAST_REQUEST_DAY", timeNow);
    }

    private void saveSignRequestTime()
    {
        long requestTime = System.currentTimeMillis();
        SPHelper.getInstance().setLong("KEY_SIGN_LAST_REQUEST_TIME", requestTime);
    }

    /**
     * With nothing stored, the default is the current time, so elapsed time is about 0 and only a
     * cacheTime of 0 or less counts as expired.
     */
    private long getSignRequestTime()
    {
        return SPHelper.getInstance().getLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
    }

    /**
     * cacheTime is in seconds. Example: 600 expires 600,000 ms after the last sign response.
     * getSignData may create the default object here.
     */
    public boolean isSignCacheExpired()
    {
        return System.currentTimeMillis() - getSignRequestTime() >= getSignData().cacheTime * 1000;
    }

    /**
     * On the main thread, counts one use of the reward tip. At zero or below the tip is removed
     * and state 4 sent. The tip list is saved back to preferences on every tick, so remaining
     * counts survive restarts.
     */
    public void tickRewardTip()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (signData == null)
                {
                    return;
                }
                SignData.SignTip rewardTip = signData.getRewardTip();
                if (rewardTip != null)
                {
                    rewardTip.remainCount--;
                    if (rewardTip.remainCount <= 0)
                    {
                        signData.removeRewardTip();
                        notifyListener(4);
                    }
                    SPHelper.getInstance().setString("KEY_SIGN_TIP", JSON.toJSONString(signData.tipList));
                }
            }
        });
    }

    /**
     * Sends at most one reward video exposure per 10 seconds of uptime, and only when the data
     * carries a reward tip. The timestamp moves only when an event is actually sent.
     */
    private void showRewardExpose(SignData data)
    {
        if (data == null)
        {
            return;
        }

        if (SystemClock.uptimeMillis() - lastRewardExposeTime < 10000)
        {
            return;
        }

        if (data.getRewardTip() != null)
        {
            EventMapData eventData = new EventMapData();
            eventData.page_type = "bookshelf";
            eventData.page_name = "书架页";
            eventData.cli_res_type = "expose";

            Map<String, String> ext = new HashMap<>();
            BookEventReporter.putAdSource(ext, "video_bookshelf");
            eventData.ext = ext;

            List<ExposeBlock> blocks = new ArrayList<>();
            ExposeBlock block = new ExposeBlock();
            block.name = "观看视频";
            block.type = "ad";
            block.id = "";
            blocks.add(block);
            eventData.blocks = blocks;

            Util.showEvent(eventData);

            lastRewardExposeTime = SystemClock.uptimeMillis();
        }
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * True if a book was recommended within the last 86,400,000 ms (24 hours). An older non-zero
     * time clears the stored recommended book. A zero time returns false without clearing.
     */
    public boolean isRecBookRecentlyShown()
    {
        long last = SPHelperTemp.getInstance().getLong("sp_rec_book_time", 0);
        if (System.currentTimeMillis() - last < 86400000)
        {
            return true;  //最近24小时已经推荐过
        } else if (last != 0) //清除超过24小时的
        {
            ApkAutoDownloadHelper.clearRecommendBook();
        }
        return false;
    }

    /**
     * Ignored while a request is running. A negative type is stored and sent as 0. Results reach
     * the callback on the main thread: failure on event 0, a non-zero code, a missing body or a
     * parse error, and success with des, encStr and the parsed body otherwise.
     */
    public void requestRecBook(int bookId, int type, final RecBookCallback callback)
    {
        if (recBookRequesting == true)
        {
            return;
        }
        if (type < 0)
        {
            SPHelperTemp.getInstance().setInt("sp_rec_book_type", 0);
            type = 0;
        }
        recBookRequesting = true;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpRequestTask mTask, int event, Object data)
            {
                switch (event)
                {
                    case 0:
                        notifyRecBookFailure(callback);
                        recBookRequesting = false;
                        break;
                    case 5:
                        try
                        {
                            String result = (String) data;
                            JSONObject obj = new JSONObject(result);
                            int code = obj.optInt("code");
                            // Each break here still reaches the flag reset after the switch.
                            if (code != 0)
                            {
                                notifyRecBookFailure(callback);
                                break;
                            }
                            JSONObject body = obj.optJSONObject("body");
                            if (body == null)
                            {
                                notifyRecBookFailure(callback);
                                break;
                            }
                            final String des = body.optString("des");
                            final String encStr = body.optString("encStr");
                            final Task20OtherData otherData = JSON.parseObject(body.toString(), Task20OtherData.class);
                            if (callback != null && mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (callback != null)
                                        {
                                            callback.onSuccess(des, encStr, otherData);
                                        }
                                    }
                                });
                            }
                            // The success path clears the flag itself because it returns before
                            // the common reset.
                            recBookRequesting = false;
                            return;
                        } catch (Exception e)
                        {
                            notifyRecBookFailure(callback);
                        }
                        break;
                }
                // Reached for every event except a successful parse, including event types this
                // switch does not handle.
                recBookRequesting = false;
            }
        });

        StringBuilder sb = new StringBuilder(URL.URL_REC_BOOK_DESC).append('?');
        HashMap<String, String> body = new HashMap<>();
        body.put("usr", PluginRely.getUserName());
        body.put("bookId", String.valueOf(bookId));
        body.put("type", String.valueOf(type));
        body.put("txt", "2");
        PluginRely.addSignParam(body);
        // The signed map is serialized into the query string appended after '?'.
        sb.append(QueryBuilder.buildQuery(body, "usr"));
        channel.loadWithCache(URL.appendURLParam(sb.toString()), 2, 1);
    }

    /**
     * Posts onFailure to the main thread; a null callback does nothing.
     */
    private void notifyRecBookFailure(final RecBookCallback callback)
    {
        if (callback != null && mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (callback != null)
                    {
                        callback.onFailure();
                    }
                }
            });
        }

    }

    /**
     * Needs header recommendation data. Sends a single booth block holding two resources: the
     * recommendation's type and name, then the book id.
     */
    public void reportRecBookExpose(final DigestData data)
    {
        if (data == null || data.mBookShelfHeaderRecData == null)
        {
            return;
        }


        EventMapData eventData = new EventMapData();
        eventData.page_type = "bookshelf";
        eventData.page_name = "书架";
        eventData.cli_res_type = "expose";

        List<ExposeBlock> blocks = new ArrayList<>();
        eventData.blocks = blocks;

        ExposeBlock block = new ExposeBlock();
        blocks.add(block);
        block.id = "";
        block.name = "每日推荐位";
        block.type = "booth";
        block.pos = "";

        block.res = new ArrayList<>();

        BlockRes recRes = new BlockRes();
        block.res.add(recRes);
        recRes.id = data.mBookShelfHeaderRecData.type;
        recRes.name = data.mBookShelfHeaderRecData.name;
        recRes.type = "magic_rec";
        recRes.pos = "";

        BlockRes bookRes = new BlockRes();
        block.res.add(bookRes);
        bookRes.id = data.mBookShelfHeaderRecData.id;
        bookRes.name = "";
        bookRes.type = "";
        bookRes.pos = "";

        eventData.ext = new HashMap<>();

        eventData.station_uid = "S155860567199860";

        Util.showEvent(eventData);
    }

    /**
     * Click on the daily recommendation booth. The recommended id goes into ext as a JSON object.
     */
    public void reportRecBookBoothClick(final DigestData data)
    {
        if (data == null || data.mBookShelfHeaderRecData == null) return;

        EventMapData eventData = new EventMapData();
        eventData.page_type = "bookshelf";
        eventData.page_name = "书架";
        eventData.cli_res_type = "magic_rec";
        eventData.cli_res_id = data.mBookShelfHeaderRecData.type;
        eventData.cli_res_name = data.mBookShelfHeaderRecData.name;
        eventData.cli_res_pos = "";
        eventData.block_type = "booth";
        eventData.block_name = "每日推荐位";
        eventData.block_id = "";
        eventData.block_pos = "";
        eventData.station_uid = "S155860557709251";
        eventData.ext = new com.alibaba.fastjson.JSONObject();
        ((com.alibaba.fastjson.JSONObject) eventData.ext).put("id", data.mBookShelfHeaderRecData.id);

        Util.clickEvent(eventData);
    }

    /**
     * Exposure of a digest card, identified by its id and card title.
     */
    public void reportDigestExpose(final DigestData data)
    {
        if (data == null) return;

        EventMapData eventData = new EventMapData();
        eventData.page_type = "bookshelf";
        eventData.page_name = "书架";
        eventData.cli_res_type = "expose";

        List<ExposeBlock> blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        blocks.add(block);
        block.id = "";
        block.name = "书架推书卡片文摘";
        block.type = "rec_book";
        block.pos = "";

        block.res = new ArrayList<>();

        BlockRes digestRes = new BlockRes();
        block.res.add(digestRes);
        digestRes.id = data.mID;
        digestRes.name = data.mCardTitle;
        digestRes.type = "bk";
        digestRes.pos = "";

        eventData.blocks = blocks;
        eventData.ext = new HashMap<>();
        eventData.station_uid = "S157191323055040";

        Util.showEvent(eventData, false);
    }

    /**
     * Click on a digest card, using the same identifiers as reportDigestExpose.
     */
    public void reportRecBookClick(final DigestData data)
    {
        if (data == null) return;

        EventMapData eventData = new EventMapData();
        eventData.page_type = "bookshelf";
        eventData.page_name = "书架";
        eventData.cli_res_type = "sec";
        eventData.cli_res_id = data.mID;
        eventData.cli_res_name = data.mCardTitle;
        eventData.cli_res_pos="";
        eventData.block_type = "rec_book";
        eventData.block_name = "书架推书卡片文摘";
        eventData.block_id = "";
        eventData.block_pos = "";
        eventData.station_uid = "S15719136364834";

        Util.clickEvent(eventData, false);
    }

    /**
     * Requires the header book. Its id and name are converted with String.valueOf.
     */
    public void reportShelfBookClick(final DigestData data)
    {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.book == null) return;

        EventMapData eventData = new EventMapData();
        eventData.page_type = "bookshelf";
        eventData.page_name = "书架";
        eventData.cli_res_type = "bk";
        eventData.cli_res_id = String.valueOf(data.mBookShelfHeaderRecData.book.id);
        eventData.cli_res_name = String.valueOf(data.mBookShelfHeaderRecData.book.bookName);
        eventData.cli_res_pos="";
        eventData.block_type = "rec_book";
        eventData.block_name = "书架推书卡片单本书";
        eventData.block_id = "";
        eventData.block_pos = "";
        eventData.station_uid = "S157191220663345";

        Util.clickEvent(eventData,false);
    }

    /**
     * Exposure of the single-book card, built like reportShelfBookClick but wrapped in a block
     * with one resource.
     */
    public void reportShelfBookExpose(final DigestData data)
    {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.book == null) return;

        EventMapData eventData = new EventMapData();
        eventData.page_type = "bookshelf";
        eventData.page_name = "书架";
        eventData.cli_res_type = "expose";

        List<ExposeBlock> blocks = new ArrayList<>();
        eventData.blocks = blocks;

        ExposeBlock block = new ExposeBlock();
        blocks.add(block);
        block.id = "";
        block.name = "书架推书卡片单本书";
        block.type = "rec_book";
        block.pos = "";

        block.res = new ArrayList<>();

        BlockRes bookRes = new BlockRes();
        block.res.add(bookRes);
        bookRes.id = String.valueOf(data.mBookShelfHeaderRecData.book.id);
        bookRes.name = String.valueOf(data.mBookShelfHeaderRecData.book.bookName);
        bookRes.type = "bk";
        bookRes.pos = "";

        eventData.ext = new HashMap<>();
        eventData.station_uid = "S157191060986499";

        Util.showEvent(eventData, false);
    }

    /**
     * Read action on the single-book card; the fields match reportShelfBookClick except
     * cli_res_type.
     */
    public void reportShelfBookRead(final DigestData data)
    {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.book == null) return;

        EventMapData eventData = new EventMapData();
        eventData.page_type = "bookshelf";
        eventData.page_name = "书架";
        eventData.cli_res_type = "read";
        eventData.cli_res_id = String.valueOf(data.mBookShelfHeaderRecData.book.id);
        eventData.cli_res_name = String.valueOf(data.mBookShelfHeaderRecData.book.bookName);
        eventData.cli_res_pos="";
        eventData.block_type = "rec_book";
        eventData.block_name = "书架推书卡片单本书";
        eventData.block_id = "";
        eventData.block_pos = "";
        eventData.station_uid = "S157191281868089";

        Util.clickEvent(eventData,false);
    }

    /**
     * Exposure of the calendar block on the digest page; it takes no arguments.
     */
    public void reportCalendarExpose()
    {

        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "日历";
        block.type = "calendar";
        block.pos = "";

        List<ExposeBlock> blocks = new ArrayList<>();
        blocks.add(block);

        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "日历";
        data.page_key = "";
        data.cli_res_type = "expose";
        data.blocks = blocks;

        Util.showEvent(data);
    }

    /**
     * data must be non-null. Default digests are logged but not reported. Type 2 goes to the booth
     * exposure and type 3 to the single-book exposure, both only with header data. Every other
     * type is reported as a digest.
     */
    public void reportDigestShow(DigestData data)
    {
        LOG.i("书摘上报了布点mCardTitle为" + (data.isDefault ? "默认数据" : data.getTitle()));
        if (data.isDefault)
        {
            return;
        }
        if (data.mDataType == 2)
        {
            if (data.mBookShelfHeaderRecData == null)
            {
                return;
            }
            SignController.getInstance().reportRecBookExpose(data);
        } else if (data.mDataType == 3)
        {
            if (data.mBookShelfHeaderRecData == null)
            {
                return;
            }
            SignController.getInstance().reportShelfBookExpose(data);
        } else
        {
            SignController.getInstance().reportDigestExpose(data);
        }
    }

    /**
     * Updates its own capped counter using the scheme in requestDigest, then always posts state 1
     * so the view reloads the digest.
     */
    private void notifyDigestChange()
    {// 通知更新书摘view
        try
        {
            if (notifyCount > 5000 && !errorReported && !SPHelperTemp.getInstance().getBoolean("isReportError", false))
            { //上报给日志
                DigestData data = getBookDigest();
                CrashHandler.throwCustomCrash(new RuntimeException("书摘请求了5000次notifyDigestChange第一条书摘数据的过期时间为" + (data == null ? null : data.mEndTime)));
                SPHelperTemp.getInstance().setBoolean("isReportError", true);
                errorReported = true;
            } else if (notifyCount < 5003)
            {
                notifyCount++;
            }
        } catch (Throwable e)
        {
          /*just for report*/
        }
        notifyListener(1);
    }

    /**
     * Preloads the picture of the entry after digestIndex so it is ready when the rotation reaches
     * it. Only type-0 entries with a picture URL are fetched, into the local icon path.
     */
    private void loadDigestIcon()
    {
        if (mainHandler == null)
        {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // digestIndex is read when the runnable executes, not when it was posted.
                int nextIndex = nextIndex(digestIndex);
                if (digestList == null || nextIndex < 0 || nextIndex > digestList.size() - 1)
                {
                    return;
                }
                DigestData digest = digestList.get(nextIndex);
                if (digest == null || digest.mDataType != 0 || StringUtil.isEmpty(digest.mPic))
                {
                    return;
                }
                String localPath = FileDownloadConfig.getDownloadFullIconPath(digest.mPic);
                VolleyLoader.getInstance().get(digest.mPic, localPath, null);
            }
        });
    }

    /**
     * The listener is read when the runnable runs, so a listener removed before then gets nothing.
     */
    private void notifyListener(final int state)
    {
        if (mainHandler == null)
        {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * Both methods are invoked on the main thread through mainHandler.
     */
    public interface RecBookCallback
    {
        public void onFailure();

        public void onSuccess(String des, String encStr, Task20OtherData otherData);
    }

    /**
     * Handles responses for sign and digest requests chosen by requestType. Every type handles
     * event 10.
     */
    private class SignHttpListener implements HttpEventListener
    {
        static final int TYPE_SIGN   = 0;
        static final int TYPE_DIGEST = 1;
        static final int TYPE_OTHER  = 2;
        private int requestType;
        private int requestArg;

        SignHttpListener(int type)
        {
            this(type, -1);
        }

        SignHttpListener(int requestType, int requestArg)
        {
            this.requestType = requestType;
            this.requestArg = requestArg;
        }

        @Override
        public void onHttpEvent(HttpRequestTask task, int event, Object param)
        {
            switch (event)
            {
                case 5:
                    if (!(param instanceof String))
                    {
                        return;
                    }
                    // Responses that arrive after the switch is turned off are dropped.
                    if (!headRecommendEnabled)
                    {
                        return;
                    }
                    if (requestType == TYPE_SIGN)
                    {
                        // A parsed response is written to the database and preferences first. The
                        // result of attachSignTip then becomes the in-memory signData. The request
                        // time saved here feeds isSignCacheExpired.
                        SignData newData = SignManager.parseSignData((String) param);
                        if (newData != null)
                        {
                            signData = newData;
                            DBAdapter.getInstance().insertSignData(signData);
                            saveSignPrefs(signData);
                            signData = PriceRemindCache.getInstance().attachSignTip(newData);
                            notifyListener(4);
                            saveSignRequestTime();
                            showRewardExpose(newData);
                        }
                    } else if (TYPE_DIGEST == requestType)
                    {
                        // A non-empty list replaces digestList and records the fetch time and day,
                        // which drive the two-hour throttle and isNewDay. An empty or unparseable
                        // body marks the fallback as type 2 and notifies only if nothing is
                        // cached, so an existing list stays on screen.
                        List<DigestData> digestDataList = DigestData.parseBookDigestList((String) param);
                        if (digestDataList != null && digestDataList.size() > 0)
                        {
                            digestList = digestDataList;
                            notifyDigestChange();
                            saveDigestRequestTime();
                            saveRequestDay();
                        } else
                        {
                            getDefaultDigest().defaultType = 2;   //服务端报文解析错误 并且缓存的数据为空
                            if (digestList == null || digestList.size() == 0)
                            {
                                notifyDigestChange();
                            }
                        }
                    }
                    break;
                // Only digest requests react to event 0, by marking the fallback as type 1 and
                // notifying. Sign requests ignore it.
                case 0:
                    if (TYPE_DIGEST == requestType)
                    {
                        SignManager.recordSignEvent("从服务端获取书摘发生网络错误 ");
                        getDefaultDigest().defaultType = 1;
                        notifyDigestChange();
                    }
                    break;
                // Hands the event parameter to Util.setServerTimeFromHeader for every request
                // type.
                case 10:
                    Util.setServerTimeFromHeader(param);
                    break;
            }
        }
    }
}
