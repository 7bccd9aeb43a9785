/*
 * Holds one file store and one path provider per type code, and migrates old download records into
 * database tasks. For each type, migration parses the legacy XML task list and rebuilds a
 * DownloadTask per entry from the album and chapter cache files. When only older-format files
 * exist, it converts them and moves them to the current locations first. The rebuilt tasks are
 * merged into the rows already in BatchDownloadTaskDao. Parsed album info and chapter lists are
 * memoized by path for the life of the singleton, and type codes other than 26, 27 and 28 throw
 * from the lookups.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.util.FileCacheTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.relation.ChapterXmlParser;

/**
 * 下载记录迁移，文件位置转移
 */
public class DownloadTaskMigrator {

    /**
     * Volatile is required for the double-checked locking in getInstance, so another thread cannot
     * see a partly constructed instance.
     */
    private static volatile DownloadTaskMigrator instance;
    /**
     * MAX_SIZE and MAX_COUNT are passed only to FileCacheTrimmer after each rewritten cache file.
     */
    private static final int MAX_SIZE = 1000;
    private static final int MAX_COUNT = 10;
    public static final String TAG = "d";

    /**
     * Both caches are keyed by file path and keep insertion order. Nothing here clears them or
     * bounds their size.
     */
    private Map<String, VoiceAlbumInfo> albumInfoCache = new LinkedHashMap<>();
    private Map<String, List<ChapterBean>> chapterCache = new LinkedHashMap<>();

    private AlbumStore audioFileManager;
    private DownloadPathProvider audioPathProvider;
    private AlbumStore bookFileManager;
    private DownloadPathProvider bookPathProvider;
    private AlbumStore cartoonFileManager;
    private DownloadPathProvider cartoonPathProvider;

    /**
     * All six per-type objects are created eagerly, so each getter returns the same instance on
     * every call.
     */
    private DownloadTaskMigrator() {
        audioFileManager = new AlbumFileStore();
        audioPathProvider = new AlbumPaths();
        bookFileManager = new VoiceAlbumCacheImpl();
        bookPathProvider = new PathProviderImpl();
        cartoonFileManager = new com.torbedor.iReader.cartoon.download.NoOpDownloadListener();
        cartoonPathProvider = new com.torbedor.iReader.cartoon.download.CartoonDownloadStorage();
    }

