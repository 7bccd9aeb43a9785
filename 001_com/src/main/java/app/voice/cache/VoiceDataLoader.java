/*
 * Loads audio album info and chapter lists from a per-book file cache or from the server, and adds
 * audio albums to the bookshelf database. loadAlbumInfo and loadChapterList first check the cache
 * file from the type's path provider. A file younger than CACHE_EXPIRE_MILLIS, or any cached file
 * when the network type is -1, is served from disk. Each then builds a GET URL and handles the
 * HttpChannel events 0 (failure) and 5 (completion), always posting listener callbacks to the
 * application handler. Successful responses are written back on background threads that serialize
 * on CACHE_LOCK and then trim the cache directory.
 */
package app.voice.cache;

import android.accounts.NetworkErrorException;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.message.data.ResultBean;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.voice.util.FileCacheTrimmer;
import com.torbedor.iReader.voice.util.TimeUtils;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音数据加载工具：包括专辑信息、章节列表、书架相关初始化
 * 缓存超过12小时视为过期；无网络时仍读取过期缓存
 */
public class VoiceDataLoader {

    /**
     * Twelve hours in milliseconds, compared against a cache file's lastModified age in isExpired.
     */
    private static final long CACHE_EXPIRE_MILLIS = TimeUtils.hour2Millisecond(12);
    /**
     * Limits handed to FileCacheTrimmer, together with the ".a" suffix, after every cache write by
     * both save methods.
     */
    private static final int MAX_FILE_COUNT = 1000;
    private static final int MAX_KEEP_COUNT = 10;

