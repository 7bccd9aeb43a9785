/*
 * Keeps a local catalogue of sticker packs in step with the server. refreshPacks rebuilds packList
 * from the two DAOs if it is null, asks the server for packs changed since the newest local
 * updated_time, and then checks ownership of paid packs. Server results are saved to the database,
 * and packList is rebuilt from what was stored. Each pack zip that qualifies is downloaded and
 * unpacked into the emoticon directory, and pendingDownloads counts the unfinished ones. fetching
 * and packsRequested stop overlapping requests and are cleared only in notifyLoadFinished and
 * notifyPacksReady. ready becomes true once ownership is settled, and results reach the single
 * softly-held PackListener.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import emoticon.EmotInfoDao;
import emoticon.EmotPackInfoDao;

public class EmotPackManager {

    //主题包列表
    public static volatile List<EmotPackInfo> packList;
    //是否正在获取主题包
    public static boolean fetching;
    //表示主题包是否可以使用
    public static volatile boolean ready;
    /**
     * A soft reference, so the manager does not keep the listener alive. Every notification checks
     * get() for null and silently skips a cleared listener.
     */
    public static SoftReference<PackListener> listenerRef;
    //下载文件后缀
    private static final String TMP_SUFFIX = ".tmp";

    /**
     * Counts downloads started by downloadPackZip and not yet finished. It is reset to 0 before
     * each batch, and each failure or success decrements it. When it drops below 1,
     * notifyLoadFinished is called.
     */
    private static int pendingDownloads;
    /**
     * Set while an ownership request is in flight, so fetchPackOwnership ignores repeat calls. It
     * is cleared in notifyPacksReady on both success and failure.
     */
    private static boolean packsRequested;

    /**
     * 更新主题包信息逻辑
     */
    public static void refreshPacks() {
        // All the work runs as one posted runnable, so packList is read and rebuilt from the same
        // thread that the later save and notify runnables use.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //如果没有获取到主题要尝试重新获取
                if (packList == null) {
                    packList = buildPackList();
                }

                // The newest updated_time among cached packs is sent as ts, or 0 when nothing is
                // cached. For example, packs stamped 100 and 250 send ts=250.
                long latestUpdate = 0;
                if (packList != null && packList.size() > 0) {
                    //获取更新时间
                    for (EmotPackInfo pack : packList) {
                        if (pack.updated_time > latestUpdate) {
                            latestUpdate = pack.updated_time;
                        }
                    }
                }
                //通知服务器重新拉主题包数据
                requestPackList(latestUpdate);

                //检查主题包缺失的数据是否从服务走下载
                checkPackAssets();
            }
        });
    }

    /**
     * 检查主题包缺失的数据是否从服务走下载
     */
    protected static void checkPackAssets() {
        // ready is cleared first and set again only once every paid pack's ownership is known.
        // With no paid packs this happens at once; otherwise it happens after the server answers
        // in fetchPackOwnership.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //重置状态
                ready = false;

                List<EmotPackInfo> payPacks = null;
                if (packList != null && packList.size() > 0) {
                    for (EmotPackInfo pack : packList) {
                        // Packs with is_free of 0 are collected, because only these need an
                        // ownership lookup from the server.
                        if (pack.is_free == 0) {
                            if (payPacks == null) {
                                payPacks = new ArrayList<>();
                            }
                            payPacks.add(pack);
                        }
                    }
                }

                if (payPacks == null) {
                    ZyEditorHelper.updateAssetFinish();
                    ready = true;
                } else {
                    fetchPackOwnership(payPacks);
                }
            }
        });
    }

    /**
     * 标记主题包为已购买
     *
     * @param packid 主题包id
     */
    public static void markPackOwned(int packid) {
        // Negative ids and a null cache are ignored. A matching pack gets own set to 1 and is
        // written to the database. The cache is then rebuilt from the database, so the change
        // survives the rebuild, and the listener is told which id was bought.
        if (packid > -1) {
            if (packList == null) {
                return;
            }
            //找到相对应的主题包
            for (EmotPackInfo pack : packList) {
                if (packid == pack.id) {
                    //标记为已购买
                    pack.own = 1;
                    EmotPackInfoDao.getInstance().update2(pack);
                    //重新刷数据
                    packList = buildPackList();
                    if (listenerRef != null && listenerRef.get() != null) {
                        //通知监听者购买好了
                        listenerRef.get().onPackPurchased(packid);
                    }
                }
            }
        }
    }

    /**
     * 建立主题包List
     */
    private static ArrayList<EmotPackInfo> buildPackList() {
        // Returns null when the pack table is empty. Otherwise stickers are attached to packs by
        // pack_id, which saveStickers stamps when saving.
        ArrayList<EmotPackInfo> list = EmotPackInfoDao.getInstance().getAll();
        if (list != null && list.size() > 0) {
            ArrayList<EmotInfo> stickers = EmotInfoDao.getInstance().getAll();
            if (stickers != null && stickers.size() > 0) {
                // This is a nested scan of stickers times packs. A sticker whose pack_id matches
                // no pack is simply dropped.
                for (EmotInfo s : stickers) {
                    for (EmotPackInfo pack : list) {
                        //关联一下
                        if (s.pack_id == pack.id) {
                            if (pack.sticker_info == null) {

                                pack.sticker_info = new ArrayList<>();
                            }
                            pack.sticker_info.add(s);
                        }
                    }
                }
            }
            // The loop walks backwards so that remove(i) never shifts an index still to be
            // visited. Packs with no stickers are removed, so the result can be an empty list
            // rather than null.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).sticker_info == null) {
                    list.remove(i);
                } else if (list.get(i).sticker_info.size() == 0) {
                    list.remove(i);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * @param updateTime 本地主题包最近的更新时间
     */
    private static void requestPackList(long updateTime) {
        // A refresh while a fetch is pending is dropped. fetching stays set until
        // notifyLoadFinished runs, after the request fails or its downloads finish.
        if (fetching) {

            return;
        }
        //是否从服务上拉主题数据
        fetching = true;
        // updateTime is passed as ts so the server can limit the reply to packs changed after it.
        String url = URL.URL_EDITOR_EMOT + "&ts=" + updateTime;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask httpTask, int event, Object data) {

                switch (event) {
                    case 0:
                        //请求失败
                        notifyLoadFinished(false);
                        break;
                    case 5:
                        //请求成功
                        try {
                            String json = JsonUtil.decode((String) data);
                            JSONObject jo = new JSONObject(json);
                            // The body is decoded with JsonUtil, and its "list" array is mapped
                            // onto EmotPackInfo by field name. Any failure here, including a
                            // missing list, lands in the catch and reports false.
                            final List<EmotPackInfo> packs = JSON.parseArray(jo.optJSONArray("list").toString(), EmotPackInfo.class);
                            // This must run before the save rebuilds packList, because it compares
                            // the new packs against the old cache to find changed icon and sticker
                            // URLs.
                            deleteStaleFiles(packs);
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // If saving throws, the downloads are still started.
                                    try {
                                        //保存主题数据到数据库
                                        savePackList((ArrayList<EmotPackInfo>) packs);
                                    } catch (Exception e) {
                                    }
                                    //初始化正在下载的主题文件数量
                                    pendingDownloads = 0;
                                    //下载主题包文件
                                    downloadPackZips(packs);
                                    //如果没有正在下载的主题，表示在下载完成
                                    if (pendingDownloads <= 0) {
                                        // Reached when no download was started, for example when
                                        // every pack lacks a pack_url. The result is then true
                                        // only if the server sent at least one pack.
                                        notifyLoadFinished(packs != null && packs.size() > 0);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            notifyLoadFinished(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // The request URL passes through URL.appendURLParam before it is sent.
        channel.get2(URL.appendURLParam(url));
    }

    //主题购买情况数据的请求
    private static void fetchPackOwnership(final List<EmotPackInfo> packs) {
        // An empty list returns early, which also keeps the later substring call from seeing an
        // empty string.
        if (packs == null || packs.size() == 0)
            return;
        if (packsRequested) {
            return;
        }
        packsRequested = true;
        StringBuilder sb = new StringBuilder();
        for (EmotPackInfo pack : packs) {
            sb.append(pack.id);
            sb.append(",");
        }
        String ids = sb.toString();
        // The trailing comma is removed. For example, ids 3 and 8 build "3,8," and send "3,8".
        String supportEntrance = ids.substring(0, ids.length() - 1);
        String url = URL.URL_EDITOR_EMOT_ASSET + supportEntrance;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask httpTask, int event, Object data) {

                switch (event) {
                    case 0:
                        //请求失败
                        notifyPacksReady(null);
                        break;
                    case 5:
                        //请求成功
                        try {
                            String json = JsonUtil.decode((String) data);
                            final JSONObject root = new JSONObject(json);
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    for (EmotPackInfo pack : packs) {
                                        // The response is a JSON object keyed by pack id as a
                                        // string. Packs without an entry keep their current own
                                        // value and are not written back.
                                        JSONObject jo = root.optJSONObject(String.valueOf(pack.id));
                                        if (jo != null) {
                                            pack.own = jo.optInt("own");
                                            //更新主题信息到数据库
                                            EmotPackInfoDao.getInstance().update2(pack);
                                        }
                                    }
                                    //修改主题状态为可用
                                    ZyEditorHelper.updateAssetFinish();
                                    //重新载入主题
                                    packList = buildPackList();
                                    // Listeners receive the same pack objects that were updated.
                                    // packList holds new copies rebuilt from the database.
                                    notifyPacksReady(packs);
                                }
                            });
                        } catch (Exception e) {
                            notifyPacksReady(null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        channel.get2(URL.appendURLParam(url));
    }

    /**
     * 删除没用的文件
     *
     * @param newPacks 服务端返回的主题包
     */
    private static void deleteStaleFiles(List<EmotPackInfo> newPacks) {
        // Nothing is deleted when the server sent no packs or when there is no old cache to
        // compare against.
        if (newPacks == null || newPacks.size() <= 0) {
            return;
        }
        if (packList == null || packList.size() <= 0) {
            return;
        }
        List<EmotPackInfo> oldPacks = packList;
        for (EmotPackInfo np : newPacks) {
            for (EmotPackInfo op : oldPacks) {
                if (op.id == np.id) {
                    //删除过期的主题图标
                    if (!op.icon.equals(np.icon)) {
                        String icon = ZyEditorHelper.getPackIconPath(op.id);
                        FILE.deleteFileSafe(icon);
                    }
                    if (np.sticker_info == null || np.sticker_info.size() <= 0) {
                        continue;
                    }
                    if (op.sticker_info == null || op.sticker_info.size() <= 0) {
                        continue;
                    }
                    for (EmotInfo ns : np.sticker_info) {
                        for (EmotInfo os : op.sticker_info) {
                            // A sticker's image file is deleted only when a sticker with the same
                            // id now has a different sticker_url.
                            if (ns.id == os.id && !os.sticker_url.equals(ns.sticker_url)) {
                                String path = ZyEditorHelper.getEmotIconPath(os.id);
                                FILE.deleteFileSafe(path);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 下载主题包数据
     *
     * @param newPacks 服务端返回的主题包
     */
    private static void downloadPackZips(List<EmotPackInfo> newPacks) {
        if (newPacks == null || newPacks.size() <= 0) {
            return;
        }

        for (EmotPackInfo pack : newPacks) {
            //下载主题包文件
            downloadPackZip(pack);
        }
    }

    /**
     * 下载主题文件
     *
     * @param pack 要下载的主题包
     */
    private static void downloadPackZip(final EmotPackInfo pack) {
        //没有下载地址或本地已有的主题包不下载
        if (pack == null || StringUtil.isEmpty(pack.pack_url)) {
            return;
        }
        if (packList != null && packList.contains(pack)) {

            return;
        }
        //本地增加下载中的数目
        pendingDownloads++;
        HttpChannel channel = new HttpChannel();
        // The download goes to a ".tmp" path and is renamed only after it succeeds, so a partial
        // file never sits at the zip path.
        final String tmpPath = ZyEditorHelper.getPackIconZipPath(pack.id) + TMP_SUFFIX;
        channel.setListener(new HttpChannelListener() {

            @Override
            public void onHttpEvent(HttpRequestTask httpTask, int event,
                                    Object data) {

                switch (event) {
                    case 0:
                        //下载失败
                        pendingDownloads--;
                        // The notify condition is checked only after the decrement, so the load is
                        // reported once the last outstanding download ends. The flag passed is
                        // that last download's outcome.
                        if (pendingDownloads < 1) {
                            notifyLoadFinished(false);
                        }
                        break;
                    case 7:
                        //下载成功，减少本地下载量
                        pendingDownloads--;
                        try {
                            String zipPath = ZyEditorHelper.getPackIconZipPath(pack.id);
                            // The finished file is renamed into place, extracted into
                            // PATH.getEmotDir(), and the zip is then deleted. Any exception in
                            // these steps is treated like a failed download.
                            FILE.rename(tmpPath, zipPath);
                            ZipExtractor ze = new ZipExtractor();
                            ze.unzip(zipPath, PATH.getEmotDir(), true);
                            FILE.delete(zipPath);
                            if (pendingDownloads < 1) {
                                notifyLoadFinished(true);
                            }
                        } catch (Exception e) {
                            if (pendingDownloads < 1) {
                                notifyLoadFinished(false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // pack_url goes through URL.appendURLParam before it is downloaded.
        channel.download(URL.appendURLParam(pack.pack_url), tmpPath);
    }

    /**
     * 通知观察者下载完成
     *
     * @param success 是否成功
     */
    private static void notifyLoadFinished(final boolean success) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Clearing fetching here, on the UI thread, is what allows the next
                // requestPackList call.
                fetching = false;
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onLoadFinished(success);
                }
            }
        });
    }

    /**
     * 通知观察者主题包就绪
     *
     * @param packs 就绪的主题包，失败时为null
     */
    private static void notifyPacksReady(final List<EmotPackInfo> packs) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // packsRequested is cleared even on failure, so a later checkPackAssets can retry.
                // ready is set only on success.
                packsRequested = false;
                if (packs != null) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onPacksReady(packs);
                    }
                    ready = true;
                }
            }
        });
    }

    /**
     * 保存主题数据到数据库
     *
     * @param packList 要保存的主题包
     */
    private static void savePackList(final ArrayList<EmotPackInfo> packList) {
        if (packList == null || packList.size() <= 0)
            return;
        saveStickers(packList);
        // The parameter shadows the field, so the class name is needed to assign the cache. The
        // cache is rebuilt from the database, not taken from the server list.
        EmotPackManager.packList = buildPackList();
    }

    /**
     * 保存主题及表情数据到数据库
     *
     * @param packList 要保存的主题包
     */
    private static void saveStickers(final ArrayList<EmotPackInfo> packList) {
        if (packList == null || packList.size() <= 0)
            return;
        // Packs are inserted first, and their stickers are then collected into a single batch
        // insert.
        EmotPackInfoDao.getInstance().insertAll(packList);
        ArrayList<EmotInfo> emots = new ArrayList<EmotInfo>();
        for (EmotPackInfo pi : packList) {
            if (pi.sticker_info != null && pi.sticker_info.size() > 0) {
                for (EmotInfo ei : pi.sticker_info) {
                    // Server stickers arrive nested in their pack without a pack_id. Stamping the
                    // pack's id here is what lets buildPackList re-link them after a reload.
                    ei.pack_id = pi.id;
                }
                emots.addAll(pi.sticker_info);
            }
        }
        EmotInfoDao.getInstance().insertAll(emots);
    }

    /**
     * Callbacks always arrive through runOnUiThread. onLoadFinished reports the server sync and
     * downloads, onPacksReady reports the ownership check, and onPackPurchased reports
     * markPackOwned.
     */
    public interface PackListener {
        //主题包加载完成监听器
        public void onLoadFinished(boolean changed);

        //主题包就绪监听器
        public void onPacksReady(List<EmotPackInfo> packs);

        //主题包已购买监听器
        public void onPackPurchased(int packid);
    }
}