    public static DownloadTaskMigrator getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskMigrator.class) {
                if (instance == null) {
                    instance = new DownloadTaskMigrator();
                }
            }
        }
        return instance;
    }


    /**
     * 26 returns the book pair, 27 the audio pair and 28 the cartoon pair. Any other code throws a
     * RuntimeException instead of returning null.
     */
    public AlbumStore getFileManager(int type) {
        switch (type) {
            case 26:
                return bookFileManager;
            case 27:
                return audioFileManager;
            case 28:
                return cartoonFileManager;
            default:
                throw new RuntimeException("createFileManager类型不对");
        }
    }

    public DownloadPathProvider getPathProvider(int type) {
        switch (type) {
            case 26:
                return bookPathProvider;
            case 27:
                return audioPathProvider;
            case 28:
                return cartoonPathProvider;
            default:
                throw new RuntimeException("createPath类型不对");
        }
    }

    /**
     * 迁移下载信息表
     */
    @Deprecated
    void migrateDownloadTasks() {
        try {
            // Because putAll copies the type 26 map into the type 27 map, a type 26 task replaces
            // a type 27 task that has the same media file path key.
            Map<String, DownloadTask> bookTasks = loadDownloadTasks(26);
            Map<String, DownloadTask> audioTasks = loadDownloadTasks(27);
            audioTasks.putAll(bookTasks);
            // When there is nothing to migrate, both the legacy files and the database are left
            // untouched.
            if (audioTasks.isEmpty()) {
                return;
            }
            List<DownloadTask> tasks = new ArrayList<>(audioTasks.values());
            //原有数据库信息
            List<DownloadTask> savedTasks = BatchDownloadTaskDao.getInstance().queryAllTasks();
            // A legacy task is added only if no saved row has the same book id and chapter id, so
            // existing rows keep their database values.
            for (DownloadTask task : tasks) {
                boolean isFind = false;
                for (DownloadTask dbTask : savedTasks) {
                    if (dbTask.mBookId == task.mBookId && dbTask.mChapterId == task.mChapterId) {
                        isFind = true;
                        break;
                    }
                }
                if (!isFind) {
                    savedTasks.add(task);
                }
            }
            // The full merged list, including the rows that were already saved, is handed to
            // saveMigratedTasks.
            saveMigratedTasks(bookPathProvider.getLegacyDir(), audioPathProvider.getLegacyDir(), savedTasks);
        } catch (Exception e) {
            // Any exception, including an XML parse error, is logged and swallowed. A failure
            // before saveMigratedTasks runs leaves the legacy files in place.
            LOG.E(TAG, "migrateDownloadTaskSilently出错 " + e.getMessage());
        }
    }

    /**
     * Deletes both legacy task files first, then inserts every task in the list with one call.
     */
    private void saveMigratedTasks(String bookTaskDirPath, String audioTaskDirPath, List<DownloadTask> provider) {
        // 删除老的下载信息文件
        FILE.deleteFileSafe(bookTaskDirPath);
        FILE.deleteFileSafe(audioTaskDirPath);
        //存新的；
        BatchDownloadTaskDao.getInstance().insertAll((ArrayList<DownloadTask>) provider);
    }

    @Deprecated
    public Map<String, DownloadTask> loadDownloadTasks(int type) throws Exception {
        final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
        String downloadTaskDir = getPathProvider(type).getLegacyDir();
        // A missing file yields an empty map rather than an error.
        if (!FILE.isExist(downloadTaskDir)) {
            return tasks;
        }
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.parse(new File(downloadTaskDir));
        Element root = document.getDocumentElement();
        NodeList childNodes = root.getElementsByTagName("DownTasker");
        for (int i = 0, n = childNodes.getLength(); i < n; i++) {
            Element item = (Element) childNodes.item(i);
            int bookId = Integer.parseInt(item.getAttribute("book_id"));
            int chapterId = Integer.parseInt(item.getAttribute("chapter_id"));
            long fileSize = Long.parseLong(item.getAttribute("file_size"));
            DownloadTask task = findDownloadTask(bookId, chapterId, type);
            if (task != null) {
                task.mFileSize = fileSize;
                tasks.put(task.mMediaFilePath, task);
            }
        }
        return tasks;
    }

    @Deprecated
    private DownloadTask findDownloadTask(int bookId, int chapterId, int type) throws Exception {
        DownloadTask task;
        // Both current files present means the task is built from them. Exactly one present means
        // the entry is skipped. Neither present sends the lookup to the legacy locations.
        String albumPath = getPathProvider(type).getChapterListPath(String.valueOf(bookId));
        String chapterPath = getPathProvider(type).getMediaPath(String.valueOf(bookId));
        if (FILE.isExist(albumPath) && FILE.isExist(chapterPath)) {
            task = buildTaskFromCache(bookId, chapterId, albumPath, chapterPath);
        } else if (FILE.isExist(albumPath) || FILE.isExist(chapterPath)) {
            task = null;
        } else {
            // 新位置都没有缓存信息时，尝试从旧位置迁移
            String legacyAlbumPath = getPathProvider(type).getTempDirByType(bookId);
            String legacyChapterPath = getPathProvider(type).getChapterListPathByType(bookId);
            // Either legacy file existing is enough to attempt migrateTask, which still returns
            // null if the album info cannot be loaded.
            if (FILE.isExist(legacyAlbumPath) || FILE.isExist(legacyChapterPath)) {
                task = migrateTask(bookId, chapterId, type, legacyAlbumPath, legacyChapterPath);
            } else {
                task = null;
            }
        }
        return task;
    }

    /**
     * Reads through the two caches, then requires album info with a non-empty mAlbumType and a
     * chapter list that contains chapterId. mAlbumType must parse as an int or Integer.parseInt
     * throws. For example, album type "27" plus a list containing chapter 5 gives a stopped
     * type-27 task for chapter 5.
     */
    private DownloadTask buildTaskFromCache(int bookId, int chapterId, String albumPath, String chapterPath) throws Exception {
        ChapterBean bean = null;
        VoiceAlbumInfo albumInfo = albumInfoCache.get(albumPath);
        List<ChapterBean> beans = chapterCache.get(chapterPath);
        if (albumInfo == null) {
            albumInfo = readAlbumInfo(albumPath);
            // Only non-null results are cached, so a missing or unparsable file is read again on
            // every call for that path.
            if (albumInfo != null) {
                albumInfoCache.put(albumPath, albumInfo);
            }
        }
        if (beans == null) {
            beans = readChapters(chapterPath);
            if (beans != null) {
                chapterCache.put(chapterPath, beans);
            }
        }
        if (albumInfo != null && !StringUtil.isEmpty(albumInfo.mAlbumType) && beans != null) {
            for (ChapterBean item : beans) {
                if (item.mChapterId == chapterId) {
                    bean = item;
                    break;
                }
            }
        } else {
            return null;
        }
        if (bean != null) {
            DownloadTask task = new DownloadTask(bookId, albumInfo.mAlbumName, chapterId, bean.mChapterName, Integer.parseInt(albumInfo.mAlbumType));
            // Both the entity status and the download info status are set to stopped, so every
            // migrated task starts in the stopped state.
            task.mStatus = DownloadStatus.STOP;
            task.mDownloadInfo.downloadStatus = Download.STATUS_STOP;
            return task;
        }
        return null;
    }

    @Deprecated
    private DownloadTask migrateTask(int bookId, int chapterId, int type, String legacyAlbumPath, String legacyChapterPath) throws Exception {
        ChapterBean bean = null;
        VoiceAlbumInfo albumInfo = loadAlbumInfo(type, legacyAlbumPath);
        List<ChapterBean> beans = null;
        if (albumInfo != null) {
            //需要缓存
            albumInfoCache.put(legacyAlbumPath, albumInfo);
            // Writes the album as VoiceAlbumInfo JSON to the current chapter-list path for the
            // book and deletes the file at getTempDirByType(bookId).
            rewriteCacheFile(getPathProvider(type).getTempDirByType(bookId), getPathProvider(type).getChapterListPath(String.valueOf(bookId)), JSON.toJSONString(albumInfo));
            // Chapters are converted only after the album info loads, so an unreadable legacy
            // album leaves the legacy chapter file untouched.
            beans = migrateChapters(bookId, albumInfo.mAlbumName, type, legacyChapterPath);
            if (beans != null) {
                chapterCache.put(legacyChapterPath, beans);
            }
        }
        if (albumInfo != null && !StringUtil.isEmpty(albumInfo.mAlbumType) && beans != null) {
            for (ChapterBean item : beans) {
                if (item.mChapterId == chapterId) {
                    bean = item;
                    break;
                }
            }
        } else {
            return null;
        }
        if (bean != null) {
            DownloadTask task = new DownloadTask(bookId, albumInfo.mAlbumName, chapterId, bean.mChapterName, Integer.parseInt(albumInfo.mAlbumType));
            task.mDownloadInfo.downloadStatus = Download.STATUS_STOP;
            task.mStatus = DownloadStatus.STOP;
            return task;
        }
        return null;
    }

    /**
     * Returns null for a missing file, empty content or a JSON error. Parse errors are logged, not
     * thrown.
     */
    private VoiceAlbumInfo readAlbumInfo(String localPath) {
        if (FILE.isExist(localPath)) {
            String info = FILE.read(localPath);
            if (!TextUtils.isEmpty(info)) {
                try {
                    return PluginRely.jsonToObject(info, VoiceAlbumInfo.class);
                } catch (JSONCodeException | JSONException e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    @Deprecated
    private VoiceAlbumInfo loadAlbumInfo(int type, String localPath) {
        if (FILE.isExist(localPath)) {
            String info = FILE.read(localPath);
            if (!TextUtils.isEmpty(info)) {
                try {
                    if (27 == type) {
                        return toAlbumInfo(PluginRely.jsonToObject(info, ClubAlbumItem.class));
                    } else if (26 == type) {
                        return toAlbumInfo(PluginRely.jsonToObject(info, MediaBookItem.class));
                    }
                } catch (JSONCodeException | JSONException e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    @Deprecated
    private VoiceAlbumInfo toAlbumInfo(ClubAlbumItem item) {
        // A null item maps to null album info.
        if (item == null) {
            return null;
        }
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = item.mAlbumId;
        info.mAlbumName = item.mAlbumName;
        info.mTotalPrograms = String.valueOf(item.mAudioMaxCount);
        info.mAuthor = "";
        info.mPicUrl = item.mPicUrl;
        info.mPlayer = item.mPlayer;
        info.mCoverPic = item.mCoverPic;
        info.count = item.count;
        info.storageSpace = item.storageSpace;
        // Fixing mAlbumType to "27" is what later lets the task builders parse it back into the
        // task type.
        info.mAlbumType = String.valueOf(27);
        return info;
    }

    @Deprecated
    private VoiceAlbumInfo toAlbumInfo(MediaBookItem item) {
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = item.mBookId;
        info.mAlbumName = item.mBookName;
        info.mTotalPrograms = String.valueOf(item.mChapterCount);
        info.mAuthor = item.mAuthor;
        info.mPicUrl = item.mPicUrl;
        info.mPlayer = item.mPlayer;
        // The picture URL is reused as the cover picture, and the type is fixed to "26".
        info.mCoverPic = item.mPicUrl;
        info.count = item.count;
        info.storageSpace = item.storageSpace;
        info.mAlbumType = String.valueOf(26);
        return info;
    }

    /**
     * Accepts two layouts: a wrapped response whose body.detail.programList holds the array, or a
     * bare array. For content such as "[...]", the JSONObject constructor throws a JSONException,
     * and the catch then parses the whole content as a ChapterBean array.
     */
    private List<ChapterBean> readChapters(String chapterListPath) throws Exception {
        if (FILE.isExist(chapterListPath)) {
            String content = FILE.read(chapterListPath);
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONArray array = new JSONObject(content).optJSONObject("body").optJSONObject("detail").optJSONArray("programList");
                    return JSON.parseArray(array.toString(), ChapterBean.class);
                } catch (JSONException e) {
                    return JSON.parseArray(content, ChapterBean.class);
                }
            }
        }
        return null;
    }

    @Deprecated
    private List<ChapterBean> migrateChapters(int bookId, String bookName, int type, String legacyChapterPath) throws Exception {
        if (FILE.isExist(legacyChapterPath)) {
            String content = FILE.read(legacyChapterPath);
            if (!TextUtils.isEmpty(content)) {
                try {
                    String chapterListPath = getPathProvider(type).getMediaPath(String.valueOf(bookId));
                    if (27 == type) {
                        List<ClubAudioItem> audioItems = PluginRely.jsonToArray(content, ClubAudioItem.class);
                        return convertClubAudios(bookId, bookName, audioItems, legacyChapterPath, chapterListPath);
                    } else if (26 == type) {
                        List<MediaChapterItem> chapterItems = ChapterXmlParser.parseChapters(content, 0);
                        return convertMediaChapters(bookId, bookName, chapterItems, legacyChapterPath, chapterListPath);
                    }
                } catch (JSONException e) {
                    return JSON.parseArray(content, ChapterBean.class);
                }
            }
        }
        return null;
    }

    @Deprecated
    private List<ChapterBean> convertMediaChapters(int bookId, String bookName, List<MediaChapterItem> chapterItems, String legacyChapterPath, String chapterListPath) {
        List<ChapterBean> beans = new ArrayList<>();
        for (MediaChapterItem item : chapterItems) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = bookId;
            bean.mChapterId = item.mChapterId;
            bean.mChapterName = item.mChapterName;
            bean.mBookName = bookName;
            bean.mType = 26;
            bean.mDuration = item.getDuration();
            // The boolean free flag becomes 1 or 0 and the size is stored as text, matching
            // ChapterBean's field types.
            bean.isFree = item.mIsFree ? 1 : 0;
            bean.mSize = String.valueOf(item.mSize);
            beans.add(bean);
        }
        // The converted list replaces the legacy file only after every item has been mapped.
        rewriteCacheFile(legacyChapterPath, chapterListPath, JSON.toJSONString(beans));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(beans));
        return beans;
    }

    @Deprecated
    private List<ChapterBean> convertClubAudios(int bookId, String bookName, List<ClubAudioItem> audioItems, String legacyChapterPath, String chapterListPath) {
        List<ChapterBean> beans = new ArrayList<>();
        for (ClubAudioItem item : audioItems) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = bookId;
            bean.mChapterId = item.mAudioId;
            bean.mChapterName = item.mAudioName;
            bean.mBookName = bookName;
            bean.mType = 26;
            bean.mDuration = item.mDuration;
            bean.isFree = item.mIsFree ? 1 : 0;
            bean.mSize = String.valueOf(item.mSize);
            beans.add(bean);
        }
        rewriteCacheFile(legacyChapterPath, chapterListPath, JSON.toJSONString(beans));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(beans));
        return beans;
    }

    @Deprecated
    private static void rewriteCacheFile(String old, String cache, String data) {
        FILE.deleteFileSafe(old);
        File file = FILE.createDirWithFile(cache);
        FILE.writeFile(data.getBytes(), cache);
        new FileCacheTrimmer(file, ".a", MAX_SIZE, MAX_COUNT).trim();
    }

}
