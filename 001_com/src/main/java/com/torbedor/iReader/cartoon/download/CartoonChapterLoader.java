/*
 * Fetches, for one book and a range of chapter order values, the ids of the chapters the server
 * marks as assets, and hands that list to a fee callback on the handler thread. setRange must be
 * called first with nonzero bounds. loadAssetIds then builds a query URL from the book id and
 * range and issues a network-only request, and parseChapterIds turns the JSON body into the id
 * list. The other download hooks inherited from the base helper are left empty here, and
 * isDownloaded2 reports false for every chapter. The file store and path provider come from the
 * shared migrator, keyed by the type passed to the constructor.
 */
package com.torbedor.iReader.cartoon.download;

import android.support.annotation.NonNull;

import com.torbedor.iReader.core.download.logic.AlbumStore;
import com.torbedor.iReader.core.download.logic.BaseDownloadHelper;
import com.torbedor.iReader.core.download.logic.DownloadPathProvider;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.fee.callback.FeeActionListener;
import app.fee.AudioRequestState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画章节数据加载器
 *
 */
public class CartoonChapterLoader extends BaseDownloadHelper {
    public static final String TAG = "k";
    /**
     * 书籍id
     */
    private String bookIds;
    /**
     * 章节顺序范围
     **/
    private int startId;
    /**
     * Both bounds stay 0 until setRange runs, and a 0 in either makes loadAssetIds return without
     * calling back.
     */
    private int endId;

    public CartoonChapterLoader(int type, int bookId) {
        super(type, bookId);

        // Kept as a string because its only use is the bookIds parameter of the request URL.
        bookIds = String.valueOf(bookId);
    }

    @NonNull
    @Override
    public AlbumStore getFileManager() {
        // Looked up from the migrator singleton by mType on every call, so this loader holds no
        // store of its own.
        return DownloadTaskMigrator.getInstance().getFileManager(mType);
    }

    @NonNull
    @Override
    public DownloadPathProvider getPathProvider() {
        return DownloadTaskMigrator.getInstance().getPathProvider(mType);
    }

    /**
     * Stores the bounds without checking their order or sign; they go unchanged into the sid and
     * eid parameters.
     */
    public void setRange(int a_startId, int a_endId) {
        this.startId = a_startId;
        this.endId = a_endId;
    }

    @Override
    public void loadChapter(int a_chapterId, PluginRely.OnChapterLoadListener a_listener) {
        // Nought to do
    }

    @Override
    public void loadChapters(int a_startId, int a_endId, String a_path, PluginRely.OnChapterLoadListener a_listener) {
        // Nought to do
    }

    @Override
    public void loadBookInfo(int a_bookId, PluginRely.OnLoadBookInfoListener a_listener) {
        // Nought to do
    }

    @Override
    public void recordAlbumPlay(int a_listeningCount, String a_duration, int a_lastChapterId, String a_cpBookId) {
        // Nought to do
    }

    @Override
    public void addTasks(boolean prepareChapter, int chapterId, String bookInfo, int price, FeeActionListener<AudioRequestState> a_listener) {
        // Nought to do
    }

    @Override
    public void addTasks(boolean prepareChapter, ArrayList<Integer> chapterIds, String bookInfo, int price, FeeActionListener<AudioRequestState> a_listener) {
        // Nought to do
    }

    @Override
    public boolean isDownloaded2(int a_bookId2, int a_chapterId2) {
        // Always false, so this loader never reports a chapter as downloaded.
        return false;
    }

    @Override
    public void loadAssetIds(final FeeActionListener<List<Integer>> callback) {
        // With either bound unset, the callback is never invoked, so a caller waiting on it gets
        // neither success nor failure.
        if (startId == 0 || endId == 0) {
            return;
        }

        // For example, bookId 12 with range 3 to 8 appends bookIds=12&sid=3&eid=8 to the cartoon
        // asset base before appendURLParam processes the result.
        String url = com.torbedor.iReader.app.URL.appendURLParam(com.torbedor.iReader.app.URL.URL_CARTOON_ASSET + "bookIds=" + bookIds + "&sid=" + startId + "&eid=" + endId);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask a_task, int a_what, Object a_msg) {
                switch (a_what) {
                    // 5: 请求成功，a_msg 为返回内容
                    case 5:
                        try {
                            // Parsing runs on the HTTP callback thread and only the callback is
                            // posted to mHandler; a null result from parsing becomes
                            // onActionFailed.
                            final List<Integer> chapterIds = parseChapterIds((String) a_msg);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (chapterIds != null) {
                                        callback.onActionSuccess(chapterIds);
                                    } else {
                                        callback.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Catches anything thrown above, such as a ClassCastException when
                            // a_msg is not a String, and reports it as a failure.
                            LOG.e(e);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    callback.onActionFailed(null);
                                }
                            });
                        }
                        break;
                    // 0: 请求失败
                    case 0:
                        mHandler.post(new Runnable() {
                            public void run() {
                                callback.onActionFailed(null);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        // NET_ONLY bypasses the cache, so every call goes to the network.
        httpChannel.loadWithCache(url, HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
    }

    /**
     * 解析返回的资产化id数组
     *
     * @param body 接口返回的json内容
     * @return 章节id列表，解析失败或无数据时返回null
     */
    private List<Integer> parseChapterIds(String body) {
        // Each path that finds no usable data returns null rather than an empty list, and the
        // caller maps null to onActionFailed.
        if (StringUtil.isEmpty(body)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            JSONObject resJson = json.optJSONObject("res");
            if (resJson == null) {
                return null;
            }
            JSONArray bookArray = resJson.optJSONArray("bookAssetList");
            if (bookArray == null || bookArray.length() == 0) {
                return null;
            }
            // Only the first book entry is read, which matches the single book id sent in the
            // request.
            JSONObject bookObject = (JSONObject) bookArray.get(0);
            if (bookObject == null) {
                return null;
            }
            // optBoolean yields false when the key is missing, so a book without an asset flag
            // falls back to per-chapter checks.
            boolean bookAsset = bookObject.optBoolean("asset");
            JSONArray chapterArray = bookObject.optJSONArray("chapterAssetList");
            if (chapterArray == null || chapterArray.length() == 0) {
                return null;
            }
            List<Integer> ret = new ArrayList<>();
            for (int i = 0; i < chapterArray.length(); i++) {
                JSONObject chapterObj = (JSONObject) chapterArray.get(i);
                if (chapterObj == null) {
                    continue;
                }
                // For example, chapters [{cId:4,asset:true},{cId:5}] give [4] when the book flag
                // is false and [4,5] when it is true; a missing cId is added as 0.
                if (bookAsset) {
                    // 整本书已资产化，全部章节加入
                    ret.add(chapterObj.optInt("cId"));
                } else {
                    boolean chapterAsset = chapterObj.optBoolean("asset");
                    int chapterId = chapterObj.optInt("cId");
                    if (chapterAsset) {
                        ret.add(chapterId);
                    }
                }
            }
            // Can be empty when no chapter is flagged, and an empty list still reaches
            // onActionSuccess.
            return ret;
        } catch (JSONException e) {
            LOG.e(e);
            return null;
        }
    }
}
