/*
 * Fetches notification messages from a server about once a day, after a random early-morning time
 * of day has passed, files them by category in the shared NotificationQueue, and posts them as
 * Android notifications no more than once per hour. Callers invoke executeNotice repeatedly. It
 * shows queued items when canNotifyNow allows, then scheduleFetch asks shouldFetchNotice whether a
 * fetch is due and starts a NoticeFetchThread. That thread's handleResponse clears the queues,
 * stores the fetch date and the next time-of-day threshold in SPHelperTemp, and parses each JSON
 * array into queue 1 (system, app download, app page), 2 (book/person) or 3 (operating).
 * setNotificationManager must be called before anything can be posted.
 */
package com.torbedor.iReader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager
{
    /**
     * Holds the Util.getCurrDate() value of the last fetch that got a non-empty response;
     * shouldFetchNotice skips fetching while it is today.
     */
    private static final String REQ_DATE_KEY      = "HTTP_REQ_DATE";

    /**
     * Holds a time-of-day threshold in milliseconds since midnight; a fetch starts only once the
     * current hour and minute exceed it.
     */
    private static final String REQ_DATE_RAND_KEY = "HTTP_REQ_DATE_RAND";

    private Context             context;
    
    /**
     * Millisecond timestamp of the last check that passed in canNotifyNow; -1 means none yet, so
     * the first check always passes the one-hour gap.
     */
    private long                lastCheckTime;

    /**
     * Used without a null check in showNotification, so until it is set each post throws inside
     * that method's try and is only logged.
     */
    private NotificationManager notificationManager;

    /**
     * Fetch threads not yet started: scheduleFetch adds one, startNextFetch removes it before
     * starting it, and handleResponse clears the list.
     */
    private LinkedList<NoticeFetchThread> pendingThreads             = null;

    public NoticeManager(Context context)
    {
        this.pendingThreads = new LinkedList<NoticeFetchThread>();
        this.context = context;  
        this.resetLastCheckTime();
    }
    
    private void resetLastCheckTime()
    {
        lastCheckTime = -1L;
    }
    
    /**
     * Polling removes the thread before it starts, so a thread is started only once through here;
     * Thread.start would throw on a second call.
     */
    public synchronized void startNextFetch()
    {
        if (!pendingThreads.isEmpty())
        {
            NoticeFetchThread t = pendingThreads.poll();

            if (t != null)
                t.startFetch();
        }
    }

    /**
     * Posts at most one operating message, the book update notice and one system message, each
     * under a fixed notification id (3, 2, 1), so a new post replaces the previous one in that
     * slot. scheduleFetch runs afterwards even when the queues are empty or showing threw.
     */
    public synchronized void executeNotice()
    {
        try
        {
            if (NotificationQueue.getInstance().hasAnyItems())
            {
                LOG.I("LOG", "-------onExcuteNotice-----");
                
                // canNotifyNow records the time whenever it passes, so this block runs at most
                // once per hour whether or not anything ends up posted.
                if (canNotifyNow())
                {
                    // Queue 3 holds operating messages and queue 1 system and app items; the shown
                    // items are removed explicitly with removeItem after posting.
                    NotificationItem softDown = NotificationQueue.getInstance().poll(3);
                    NotificationItem syspush = NotificationQueue.getInstance().poll(1);

                    // 运营消息通知
                    if (softDown != null && !softDown.equals(""))
                    {
                        softDown.mID = 3;
                        showNotification(softDown);
                        NotificationQueue.getInstance().removeItem(3, softDown);
                    }

                    // 书籍更新通知
                    showBookUpdateNotice();

                    // 系统消息通知
                    if (syspush != null && !syspush.equals(""))
                    {
                        syspush.mID = 1;
                        showNotification(syspush);
                        NotificationQueue.getInstance().removeItem(1, syspush);
                    }
                }
            }
        } 
        catch (Exception e)
        {
            LOG.e(e);
        }

        // Outside the try, so a failure while showing notices does not stop the next fetch from
        // being scheduled.
        scheduleFetch();

    }

    /**
     * A new thread is created only when a fetch is due, none is pending and every queue is empty,
     * because handleResponse clears all queues and would discard undelivered items.
     */
    private void scheduleFetch()
    {

        // 到达获取时间时，获取远端消息
        if (shouldFetchNotice())
        {
            // 创建远端数据获取线程
            if (pendingThreads.isEmpty() && !NotificationQueue.getInstance().hasAnyItems())
            {
                NoticeFetchThread t = new NoticeFetchThread();

                pendingThreads.addFirst(t);
            }
        }

        if (!pendingThreads.isEmpty())
        {
            startNextFetch();
        }

    }

    public synchronized void setNotificationManager(NotificationManager notificationManager)
    {
        this.notificationManager = notificationManager;
    }

    /**
     * 是否需要获取后台通知
     */
    private boolean shouldFetchNotice()
    {
        // Date value written by handleResponse; 0 when nothing has been stored or the last
        // response had a status other than ok.
        int lastFetch = SPHelperTemp.getInstance().getInt(REQ_DATE_KEY, 0);
        boolean isFresh = false;

        // A nonzero NextLoginTime from the last response suppresses fetching while the sum of it
        // and the stored fetch date is above the current date value.
        if (NotificationQueue.getInstance().getSelectedId() != 0
                && NotificationQueue.getInstance().getSelectedId() + lastFetch > Util.getCurrDate())
        {
            return false;
        }

        Date now = new Date();
        int h = now.getHours();
        int m = now.getMinutes();

        if (Util.isToday(lastFetch))
        {
            return false;
        }

        // Current time of day at minute precision; for example 04:30 gives 16,200,000.
        int s = toMillis(h, m);
        int r = SPHelperTemp.getInstance().getInt(REQ_DATE_RAND_KEY, 0);

        // A threshold below 10 means none has been stored yet, so the current time of day is
        // stored and this call does not fetch; a call in a later minute can then pass the s > r
        // test.
        if (r < 10)
        {
            SPHelperTemp.getInstance().setInt(REQ_DATE_RAND_KEY, s);
            return false;
        }

        // Example: threshold 03:20 is 12,000,000; at 04:00 s is 14,400,000 and a fetch is due,
        // while at 03:20 itself the values are equal and it is not.
        if (s > r)
        {
            isFresh = true;
        }

        return isFresh;
    }

    /**
     * Posts one notification with id 2 from queue 2: either a summary of every item with action 5
     * or, when there are none, a single queued item. Any exception is swallowed.
     */
    private void showBookUpdateNotice()
    {
        try
        {
            LinkedList<NotificationItem> items = NotificationQueue.getInstance().getQueue(2);
            int size = items == null ? 0 : items.size();
            LinkedList<NotificationItem> bookUpdateItems = new LinkedList<NotificationItem>();
            NotificationItem item;

            for (int i = 0; i < size; i++)
            {
                item = items.get(i);

                // Only action 5 items are merged into the summary; other items stay in the queue
                // for a later run.
                if (item.mAction == 5)
                {

                    bookUpdateItems.add(item);
                }
            }
            if (bookUpdateItems.size() > 0)
            {

                // Example: three items with messages A, B and C give the text "A B C " and a title
                // formatted with the count 3.
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < bookUpdateItems.size(); i++)
                {
                    NotificationItem u = bookUpdateItems.get(i);
                    sb.append(u.mMsg + " ");
                }

                String title = "" + String.format(APP.getString(R.string.hava_update_book), bookUpdateItems.size());
                // The summary gets action 5, so showNotification opens WelcomeActivity with this
                // local URI as its data.
                NotificationItem ni = new NotificationItem(title, sb.toString(),
                        5, "local://CheckUpdateOnline");
                ni.mID = 2;
                showNotification(ni);
                // Removes only the merged items, leaving the rest of queue 2 in place.
                NotificationQueue.getInstance().removeAll2(2, bookUpdateItems);
            }
            else
            {
                item = NotificationQueue.getInstance().poll(2);
                if (item != null)
                {
                    item.mID = 2;
                    showNotification(item);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 发送通知
     * 
     * @param item
     */
    private void showNotification(NotificationItem item)
    {
        try
        {
            // Checks run in order: push setting, daily limit, then the item itself; failing any of
            // them returns without posting.
            if (!PushUtils.isPushEnabled())
            {
                return;
            }
            if (!PushUtils.checkDailyPushLimit())
            {
                return;
            }
            if (item == null)
            {
                return;
            }
            Intent intent = null;
            // The action code picks the tap target: 1 and 3 to 7 open WelcomeActivity with the
            // action URL as data, while 2 hands the URL to whatever app handles a plain VIEW
            // intent.
            switch (item.mAction)
            {
                case 1:
                    Uri futureReadings = Uri.parse(item.mActionURL);
                    intent = new Intent(context, WelcomeActivity.class);
                    Bundle b = new Bundle();
                    // Action 1 is the only case that also asks WelcomeActivity for navigation
                    // index 0.
                    b.putInt("NaviIndex", 0);
                    intent.putExtras(b);
                    intent.setData(futureReadings);
                    break;
                case 2:
                    Uri futureReadings11 = Uri.parse(item.mActionURL);
                    intent = new Intent("android.intent.action.VIEW", futureReadings11);
                    break;
                case 3:
                case 4:
                case 5:
                    Uri futureReadings1 = Uri.parse(item.mActionURL);
                    intent = new Intent(context, WelcomeActivity.class);
                    intent.setData(futureReadings1);
                    break;
                // mOther holds the {"Url": ...} object built by addAppItems for AppPage; if it
                // cannot be parsed, the intent keeps only its data URI and carries no extras.
                case 6:
                    Uri futureReadings2 = Uri.parse(item.mActionURL);
                    intent = new Intent(context, WelcomeActivity.class);
                    intent.setData(futureReadings2);
                    Bundle bundle = new Bundle();
                    try
                    {
                        JSONObject AppMsgPage = new JSONObject(item.mOther);
                        bundle.putString("URL", AppMsgPage.getString("Url"));
                        bundle.putInt("Action", 6);
                        intent.putExtras(bundle);
                    }
                    catch (Exception e)
                    {
                        
                    }
                    break;
                // The keys read here match those addAppItems writes for AppDown. Missing optional
                // keys become empty strings, but a missing Url throws after the intent exists, so
                // it is posted without extras.
                case 7:
                    Uri futureReadings3 = Uri.parse(item.mActionURL);
                    try
                    {
                        intent = new Intent(context, WelcomeActivity.class);
                        Bundle bundle2 = new Bundle();
                        intent.setData(futureReadings3);
                        JSONObject appMsg = new JSONObject(item.mOther);

                        bundle2.putString("URL", appMsg.getString("Url"));
                        bundle2.putString("FileName", appMsg.optString("FileName", ""));
                        bundle2.putString("PackageName", appMsg.optString("PackageName", ""));
                        bundle2.putString("ShowName", appMsg.optString("ShowName", ""));
                        bundle2.putString("IconURL", appMsg.optString("IconURL", ""));
                        bundle2.putString("ApkSize", appMsg.optString("ApkSize", ""));
                        bundle2.putString("Id", appMsg.optString("AppId", ""));
                        bundle2.putInt("Action", 7);

                        intent.putExtras(bundle2);
                    }
                    catch (Exception e)
                    {
                        LOG.e(e);
                        LOG.E("noticeTest", "AccountService.ACTION_APP_DOWN Exception");
                    }
                    break;
            }

            // With request code 0 and FLAG_UPDATE_CURRENT, intents that match on action, data and
            // component share one PendingIntent, and its extras are replaced by the latest ones.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            int defaultFlag = 0;
            // Sound plays only outside the silent period decided by PushUtils; otherwise no
            // default effects are set.
            defaultFlag = PushUtils.isNotSilentTime() ? Notification.DEFAULT_SOUND : 0;

            Notification mNotification = new NotificationCompat.Builder(context)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(item.mTitle)
                    .setContentText(item.mMsg)

                    .setContentIntent(contentIntent)
                    .setTicker(item.mTitle)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(defaultFlag)
                    .setChannelId(NotificationChannels.getChannelId(1))
                    .build();

            // The ticker starts as the title and is replaced by the message text when that is
            // non-empty.
            if (!TextUtils.isEmpty(item.mMsg))
            {
                mNotification.tickerText = item.mMsg;
            }

            // 用notificationManager的notify方法通知用户生成标题栏消息通知

            notificationManager.cancel(item.mID);
            // Cancelling the same id first removes the earlier notification in that category
            // before the new one is posted.
            notificationManager.notify(item.mID, mNotification);
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * Example: 06:58 gives 21,600,000 + 3,480,000 = 25,080,000. The largest value, 23:59, is
     * 86,340,000, which fits in an int.
     */
    private int toMillis(int h, int m)
    {
        return h * 60 * 60 * 1000 + m * 60 * 1000;
    }

    /**
     * Picks a random time of day between 01:01:00 and 06:59:59 and returns it as milliseconds
     * since midnight; handleResponse stores it as the next day's fetch threshold.
     */
    private int randomFetchDelay()
    {
        int h = 0, m = 0;

        try
        {
            // The parsed times fall on the epoch day in the default time zone; only the hour and
            // minute are read back from the random date.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            Date start = format.parse("01:01:00");
            Date end = format.parse("06:59:59");

            if (start.getTime() >= end.getTime())
                throw new Exception();

            long l = randomBetween(start.getTime(), end.getTime());
            Date date = new Date(l);

            h = date.getHours();
            m = date.getMinutes();
        }
        catch (Exception e)
        {
            LOG.e(e);
        }

        // The hour stays 0 only if parsing or picking threw, because the range starts at 01:01;
        // the fallback then picks hour 1 to 6 and minute 1 to 58.
        if (h == 0)
        {
            Random rnd = new Random();
            h = rnd.nextInt(6) + 1; // 1 ~ 6
            m = rnd.nextInt(58) + 1; // 1 ~ 58
        }

        return toMillis(h, m);
    }

    /**
     * Returns a value strictly between start and end, retrying recursively whenever the rounded
     * result lands on either endpoint.
     */
    private static long randomBetween(long start, long end)
    {
        long rnd = start + (long)(Math.random() * (end - start));
        if (rnd == start || rnd == end)
        {
            return randomBetween(start, end);
        }
        return rnd;
    }

    /**
     * Does one asynchronous GET of the notice URL; the listener hands the response body to
     * handleResponse, which fills the shared queues.
     */
    class NoticeFetchThread extends Thread
    {
        public void startFetch()
        {
            start();
        }

        public void run()
        {
            // The package name is appended as a query parameter; it is empty when there is no
            // context.
            String url = URL.URL_SERVICE_NOTICE;
            String packageName = "";
            if (context != null)
            {
                packageName = context.getPackageName();
            }

            if (packageName != null)
            {
                url = url + "&package=" + packageName;
            }
            else
            {
                url += "&package=";
            }

            HttpChannel ch = new HttpChannel();
            ch.setListener(new HttpChannelListener()
            {
                public void onHttpEvent(HttpRequestTask channel, int event, Object data)
                {
                    // Only event 5 is handled, and its data is cast to the response String; every
                    // other event is ignored.
                    switch (event)
                    {
                        case 0:
                            break;
                        case 5:
                            handleResponse((String)data);
                            break;
                    }
                }
            });
            ch.getAsync(URL.appendURLParam(url));
        }

        /**
         * Parses one server response into NotificationQueue and updates the stored fetch date and
         * threshold that shouldFetchNotice reads.
         */
        private void handleResponse(String response)
        {
            // Emptying the list lets scheduleFetch create a new thread on a later call.
            pendingThreads.clear();
            // An empty or null response returns before any stored state changes, so the queues and
            // the stored date stay as they were.
            if (response == null || response.equals(""))
            {
                return;
            }
            else
            {
                NotificationQueue.getInstance().clearAll();
            }

            String status;

            // The threshold and the date are stored before parsing, so a response that fails to
            // parse still counts as today's fetch.
            int delay = randomFetchDelay();
            
            SPHelperTemp.getInstance().setInt(REQ_DATE_RAND_KEY, delay);
            SPHelperTemp.getInstance().setInt(REQ_DATE_KEY, Util.getCurrDate());

            try
            {
                JSONObject jsonObj = new JSONObject(response);
                status = jsonObj.getString("status");

                if (status.equalsIgnoreCase("ok"))
                {
                    JSONObject jo = jsonObj.getJSONObject("data");

                    // Resetting to 0 first means a response without NextLoginTime lifts any
                    // earlier suppression in shouldFetchNotice.
                    NotificationQueue.getInstance().setSelectedId(0);

                    if (jo.has("NextLoginTime"))
                    {
                        int selectTime = jo.getInt("NextLoginTime");
                        NotificationQueue.getInstance().setSelectedId(selectTime);
                    }

                    if (jo.has("SysAdvice"))
                        parseSysAdvice(jo.getJSONArray("SysAdvice"));

                    if (jo.has("Person"))
                        parsePersonMessages(jo.getJSONArray("Person"));

                    if (jo.has("Operating"))
                        parseOperatingMessages(jo.getJSONArray("Operating"));

                    if (jo.has("AppDown"))
                        addAppItems(jo.optJSONArray("AppDown"), "AppDown");

                    if (jo.has("AppPage"))
                        addAppItems(jo.optJSONArray("AppPage"), "AppPage");
                }
                else
                {
                    // Overwrites the date stored above with 0, so today's date is no longer
                    // recorded for this failed request.
                    SPHelperTemp.getInstance().setInt(REQ_DATE_KEY, 0);
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Both types become system items in queue 1 and are enqueued one at a time, so a malformed
         * entry stops the loop but keeps the entries already added.
         */
        private void addAppItems(JSONArray u, String _type)
        {
            int msgCount = u == null ? 0 : u.length();

            try
            {
                if (_type.equalsIgnoreCase("AppDown"))
                {
                    for (int i = 0; i < msgCount; i++)
                    {
                        JSONObject jo1 = (JSONObject)u.get(i);

                        String msg = jo1.getString("msg");
                        String filename = jo1.getString("fileName");
                        String actionUrl = jo1.getString("actionUrl");
                        String packageName = jo1.getString("packageName");
                        String showName = jo1.optString("showName", "");
                        String id = jo1.optString("id", "");
                        String filesize = jo1.optString("apkSize", "");
                        String icon = jo1.optString("iconURL", "");
                        String title = jo1.has("title") ? jo1.getString("title") : "";

                        // These keys are the ones the action 7 branch of showNotification reads
                        // back from mOther.
                        JSONObject urlJo = new JSONObject();
                        urlJo.put("PackageName", packageName);
                        urlJo.put("FileName", filename);
                        urlJo.put("ShowName", showName);
                        urlJo.put("IconURL", icon);
                        urlJo.put("ApkSize", filesize);
                        urlJo.put("Url", actionUrl);// 下载路径
                        urlJo.put("AppId", id);

                        NotificationItem item = new NotificationItem(title, msg,
                                7, "local://SoftDown");

                        item.mOther = urlJo.toString();
                        NotificationQueue.getInstance().enqueue(1, item);
                    }
                }
                else if (_type.equalsIgnoreCase("AppPage"))
                {
                    for (int i = 0; i < msgCount; i++)
                    {
                        JSONObject jo1 = (JSONObject)u.get(i);

                        String msg = jo1.getString("msg");
                        String actionUrl = jo1.getString("actionUrl");
                        String title = jo1.has("title") ? jo1.getString("title") : "";

                        JSONObject urlJo = new JSONObject();
                        urlJo.put("Url", actionUrl);

                        NotificationItem item = new NotificationItem(title, msg,
                                6, "local://SoftPage");

                        item.mOther = urlJo.toString();
                        NotificationQueue.getInstance().enqueue(1, item);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Builds the whole list before putQueue, so one entry missing msg, action, actionUrl, id
         * or readFlg drops the entire array.
         */
        private void parseSysAdvice(JSONArray u)
        {
            try
            {
                int msgCount = u == null ? 0 : u.length();
                LinkedList<NotificationItem> items = new LinkedList<NotificationItem>();

                for (int i = 0; i < msgCount; i++)
                {
                    JSONObject jo1 = (JSONObject)u.get(i);

                    String msg = jo1.getString("msg");
                    String title = jo1.has("title") ? jo1.getString("title") : "";
                    int action = jo1.getInt("action");
                    String actionUrl = jo1.getString("actionUrl");
                    String id = jo1.getString("id");
                    String readFlg = jo1.getString("readFlg");

                    NotificationItem item;

                    // When there is no title, the message is used as the title and the body is
                    // left empty.
                    if (title == null || title.equals(""))
                        item = new NotificationItem(msg, "", action, actionUrl);
                    else
                        item = new NotificationItem(title, msg, action, actionUrl);

                    items.addLast(item);
                }

                if (items.size() > 0)
                {
                    NotificationQueue.getInstance().putQueue(1, items);
                }
            }
            catch (Exception e)
            {

            }
        }

        /**
         * Book messages use the book name as their title and go to queue 2, where
         * showBookUpdateNotice picks them up. A missing required key drops the whole array.
         */
        private void parsePersonMessages(JSONArray u)
        {
            try
            {
                LinkedList<NotificationItem> items = new LinkedList<NotificationItem>();
                int msgCount = u == null ? 0 : u.length();
                for (int i = 0; i < msgCount; i++)
                {
                    JSONObject jo1 = (JSONObject)u.get(i);

                    String msg = jo1.getString("msg");
                    int action = jo1.getInt("action");
                    String actionUrl = jo1.getString("actionUrl");
                    String id = jo1.getString("id");
                    String readFlg = jo1.getString("readFlg");
                    String bookId = jo1.getString("bookId");
                    String bookName = jo1.getString("bookName");

                    NotificationItem item = new NotificationItem(bookName, msg, action, actionUrl);
                    items.addLast(item);
                }

                if (items.size() > 0)
                {
                    NotificationQueue.getInstance().putQueue(2, items);
                }
            }
            catch (Exception e)
            {
            }

        }

        /**
         * Operating messages go to queue 3 under the same title rule as system advice, and one bad
         * entry drops the whole array.
         */
        private void parseOperatingMessages(JSONArray u)
        {
            try
            {
                LinkedList<NotificationItem> items = new LinkedList<NotificationItem>();
                int msgCount = u == null ? 0 : u.length();

                for (int i = 0; i < msgCount; i++)
                {
                    JSONObject jo1 = (JSONObject)u.get(i);

                    String msg = jo1.getString("msg");
                    int action = jo1.getInt("action");
                    String actionUrl = jo1.getString("actionUrl");
                    String id = jo1.getString("id");
                    String readFlg = jo1.getString("readFlg");
                    String title = jo1.has("title") ? jo1.getString("title") : "";

                    NotificationItem item;

                    if (title == null || title.equals(""))
                        item = new NotificationItem(msg, "", action, actionUrl);
                    else
                        item = new NotificationItem(title, msg, action, actionUrl);

                    items.addLast(item);
                }

                if (items.size() > 0)
                {
                    NotificationQueue.getInstance().putQueue(3, items);
                }
            }
            catch (Exception e)
            {

            }
        }
    }
    
    
    /**
     * The hour test accepts every value getHours returns, so only the 60-minute gap decides.
     * Example: a pass at 10:00 makes 10:59 fail and 11:00 pass.
     */
    private boolean canNotifyNow(){
        
        boolean canNotify = false;
        int hour = new Date().getHours();
        
        if(hour >= 0 && hour <=24){
            canNotify = true;
        }else{
            return false;
        }
        
        // 限制两次提示之间至少间隔60分钟
        if(System.currentTimeMillis() - lastCheckTime >= 60*60*1000){
            lastCheckTime = System.currentTimeMillis();
            canNotify = true;
        }else{
            canNotify = false;
        }
        
        return canNotify; 
    }
}
