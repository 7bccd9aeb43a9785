/*
 * Singleton that keeps the channel tabs shown to the user (my, more and activity lists) in memory
 * and reconciles three sources: the server reply, the row cached in UserChannelTable and a default
 * file in the app assets. fetchChannelData asks ChannelManager2 for server data; on success it
 * merges that with the local row, rebuilds finalData, writes the result to the database and may
 * push it back to the server. getFinalData and getNavList build finalData lazily from the
 * database, or from the asset default when the database has no row. changeChannelPosition edits
 * the shared lists in place and persists them through saveChannels. The flags mIsFirstFetchData
 * and mHasMergedData link these steps: they decide whether the preference key is overwritten and
 * whether data is uploaded.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.content.res.AssetManager;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentRecord;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import app.channel.ChannelManager2;
import app.channel.db.UserChannelTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {
    /**
     * Created eagerly when the class loads, so the constructor's free-mode check runs once, at
     * that point.
     */
    private static ChannelManager instance = new ChannelManager();
    public static final String KEY_CHANNEL_MY       = "channel_my";
    public static final String KEY_CHANNEL_MORE     = "channel_more";//更多频道key
    public static final String KEY_CHANNEL_ACTIVITY = "channel_activity";//活动频道key
    /**
     * Static, and reset on every fetch. While true, generateFinalData keeps the preference key it
     * was given and syncData does not upload. Any manual reorder clears it.
     */
    public static boolean mIsFirstFetchData = false;//是否第一次拉取数据
    /**
     * Channel id such as "ch_male". It chooses the default asset file and the channel whose index
     * is reported to the UI.
     */
    private String mPresenerceKey;
    /**
     * Row last read from UserChannelTable, or the asset default put here by getFinalData. It stays
     * valid until resetData clears isQueryDB.
     */
    private ChannelData dbData;
    /**
     * Channel ids mapped to true are removed from both the my and the more lists on every rebuild.
     * Ids that are missing, or mapped to false, are kept.
     */
    private ArrayMap<String, Boolean> mKeyMap = new ArrayMap<>();
    /**
     * ConcurrentHashMap keyed by the KEY_CHANNEL_* constants. Its lists are the live objects that
     * changeChannelPosition and saveChannels edit.
     */
    private Map<String, ArrayList<Channel>> finalData;
    /**
     * Last merged or loaded ChannelData, and the source of getNavList.
     */
    private ChannelData finalChannelJson;
    /**
     * Once this preference is true, insertCartoon is no longer run during rebuilds.
     */
    private static final String CARTOON_FIX_FLAG = "cartoon_fix_flag";
    /**
     * 数据合并过，修改同步数据标识
     */
    private boolean mHasMergedData;
    /**
     * 本地数据与服务器时间的误差，作为判断本地时间是否可用的依据
     */
    private static final long TIME_DELTA = 2 * 60 * 60;
    /**
     * Outside free mode, "ch_earclub" starts out hidden.
     */
    private ChannelManager() {
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            mKeyMap.put("ch_earclub", true);
        }
    }

    /**
     * true empties the hidden set; false resets it to hide only "ch_earclub". The change applies
     * only at the next generateFinalData.
     */
    public void resetKeyMap(boolean filterVip){
        if (filterVip){
            mKeyMap.clear();
        }else{
            mKeyMap.clear();
            mKeyMap.put("ch_earclub", true);
        }
    }

    public static ChannelManager getInstance() {
        return instance;
    }

    /**
     * 请求频道数据
     *
     * @param key 各频道偏好key
     */
    public void fetchChannelData(String key) {
        // A null key makes mIsFirstFetchData false, so only the server request runs, with no local
        // reset.
        fetchChannelData(key, null, null);
    }

    /**
     * 请求频道数据
     *
     * @param key             各频道偏好key
     * @param successRunnable 请求成功执行的方法
     * @param failRunnable    请求失败执行的方法
     */
    public void fetchChannelData(String key, final Runnable successRunnable, final Runnable failRunnable) {
        // A non-empty key marks a first fetch. For example "&categories=2" maps to "ch_female"; a
        // key that maps to "" skips the local rebuild below.
        mIsFirstFetchData = !TextUtils.isEmpty(key);//首次请求
        if (mIsFirstFetchData) {
            mPresenerceKey = getPreferenceKey(key);
            if (!TextUtils.isEmpty(mPresenerceKey)) {
                // Fragments are torn down and finalData is rebuilt from the database or asset
                // before the network reply arrives, so the index sent below refers to real data.
                resetData();
                getFinalData();
                if (Device.getNetType() != DeviceInfor.NET_UNKNOW) {
                    Message message = APP.getCurrHandler().obtainMessage();
                    message.what = 910041;
                    // getChannelIndex reads the finalData that getFinalData has just built;
                    // without that step it would return 0.
                    message.arg1 = getChannelIndex(mPresenerceKey);
                    message.arg2 = getTabIndex(mPresenerceKey);
                    APP.sendMessage(message);

                    // Today's day of month is stored only when a message was sent, that is, only
                    // when the network type is known.
                    SPHelper.getInstance().setInt("key_to_store_day_of_month", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                }
            }
        }
        // Event 0 runs the failure callback and event 5 carries the response string. Any other
        // event value is ignored.
        ChannelManager2.getInstance().fetchChannelNav(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
                if (event == 0) {
                    if (failRunnable != null) {
                        failRunnable.run();
                    }
                } else if (event == 5) {
                    // data may be null; mergeChannel then falls back to the asset default for the
                    // current preference key.
                    ChannelData data = ChannelManager2.getInstance().parseUserChannel((String) obj);
                    if (data != null) {
                        mPresenerceKey = data.preferenceKey;
                        // The server's preference key replaces the local one and is stored per
                        // user name, where getMainTabDefaultPosition reads it.
                        SPHelper.getInstance().setString("PresenerceKey_" + Account.getInstance().getUserName(), mPresenerceKey);
                    }
                    // This returns the cached row if the database was already queried since the
                    // last resetData; that row may be the asset default.
                    dbData = getDataFromDB();
                    // Order matters: merge first, then rebuild (which may write filtered lists
                    // back into tempData while mHasMergedData is set), then syncData persists that
                    // same object.
                    ChannelData tempData = mergeChannel(data, dbData);
                    finalChannelJson = tempData;
                    generateFinalData(tempData);
                    syncData(tempData);

                    if (successRunnable != null) {
                        successRunnable.run();
                    }
                }
            }
        }, key);
    }

    /**
     * Any key containing a comma maps to "ch_feature". Only the five exact category keys map to
     * other ids; everything else returns "".
     */
    private String getPreferenceKey(String key) {
        String presenerceKey = "";
        if (key.contains(",")) {
            presenerceKey = "ch_feature";
        } else {
            switch (key) {
                case "&categories=1":
                    presenerceKey = "ch_male";
                    break;
                case "&categories=2":
                    presenerceKey = "ch_female";
                    break;
                case "&categories=3":
                    presenerceKey = "ch_publish";
                    break;
                case "&categories=4":
                    presenerceKey = "ch_cartoon";
                    break;
                case "&categories=5":
                    presenerceKey = "ch_earclub";
                    break;
            }
        }
        return presenerceKey;
    }

    /**
     * 解绑fragment里面的listener监听
     */
    public synchronized void resetData() {
        // Clearing this flag makes the next getDataFromDB query the table again, instead of
        // returning the stale dbData.
        isQueryDB = false;
        dbData = null;
        // Fragments attached to every channel are torn down before the lists are dropped, so no
        // fragment outlives its channel.
        if (finalData != null) {
            ArrayList<Channel> channels = finalData.get(KEY_CHANNEL_MY);
            clearChannelData(channels);
            channels = finalData.get(KEY_CHANNEL_MORE);
            clearChannelData(channels);
            channels = finalData.get(KEY_CHANNEL_ACTIVITY);
            clearChannelData(channels);
        }
        finalData = null;
    }

    private void clearChannelData(ArrayList<Channel> channels) {
        // A null list gives zero iterations.
        int fragSize = channels == null ? 0 : channels.size();
        Channel channel;
        for (int i = 0; i < fragSize; i++) {
            channel = channels.get(i);
            FragmentRecord fragmentRecord = channel.mFragmentClient;
            if (fragmentRecord != null) {
                // The WebView's scroll-container listener is cleared before the fragment lifecycle
                // is run down.
                if (fragmentRecord.getFragment() != null && fragmentRecord.getFragment() instanceof WebFragment) {
                    if (((WebFragment) fragmentRecord.getFragment()).getWebView() != null) {
                        ((WebFragment) fragmentRecord.getFragment()).getWebView().clearScrollContainersListener();
                    }
                }
                if (fragmentRecord.getFragment() != null) {
                    // The lifecycle callbacks are called by hand, from detach through destroy.
                    // mFragmentClient is cleared only when a fragment was present.
                    fragmentRecord.getFragment().onDetach();
                    fragmentRecord.getFragment().onPause();
                    fragmentRecord.getFragment().onStop();
                    fragmentRecord.getFragment().onDestroyView();
                    fragmentRecord.getFragment().onDestroy();

                    channel.mFragmentClient = null;
                }
            }
        }
    }

    /**
     * Once true, a null query result is cached as well, so an empty table is not queried again
     * until resetData.
     */
    private boolean isQueryDB = false;
    /**
     * 优先取内存缓存的数据库数据，其次再查数据库数据
     *
     * @return channelData
     */
    private ChannelData getDataFromDB() {
        if (!isQueryDB) {
            isQueryDB = true;
            dbData = UserChannelTable.getInstance().queryChannel();
        }
        return dbData;
    }

    /**
     * 获取数据
     *
     * @return ArrayList
     */
    public synchronized Map<String, ArrayList<Channel>> getFinalData() {
        // Built lazily. If the table has no row, dbData is set to the asset default, so later ext1
        // lookups and syncData comparisons use that default.
        if (finalData == null) {
            dbData = getDataFromDB();
            if (dbData == null) {
                dbData = getDefaultChannel(mPresenerceKey);
            }
            generateFinalData(dbData);
        }
        return finalData;
    }

    public synchronized String getNavList() {
        // Same fallback chain as getFinalData, but the result is kept in finalChannelJson, and
        // finalData is rebuilt from it as well.
        if (finalChannelJson == null) {
            finalChannelJson = getDataFromDB();
            if (finalChannelJson == null) {
                finalChannelJson = getDefaultChannel(mPresenerceKey);
            }
            generateFinalData(finalChannelJson);
        }
        return finalChannelJson.navList;
    }

    /**
     * 重新解析合成各个Tab数据集合
     *
     * @param json 频道数据，为null时清空已有数据
     */
    private synchronized void generateFinalData(ChannelData json) {
        // Null input empties the existing map but keeps the map object, so callers holding it see
        // empty contents.
        if (json == null) {
            if (finalData != null) {
                finalData.clear();
            }
            return;
        }
        // The my, more and activity lists come from json, but ext1 always comes from dbData. ext1
        // holds activity channels the user moved to more.
        ArrayList<Channel> myChannels = ChannelManager2.parseChannelList(json.myChannels, ChannelData.TYPE_MY_CHANNEL);
        ArrayList<Channel> moreChannels = ChannelManager2.parseChannelList(json.moreChannels, ChannelData.TYPE_MORE_CHANNEL);
        ArrayList<Channel> activities = ChannelManager2.parseChannelList(json.activityChannels, ChannelData.TYPE_ACTIVITY);
        ArrayList<Channel> ext1List = new ArrayList<>();
        if (dbData != null){
            ext1List = ChannelManager2.parseChannelList(dbData.ext1Channels ,ChannelData.TYPE_ACTIVITY);
        }

        ArrayList<String> navList = ChannelManager2.parseIdList(json.navList);
        Channel channel;
        //如果我的频道为空，从更多频道中取第一个
        if (myChannels.size() == 0 && moreChannels.size() > 0 && moreChannels.get(0) != null) {
            //手动添加推荐频道
            myChannels.add(0, moreChannels.get(0));
            // With my empty and more [a,b], the result is my [a] and more [b].
            moreChannels.remove(0);
        }

        //处理活动频道
        for (int i = 0; i < activities.size(); i++) {
            // An activity channel already in my, or parked in ext1, is skipped. The others get
            // their position in navList as sortIndex.
            channel = activities.get(i);
            if (!ext1List.contains(channel) && !myChannels.contains(channel)){
                if (navList.contains(channel.id)) {
                    int index = navList.indexOf(channel.id);
                    channel.sortIndex = index;
                }
                // Only 0..size is a valid insert index. For example navList [x,y,act] with a my
                // list of size 2 inserts act at 2; sortIndex 5 appends it instead.
                if (myChannels.size() >= channel.sortIndex && channel.sortIndex >= 0) {
                    myChannels.add(channel.sortIndex, channel);
                } else {
                    myChannels.add(channel);
                }
            }
        }
        if (ext1List != null){
            for (int i = 0; i < ext1List.size(); i++){
                channel = ext1List.get(i);
                // ext1 channels are appended to more unless already present. contains relies on
                // Channel.equals.
                if (!moreChannels.contains(channel)){
                    moreChannels.add(channel);
                }
            }
        }


        //过滤掉需要隐藏的频道
        for (int i = myChannels.size() - 1; i >= 0; i--) {

            // Iterating backwards means each removal leaves the not-yet-visited indices unchanged,
            // so no entry is skipped.
            channel = myChannels.get(i);
            if (mKeyMap.get(channel.id) != null && mKeyMap.get(channel.id)) {
                myChannels.remove(i);
            }

        }
        //如果漫画频道标记为false，修改标记为true，将漫画频道插入到我的频道中
        if (!SPHelper.getInstance().getBoolean(CARTOON_FIX_FLAG, false)) {
            // The flag is set only when json is a different object from dbData, for example a
            // server copy returned without merging. A merged result is the dbData object itself,
            // so it leaves the flag unset.
            insertCartoon(myChannels, moreChannels);
            if (json != dbData){
                SPHelper.getInstance().setBoolean(CARTOON_FIX_FLAG, true);
            }
        }
        // Hidden ids are filtered from more after insertCartoon, so a hidden channel is not left
        // there.
        for (int i = moreChannels.size() - 1; i >= 0; i--) {

            channel = moreChannels.get(i);
            if (mKeyMap.get(channel.id) != null && mKeyMap.get(channel.id)) {
                moreChannels.remove(i);
            }
        }
        if (mHasMergedData){
            // After a merge or a cartoon move, the filtered lists are written back into json, so
            // syncData stores what is actually shown.
            json.myChannels = ChannelManager2.toJsonString(myChannels,ChannelData.TYPE_MY_CHANNEL);
            json.moreChannels = ChannelManager2.toJsonString(moreChannels,ChannelData.TYPE_MORE_CHANNEL);
        }
        // The map is created once and its three entries are replaced on every rebuild.
        if (finalData == null) {
            finalData = new ConcurrentHashMap<>();
        }
        finalData.put(KEY_CHANNEL_MY, myChannels);
        finalData.put(KEY_CHANNEL_MORE, moreChannels);
        finalData.put(KEY_CHANNEL_ACTIVITY, activities);
        if (!mIsFirstFetchData) {
            // On a first fetch with an explicit key, the key derived from that request is kept
            // rather than the stored one.
            mPresenerceKey = json.preferenceKey;
        }
    }

    /**
     * 两份json数据合并
     *
     * @param json 服务器最新json
     * @param data 本地json
     * @return 合并后的json
     */
    private ChannelData mergeChannel(ChannelData json, ChannelData data) {
        if (json == null) {
            // With no server data the local row is ignored and the asset default is used.
            return getDefaultChannel(mPresenerceKey);
        }
        if (data != null) {
            // ext1 is copied onto the server copy before any early return, so locally parked
            // activity channels survive even when the server copy wins.
            json.ext1Channels = data.ext1Channels;
            // time is in seconds. A local clock that differs from the server time by 7200 seconds
            // or more makes the server copy win, e.g. server 1000000 against local 1007300.
            if (!isLocalTimeReal(json.time)) {//本地时间不可用，直接用服务器的
                return json;
            }
            //本地无数据，或服务器数据不比本地旧且本地无扩展频道时，直接用服务器的
            if (json.timestamp == json.time && dbData == null || dbData == null
                    || json.timestamp >= data.timestamp && (TextUtils.isEmpty(dbData.ext1Channels) || dbData.ext1Channels.equals("[]"))) {
                // The server copy is used as is when there is no local row, or when it is no older
                // than the local copy and the local ext1 list is empty or "[]". Otherwise the
                // lists are merged below.
                return json;
            }
            ArrayList<Channel> ext1List = ChannelManager2.parseChannelList(data.ext1Channels, ChannelData.TYPE_ACTIVITY);
            ArrayList<Channel> activitys = ChannelManager2.parseChannelList(json.activityChannels, ChannelData.TYPE_ACTIVITY);
            // Only parked channels that the server still lists as activities are kept, and the
            // server's activity list replaces the local one.
            ext1List.retainAll(activitys);
            data.activityChannels = ChannelManager2.toJsonString(activitys, ChannelData.TYPE_ACTIVITY);
            data.ext1Channels = ChannelManager2.toJsonString(ext1List, ChannelData.TYPE_ACTIVITY);
            //本地数据库中的全部频道
            ArrayList<Channel> finalMyList = new ArrayList<>();
            //最终在更多频道展示的member
            ArrayList<Channel> finalMoreList = new ArrayList<>();
            //本地数据库表中的我的频道数据
            ArrayList<Channel> localDBMyList = ChannelManager2.parseChannelList(data.myChannels, ChannelData.TYPE_MY_CHANNEL);
            //本地数据库中的更多频道数据
            ArrayList<Channel> localDBMoreList = ChannelManager2.parseChannelList(data.moreChannels, ChannelData.TYPE_MORE_CHANNEL);
            //服务器端我的频道数据
            ArrayList<Channel> jsonMyList = ChannelManager2.parseChannelList(json.myChannels, ChannelData.TYPE_MY_CHANNEL);
            //服务端更多频道数据
            ArrayList<Channel> jsonMoreList = ChannelManager2.parseChannelList(json.moreChannels, ChannelData.TYPE_MORE_CHANNEL);

            //DB中最终展示频道
            finalMyList.addAll(localDBMyList);
            // finalMyList becomes every channel the local copy knows, whether in my or in more.
            finalMyList.addAll(localDBMoreList);
            //服务端最终展示频道
            finalMoreList.addAll(jsonMyList);
            // finalMoreList starts as every channel the server offers.
            finalMoreList.addAll(jsonMoreList);

            //DB中取交集，删除线上不存在的
            localDBMyList.retainAll(finalMoreList);
            // Local lists drop channels the server no longer offers.
            localDBMoreList.retainAll(finalMoreList);
            //线上最终展示
            finalMoreList.removeAll(finalMyList);
            // Example: local my [a,b], more [c]; server my [a], more [c,d]. Local my becomes [a]
            // and local more [c]; finalMoreList [a,c,d] minus [a,b,c] gives [d], and adding [c]
            // gives [d,c].
            finalMoreList.addAll(localDBMoreList);
            ext1List.removeAll(finalMoreList);
            // Parked channels not already in finalMoreList are appended, so they stay in more.
            finalMoreList.addAll(ext1List);

            ArrayList<String> navList = ChannelManager2.parseIdList(json.navList);
            //把导航列表中存在、且未移到更多频道的活动频道插入我的频道
            for (int i = 0; i < activitys.size(); i++) {
                Channel act = activitys.get(i);
                // Activities in the nav list, and not in ext1List as reduced above, are placed
                // into the local my list at their nav index, within the 0..size bound.
                if (navList.contains(act.id)) {
                    if (!ext1List.contains(act)) {
                        act.sortIndex = navList.indexOf(act.id);
                        if (localDBMyList.size() >= act.sortIndex && act.sortIndex >= 0) {
                            localDBMyList.add(act.sortIndex, act);
                        } else {
                            localDBMyList.add(act);
                        }
                    }
                }
            }
            //检查提交回的数据是否存在更新，进行替换
            for (int i = 0; i < localDBMyList.size(); i++) {
                // Null entries are skipped; for the others, isNative and url from the server copy
                // override local values with the same id, while local order and membership stay.
                Channel element = localDBMyList.get(i);
                if (element == null){
                    continue;
                }
                for (int index = 0; index < jsonMyList.size(); index++) {
                    if (!TextUtils.isEmpty(jsonMyList.get(index).id) && jsonMyList.get(index).id.equals(element.id)) {
                        element.isNative = jsonMyList.get(index).isNative;
                        element.url = jsonMyList.get(index).url;
                    }
                }
            }

            // The merged result is written into the local object and returned. mHasMergedData
            // makes generateFinalData write back and syncData upload.
            data.myChannels = ChannelManager2.toJsonString(localDBMyList, ChannelData.TYPE_MY_CHANNEL);
            data.moreChannels = ChannelManager2.toJsonString(finalMoreList, ChannelData.TYPE_MORE_CHANNEL);
            data.navList = json.navList;
            data.preferenceKey = json.preferenceKey;
            mHasMergedData = true;
            return data;
        }
        return json;
    }

    /**
     * 判断本地时间是否可用
     */
    private boolean isLocalTimeReal(long serverTime) {
        // Both values are epoch seconds, compared against TIME_DELTA, which is 7200 seconds.
        return Math.abs(serverTime - System.currentTimeMillis() / 1000) < TIME_DELTA;
    }

    /**
     * json数据写入数据库
     *
     * @param json 本地json
     */
    public void syncData(ChannelData json) {
        if (json == null) {
            UserChannelTable.getInstance().deleteChannel(json);
        } else {
            //数据库中的数据与本地不同步，同步数据到服务器，首次请求数据不同步
            if (dbData == null
                    || !json.myChannels.equals(dbData.myChannels)
                    || mHasMergedData) {
                // Upload happens only when the data differs from dbData or was merged, this is not
                // a first fetch, and timestamp differs from time. mHasMergedData is cleared before
                // the upload.
                if (!mIsFirstFetchData) {
                    if (json.timestamp != json.time) {
                        mHasMergedData = false;
                        doSyncData(json);
                    }
                }
            }
            //写入数据库
            UserChannelTable.getInstance().insert2(json);
        }
    }

    /**
     * 同步本地数据到服务器
     */
    private void doSyncData(ChannelData json) {
        // timestamp is set on the passed object itself, so the database insert in syncData, which
        // runs after this, stores the new value. The upload's result is ignored.
        json.timestamp = System.currentTimeMillis() / 1000;
        ChannelManager2.getInstance().saveUserChannels(json, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
                //同步保存数据无需要做任何操作
            }
        });
    }

    private ChannelData getDefaultChannel(String key) {
        String fileName = "channel.txt";
        // An empty, null or unknown key reads "channel.txt".
        switch (TextUtils.isEmpty(key) ? "" : key) {
            case "ch_male":
                fileName = "channel_male.txt";
                break;
            case "ch_female":
                fileName = "channel_female.txt";
                break;
            case "ch_publish":
                fileName = "channel_publish.txt";
                break;
            case "ch_cartoon":
                fileName = "channel_cartoon.txt";
                break;
            case "ch_earclub":
                fileName = "channel_voice.txt";
                break;
            default:
                fileName = "channel.txt";
                break;
        }
        StringBuilder echo = new StringBuilder();
        AssetManager am = APP.getAppContext().getAssets();

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(am.open(fileName)));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators before parsing.
                echo.append(line);
            }
        } catch (IOException e) {
            LOG.e(e);
            // Anything read before the IOException is discarded, so only an empty string is
            // parsed.
            echo.delete(0, echo.length());
        }
        return ChannelManager2.getInstance().parseUserChannel(echo.toString().trim());
    }

    public int getPreferenceIndex() {
        return getChannelIndex(mPresenerceKey);
    }

    /**
     * 获取频道在我的频道中的位置
     *
     * @param key 各频道key:ch_male/ch_female/ch_cartoon/ch_earclub
     * @return int
     */
    public synchronized int getChannelIndex(String key) {
        modifyOldKey(key);
        // 0 is returned for an empty key, for missing data and for an id that is not found, as
        // well as for the first position.
        if (TextUtils.isEmpty(key) || finalData == null) {
            return 0;
        }
        ArrayList<Channel> channels = finalData.get(KEY_CHANNEL_MY);
        if (channels == null) {
            return 0;
        }
        int count = channels.size();
        for (int i = 0; i < count; i++) {
            if (key.equals(channels.get(i).id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 旧key兼容处理，目前不做转换
     */
    private void modifyOldKey(String key) {
        "ch_readClub".equals(key);
    }

    /**
     * 修改频道位置,可以达到拖动的效果
     */
    public synchronized boolean changeChannelPosition(String id, int index) {
        // getFinalData builds the map lazily. An empty id returns false with nothing saved.
        if (getFinalData() == null || TextUtils.isEmpty(id)) {
            return false;
        }
        ArrayList<Channel> channels = getFinalData().get(KEY_CHANNEL_MY);
        int count = channels.size();
        for (int i = 0; i < count; i++) {
            Channel channel = channels.get(i);
            if (id.equals(channel.id)) {
                // Moving a channel to its current index returns false and nothing is saved.
                if (i == index) {
                    return false;
                }
                channels.remove(channel);
                // index refers to the list after removal: [a,b,c] with a moved to 2 gives [b,c,a].
                channels.add(index, channel);
                if (mIsFirstFetchData) {//手动调过频道后，重置首次请求
                    mIsFirstFetchData = false;
                }
                saveChannels();
                return true;
            }
        }

        ArrayList<Channel> channels_more = getFinalData().get(KEY_CHANNEL_MORE);
        for (int i = 0; i < channels_more.size(); i++) {
            Channel channel = channels_more.get(i);
            if (id.equals(channel.id)) {
                // A channel found only in more is moved into my at index. index must lie within
                // 0..size of the my list.
                channels.add(index, channel);
                channels_more.remove(channel);
                if (mIsFirstFetchData) {//手动调过频道后，重置首次请求
                    mIsFirstFetchData = false;
                }

                saveChannels();
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a ChannelData from the live lists, stamps time with the current seconds, uploads it
     * and then stores it in the database.
     */
    private synchronized void saveChannels(){
        ArrayList<Channel> channels = ChannelManager.getInstance().getFinalData().get(ChannelManager.KEY_CHANNEL_MY);
        //去掉活动频道的更多频道
        ArrayList<Channel> activity = ChannelManager.getInstance().getFinalData().get(ChannelManager.KEY_CHANNEL_ACTIVITY);
        ArrayList<Channel> moreChannel = ChannelManager.getInstance().getFinalData().get(ChannelManager.KEY_CHANNEL_MORE);
        ChannelData data = new ChannelData();
        ArrayList<Channel> tempChannels = new ArrayList<>(channels);
        data.myChannels = ChannelManager2.toJsonString(tempChannels, ChannelData.TYPE_MY_CHANNEL);

        ArrayList<String> idList = new ArrayList<>();
        for (int i = 0; i < tempChannels.size(); i++) {
            idList.add(tempChannels.get(i).id);
        }
        // The nav list is rebuilt from the ids of my in their current order, so a reorder changes
        // the activity positions used on the next rebuild.
        data.navList = ChannelManager2.describeNavList(idList);

        ArrayList<Channel> temp = new ArrayList<>(activity);
        // Activity channels that are currently in more become ext1. That keeps them out of my in
        // later rebuilds and merges.
        temp.retainAll(moreChannel);

        data.activityChannels = ChannelManager2.toJsonString(activity, ChannelData.TYPE_ACTIVITY);
        data.ext1Channels = ChannelManager2.toJsonString(temp, ChannelData.TYPE_ACTIVITY);

        data.moreChannels = ChannelManager2.toJsonString(moreChannel, ChannelData.TYPE_MORE_CHANNEL);
        data.time = System.currentTimeMillis() / 1000;
        //同步到服务器
        doSyncData(data);
        //保存到数据库
        UserChannelTable.getInstance().insert2(data);

    }

    public synchronized int getTabIndex(String key) {
        int index = 0;
        modifyOldKey(key);
        // "ch_vip" gives 2, "ch_earclub" gives 4, and any other key gives 0.
        if ("ch_vip".equals(key)) {
            index = 2;
        } else if ("ch_earclub".equals(key)) {
            index = 4;
        }

        return index;
    }

    public synchronized int getMainTabDefaultPosition() {
        if (TextUtils.isEmpty(mPresenerceKey)) {
            // Falls back to the key stored for the current user name by the last successful fetch.
            mPresenerceKey = SPHelper.getInstance().getString("PresenerceKey_" + Account.getInstance().getUserName(), "");
        }
        int tabIndex = getTabIndex(mPresenerceKey);
        if (tabIndex == 0) {
            // Tab 0 is never returned as the default; for example "ch_male" gives 0, which becomes
            // 1.
            return 1;
        }
        return tabIndex;
    }

    private void insertCartoon(ArrayList<Channel> favorites, ArrayList<Channel> moreChannels) {
        // The template is matched through Channel.equals against both lists.
        Channel temp = new Channel();
        temp.isNative = true;
        temp.isEditable = true;
        temp.id = "ch_cartoon";
        temp.name = "漫画";
        temp.url = URL.URL_CHANNEL_CARTOON;
        if (favorites == null) {
            return;
        }
        if (favorites.contains(temp)) {
            return;
        }
        // The cartoon channel moves only if it is in more and not in my. It goes to index 3 when
        // my has more than 4 entries, otherwise to the end; e.g. size 3 gives 3 and size 6 gives
        // 3. mHasMergedData then makes the rebuild write the lists back.
        if (moreChannels.contains(temp)){
            favorites.add(favorites.size() > 4 ? 3 : favorites.size(), temp);
            moreChannels.remove(temp);
            mHasMergedData = true;
        }
    }
}