    /**
     * Fetches album info for albumId; the cached copy and the network result are independent, so
     * the listener can receive onFinish twice: once from the disk copy and again from the server.
     */
    public static void loadAlbumInfo(final int type, final int albumId, int programId, final PluginRely.OnLoadBookInfoListener listener) {
        final String filePath = DownloadTaskMigrator.getInstance().getPathProvider(type).getChapterListPath(String.valueOf(albumId));
        File file = new File(filePath);
        // Serve from disk when the file is fresh, or when it is stale but the network type is -1,
        // which this class treats as offline (see the error message below); the network request is
        // still made afterwards.
        if (file.exists() && (!isExpired(file, CACHE_EXPIRE_MILLIS) || PluginRely.getNetType() == -1)) {
            final String data = FILE.read(filePath);
            // An empty or unreadable cache file produces no callback here; the caller then relies
            // on the network path.
            if (!TextUtils.isEmpty(data)) {
                // Callbacks are posted to the application handler so listeners run on its thread,
                // not the HTTP or caller thread.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinish(type, albumId, data);
                        }
                    }
                });
            }
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpChannelListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
                switch (event) {
                    // 请求失败
                    case 0:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    // Distinguishes offline (network type -1) from a server-side
                                    // failure so the UI can show a connectivity message.
                                    if (PluginRely.getNetType() == -1) {
                                        listener.onError(new NetworkErrorException("请检查网络连接是否正常"));
                                    } else {
                                        listener.onError(new Exception("专辑信息请求错误"));
                                    }
                                }
                            }
                        });
                        break;

                    // 请求完成
                    case 5:
                        try {
                            final String response = (String) obj;
                            // Expects body.playInfo.commonInfo; if any of these objects is
                            // missing, optJSONObject returns null, the next call throws, and the
                            // catch below reports onError.
                            JSONObject responseObj = new JSONObject(response);
                            JSONObject bodyObj = responseObj.optJSONObject("body");
                            JSONObject commonInfo = bodyObj.optJSONObject("playInfo").optJSONObject("commonInfo");
                            // Stamps the fetch time into commonInfo before serializing, so the
                            // callback content carries the current time.
                            final String data = commonInfo.put("timeStamp", System.currentTimeMillis()).toString();
                            JSONObject albumObj = new JSONObject(data);
                            // Records the request type inside the stored JSON so the cached file
                            // can later tell which album type it was saved for.
                            albumObj.put("mAlbumType", type);
                            final String content = albumObj.toString();
                            // Persisting runs on its own thread; saveAlbumInfoAsync replaces
                            // timeStamp with the one already on disk, so the file keeps the
                            // earlier fetch time while the listener gets the new one.
                            saveAlbumInfoAsync(filePath, content);
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFinish(type, albumId, content);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LOG.e(e);
                            final Exception e1 = e;
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(e1);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        StringBuilder sb = new StringBuilder();
        // Request parameters: album id, request type, the bookstore plugin version cast to int,
        // the program id, and a current-time value in the query string.
        sb.append(URL.appendURLParamNoSign(URL.URL_VOICE_ALBUM_INFO));
        sb.append("&id=").append(albumId);
        sb.append("&reqType=").append(type);
        sb.append("&plug=").append((int) PluginManager.getPluginVersion("pluginwebdiff_bookstore"));
        sb.append("&programId=").append(programId);
        sb.append("&timestamp=").append(System.currentTimeMillis());
        httpChannel.get2(sb.toString());
    }

    /**
     * Loads the first page of chapters for bookId; requestMode picks between cache and network,
     * and a pageSize of -1 asks the server for every chapter via isAll=1.
     */
    public static void loadChapterList(final int type, final int bookId, final int pageSize, int hasHeader, final PluginRely.OnChapterLoadListener listener, final int requestMode) {
        final String filePath = DownloadTaskMigrator.getInstance().getPathProvider(type).getMediaPath(String.valueOf(bookId));
        File file = new File(filePath);
        boolean readCache = false;
        // Only CACHE_ELSE_NET and CACHE_ONLE allow a disk read at all; other modes go straight to
        // the network.
        if ((requestMode == HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType() ||
                requestMode == HttpChannel.CacheMode.CACHE_ONLE.getRequstType())) {
            readCache = true;
        }
        if (file.exists() && readCache) {
            // CACHE_ONLE reads the file regardless of age; the other mode needs a fresh file or an
            // offline state.
            if (!isExpired(file, CACHE_EXPIRE_MILLIS) || PluginRely.getNetType() == -1 ||
                    requestMode == HttpChannel.CacheMode.CACHE_ONLE.getRequstType()) {
                Runnable loadRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // Reading and parsing happen off the calling thread; the parsed list is
                        // then posted back through the handler.
                        final String data = FILE.read(filePath);
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                // Passing true lets parseChapters store the cover URL in
                                // preferences as a side effect.
                                final ArrayList<ChapterBean> items = parseChapters(data, true);
                                // NET_ONLY模式下缓存章节数不足pageSize时不使用缓存
                                if (items == null || (requestMode == HttpChannel.CacheMode.NET_ONLY.getRequstType() && items.size() < pageSize)) {
                                    return;
                                }
                                // Each chapter is stamped with the owning book, type and its local
                                // audio path, since the server JSON holds only chapter-level
                                // fields.
                                for (ChapterBean item : items) {
                                    if (item != null) {
                                        item.mBookId = bookId;
                                        item.mType = type;
                                        item.mFilePath = DownloadTaskMigrator.getInstance().getPathProvider(type)
                                                .getChapterFilePath(String.valueOf(bookId), item.mChapterId);
                                    }
                                }
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onFinish(bookId, type, data, items);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                    }
                };
                new Thread(loadRunnable).start();
                /**
                 * 注意：除CACHE_THEN_NET外，读取缓存后不再请求网络数据
                 */
                if (requestMode == HttpChannel.CacheMode.CACHE_THEN_NET.ordinal()) {
                    //走网络请求，填充本地缓存
                } else {
                    // For the cache modes reaching here the method ends after starting the disk
                    // read, so no network request is made.
                    return;
                }
            }
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpChannelListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
                switch (event) {
                    // 请求失败
                    case 0:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    if (PluginRely.getNetType() == -1) {
                                        listener.onError(new NetworkErrorException("请检查网络连接是否正常"));
                                    } else {
                                        listener.onError(new Exception("章节请求错误"));
                                    }
                                }
                            }
                        });
                        break;

                    // 请求完成
                    case 5:
                        try {
                            final String response = (String) obj;
                            final ArrayList<ChapterBean> items = parseChapters(response, true);
                            // An empty list is turned into a JSONException so the listener gets
                            // onError, and nothing is written to the cache.
                            if (items == null || items.size() == 0) {
                                throw new JSONException("章节个数为0");
                            }
                            for (ChapterBean item : items) {
                                if (item != null) {
                                    item.mBookId = bookId;
                                    item.mType = type;
                                    item.mFilePath = DownloadTaskMigrator.getInstance().getPathProvider(type)
                                            .getChapterFilePath(String.valueOf(bookId), item.mChapterId);
                                }
                            }
                            // The raw response, not the parsed list, is cached so that later reads
                            // run it through parseChapters again.
                            saveChapterListAsync(filePath, response);
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFinish(bookId, type, response, items);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LOG.e(e);
                            final Exception e1 = e;
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(e1);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        StringBuilder sb = new StringBuilder();
        sb.append(URL.appendURLParamNoSign(URL.URL_VOICE_CHAPTER_LIST));
        sb.append("&id=").append(bookId);
        // type=2 and page=1 are fixed; only the first page of pageSize chapters is ever requested
        // by this method.
        sb.append("&type=2");
        sb.append("&hasHeader=").append(hasHeader);
        sb.append("&reqType=").append(type);
        sb.append("&page=1");
        sb.append("&pageSize=").append(pageSize);
        // Example: pageSize 20 sends isAll=0; pageSize -1 sends isAll=1 together with pageSize=-1.
        sb.append("&isAll=").append(pageSize == -1 ? 1 : 0);
        sb.append("&timestamp=").append(System.currentTimeMillis());
        sb.append("&plug=").append((int) PluginManager.getPluginVersion("pluginwebdiff_bookstore"));
        httpChannel.get2(sb.toString());
    }

    /**
     * Extracts body.detail.programList as ChapterBean objects via fastjson; any failure, including
     * a missing object or an empty programList, is logged and returns null.
     */
    public static ArrayList<ChapterBean> parseChapters(String response, boolean saveCoverUrl) {
        try {
            JSONObject responseObj = new JSONObject(response);
            JSONObject bodyObj = responseObj.optJSONObject("body");
            JSONObject commonObj = bodyObj.optJSONObject("commonHeader");
            String coverUrl = "";
            if (commonObj != null) {
                coverUrl = commonObj.optString("headPic");
            }
            JSONArray array = bodyObj.optJSONObject("detail").optJSONArray("programList");
            // The cover comes from commonHeader.headPic when present, otherwise from the first
            // program's pic; with an empty programList getJSONObject(0) throws and the method
            // returns null.
            saveCoverUrl(StringUtil.isEmpty(coverUrl) ? array.getJSONObject(0).optString("pic") : coverUrl, saveCoverUrl);
            return (ArrayList<ChapterBean>) JSON.parseArray(array.toString(), ChapterBean.class);
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Writes the cover URL to the shared preference only when the caller asked for it and the URL
     * is non-empty.
     */
    private static void saveCoverUrl(String baseUrl, boolean saveCoverUrl) {
        if (StringUtil.isEmpty(baseUrl)) {
            return;
        }
        if (saveCoverUrl) {
            SPHelper.getInstance().setString("SP_KEY_AUDIO_COVER_URL", baseUrl);
        }
    }

    /**
     * Overwrites the chapter-list file on a new thread, creating parent directories first.
     */
    private static void saveChapterListAsync(final String filePath, final String content) {
        Runnable saveFileRunnable = new Runnable() {

            @Override
            public void run() {
                // Holding CACHE_LOCK keeps this write and trim from interleaving with album writes
                // and trims in the same directories.
                synchronized (CACHE_LOCK) {
                    File file = FILE.createDirWithFile(filePath);
                    FILE.writeFile(content.getBytes(), filePath);
                    FileCacheTrimmer cacheTrimmer = new FileCacheTrimmer(file, ".a", MAX_FILE_COUNT, MAX_KEEP_COUNT);
                    cacheTrimmer.trim();
                }
            }
        };
        new Thread(saveFileRunnable).start();
    }

    /**
     * Writes album info on a new thread while keeping the timeStamp already stored in the existing
     * file.
     */
    private static void saveAlbumInfoAsync(final String filePath, final String content) {
        Runnable saveFileRunnable = new Runnable() {

            @Override
            public void run() {
                synchronized (CACHE_LOCK) {
                    File file = FILE.createDirWithFile(filePath);
                    String json = FILE.read(filePath);
                    try {
                        // If the old file is absent or does not parse, one of the caught
                        // exceptions falls through to writing the new content unchanged, which
                        // keeps its fresh timeStamp.
                        VoiceAlbumInfo oldAlbumInfo = PluginRely.jsonToObject(json, VoiceAlbumInfo.class);
                        long timeStamp = oldAlbumInfo.timeStamp;
                        VoiceAlbumInfo newAlbumInfo = PluginRely.jsonToObject(content, VoiceAlbumInfo.class);
                        // Only timeStamp is carried over; every other field comes from the new
                        // content and is re-serialized through VoiceAlbumInfo.
                        newAlbumInfo.timeStamp = timeStamp;
                        String newContent = JSON.toJSONString(newAlbumInfo);
                        FILE.writeFile(newContent.getBytes(), filePath);
                    } catch (JSONCodeException | JSONException je) {
                        FILE.writeFile(content.getBytes(), filePath);
                        LOG.e(je);
                    }
                    // Trimming happens after the write, so the file just written is part of what
                    // the trimmer sees.
                    FileCacheTrimmer cacheTrimmer = new FileCacheTrimmer(file, ".a", MAX_FILE_COUNT, MAX_KEEP_COUNT);
                    cacheTrimmer.trim();
                }
            }
        };
        new Thread(saveFileRunnable).start();
    }

    /**
     * Returns how many chapters are known locally, never touching the network; 0 means nothing
     * usable was found.
     */
    public static int getCachedChapterCount(int type, int bookId) {
        int chapterCount = 0;
        String filePath = DownloadTaskMigrator.getInstance().getPathProvider(type).getMediaPath(String.valueOf(bookId));
        File file = new File(filePath);
        if (file.exists()) {
            String data = FILE.read(filePath);
            if (!TextUtils.isEmpty(data)) {
                try {
                    // Passing false avoids overwriting the saved cover URL during a simple count.
                    ArrayList<ChapterBean> chapters = parseChapters(data, false);
                    if (chapters != null) {
                        chapterCount = chapters.size();
                        return chapterCount;
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
        // When the cached list does not parse, type 26 falls back to the album-info file and type
        // 27 to a bare JSON array in the media file; any other type gets 0.
        if (type == 26) {
            chapterCount =  getMediaBookChapterCount(bookId);
        } else if (type == 27) {
            chapterCount = getChapterCountFromCache(bookId);
        }
        return chapterCount;
    }

    /**
     * Reads mChapterCount from the type 26 album-info file; a missing file or parse failure
     * returns 0.
     */
    private static int getMediaBookChapterCount(int bookId) {
        String filePath = DownloadTaskMigrator.getInstance().getPathProvider(26).getChapterListPath(String.valueOf(bookId));
        File file = new File(filePath);
        if (file.exists()) {
            try {
                ResultBean<MediaBookItem> resultBean = new ResultBean<>();
                resultBean.body = JsonUtil.fromJson(FILE.read(filePath), MediaBookItem.class);
                return resultBean.body.mChapterCount;
            } catch (Exception e) {
                LOG.e(e);
            }

        }
        return 0;
    }

    /**
     * Counts entries when the type 27 media file holds a top-level JSON array, the shape
     * parseChapters cannot read because it expects an object.
     */
    private static int getChapterCountFromCache(int bookId) {
        String filePath = DownloadTaskMigrator.getInstance().getPathProvider(27).getMediaPath(String.valueOf(bookId));
        File file = new File(filePath);
        if (file.exists()) {
            try {
                JSONArray array = new JSONArray(FILE.read(filePath));
                if (array != null) {
                    return array.length();
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return 0;
    }

    /**
     * Example: a file modified 13 hours ago has an age of 13h, above the 12h limit, so it counts
     * as expired; a file at exactly 12h does not.
     */
    private static boolean isExpired(File file, long timeExpried) {
        return System.currentTimeMillis() - file.lastModified() > timeExpried;
    }

    /**
     * Adds an album to the shelf if it is not there yet, then moves it to the front when the shelf
     * sorts by time. A missing or non-numeric albumId in the map throws NumberFormatException.
     */
    public static void addBookToShelf(int type, HashMap<String, String> map) {
        int albumId = Integer.parseInt(map.get("albumId"));
        DBAdapter dba = DBAdapter.getInstance();
        long bookId = 0L;
        BookItem item = dba.queryBookID(albumId, type);
        // An existing row is reused, so repeated calls do not insert duplicates; only its order
        // may change.
        if (item != null) {
            bookId = item.mID;
        } else {
            item = new BookItem();
            item.mBookID = Integer.parseInt(map.get("albumId"));
            item.mAuthor = map.get("player");
            item.mName = map.get("albumName");
            item.mType = type;
            item.mPicUrl = map.get("pic");
            // The cover path is derived from the picture URL, and the book file path comes from
            // the download manager for this type and id.
            item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
            item.mFile = FileDownloadManager.getFilePath(type, String.valueOf(item.mBookID));
            item.mReadTime = System.currentTimeMillis();
            if (map.containsKey("bookSrc")) {
                try {
                    // A malformed bookSrc is ignored, leaving the field at its default.
                    item.mBookSrc = Integer.parseInt(map.get("bookSrc"));
                } catch (Exception e) {
                }
            }
            // The player's current chapter is consulted only on the main thread; from other
            // threads the new book starts without a read position.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                ChapterBean chapterBean = VoicePlayer.getInstance().currentChapter;
                // The position is copied only when the player is playing this same album and type.
                if (chapterBean != null && chapterBean.mBookId == item.mBookID && chapterBean.mType == type) {
                    item.mReadPosition = chapterBean.getReadPosition();
                }
            }
            bookId = dba.insertBook(item);
        }
        // With time sorting, both new and existing books are pushed to the first position so the
        // latest addition appears first.
        if (BookSHUtil.isTimeSort()) {
            dba.pushBookToFirstOrder(bookId);
        }
    }

    /**
     * Checks for a shelf row matching this id and type; the same album under another type counts
     * as absent.
     */
    public static boolean isBookInShelf(int bookId, int type) {
        return DBAdapter.getInstance().queryBookID(bookId, type) != null;
    }

    /**
     * Shared monitor for both background save methods, so that writes and cache trimming happen
     * one at a time.
     */
    private static Object CACHE_LOCK = new Object();

}
