/*
 * Keeps downloaded voice-album data on disk through a PathProviderImpl. It checks and deletes
 * chapter audio, and saves and loads per-audio asset records: the asset JSON plus its URL, both
 * passed through Util.encrypt. It also handles album info files. readAlbumInfoAsync re-stamps an
 * album info file on a new thread and reports through the callback. migrateLegacyData turns the
 * older layout into new info files: collectOldBooks and migrateChapters read it, then toAlbumInfos
 * and writeInfoFile produce the output. Each info write ends with a FileCacheTrimmer run over ".a"
 * files, using MAX_SIZE and MAX_COUNT.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.entity.MediaDataResult;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.voice.util.FileCacheTrimmer;

import app.relation.ChapterXmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class VoiceAlbumCacheImpl implements AlbumStore {
    public static final String TAG = "k";
    protected MediaDataResult mediaDataResult;

    /**
     * MAX_SIZE and MAX_COUNT are passed only to FileCacheTrimmer, after an info file is written.
     */
    private static final int MAX_SIZE = 1000;
    private static final int MAX_COUNT = 10;
    private static Object LOCK = new Object();
    private DownloadPathProvider pathProvider;

    public VoiceAlbumCacheImpl(){
        this.pathProvider = new PathProviderImpl();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public boolean isAudioDownloaded(int albumId, int chapterId) throws Exception {
        // Only the finished ".abk" file counts; a ".abk.tmp" partial alone reports false.
        return FILE.isExist(pathProvider.getChapterFilePath(String.valueOf(albumId),chapterId));
    }

    @Override
    public List<Integer> filterDownloaded(int albumId, List<Integer> chapterIds) {
        // Keeps the caller's order and any duplicate ids that exist on disk.
        List<Integer> result = new ArrayList<>();
        for (int chapterId : chapterIds) {
            if (FILE.isExist(pathProvider.getChapterFilePath(String.valueOf(albumId), chapterId))) {
                result.add(chapterId);
            }
        }
        return result;
    }

    @Override
    public void deleteAlbum(String albumId) {
        // Removes the whole media folder of the album, then its "_playtasker.i" info file.
        String albumPath = pathProvider.getBaseDir() + "files/" + albumId;
        File file = new File(albumPath);
        FILE.deleteDirectorySafe(file);
        FILE.delete(pathProvider.getAlbumDir(albumId));
        // The empty check keeps parseInt away from "". A non-numeric id still throws, but only
        // after the files are deleted. 26 is the same album type written by toAlbumInfos and
        // migrateChapters.
        if(!StringUtil.isEmpty(albumId)){
            VoicePlayer.getInstance().clearChapterList(26,Integer.parseInt(albumId));
        }
    }

    @Override
    public void deleteAudio(String albumId, int chapterId) {
        String chapterPath = pathProvider.getChapterFilePath(albumId,chapterId);
        // Removes the ".token" asset record along with the audio file and its ".tmp" partial.
        String albumDir = pathProvider.getAlbumDirByType(albumId,chapterId);
        String tmpPath = chapterPath + ".tmp";
        FILE.delete(chapterPath);
        FILE.delete(albumDir);
        FILE.delete(tmpPath);


    }

    @Override
    public AlbumAssetBean loadAsset(int mAlbumId, int mAudioId) {
        AlbumAssetBean bean = null;
        String path = null;
        String filePath = null;
        try {
            path = pathProvider.getAlbumDirByType(String.valueOf(mAlbumId), mAudioId);
            filePath = pathProvider.getTempFilePath(String.valueOf(mAlbumId), mAudioId);
            // The stored text goes through Util.encrypt, the same call saveAsset uses when
            // writing, before it is parsed as JSON.
            bean = JsonUtil.fromJson(Util.encrypt(FILE.read(path)), AlbumAssetBean.class);
            // A record whose ids differ from the request, or that does not parse, gives null
            // rather than another audio's asset.
            if (bean == null || bean.mAlbumId != mAlbumId || bean.mAudioId != mAudioId) {
                return null;
            }
            bean.mUrl = Util.encrypt(FILE.read(filePath));
        } catch (Exception e) {
            // After any failure, an existing ".token" file is read back as a raw token with type
            // "3". The ".online2" file, if present, becomes the raw URL without Util.encrypt.
            LOG.E("log", e.getMessage());
            if (!TextUtils.isEmpty(path) && FILE.isExist(path)) {
                try {
                    bean = new AlbumAssetBean();
                    bean.mToken = FILE.read(path);
                    bean.mAlbumId = mAlbumId;
                    bean.mAudioId = mAudioId;
                    bean.mTokenType = "3";
                    if (bean == null || bean.mAlbumId != mAlbumId || bean.mAudioId != mAudioId) {
                        return null;
                    }
                    if (!TextUtils.isEmpty(filePath) && FILE.isExist(filePath)) {
                        bean.mUrl = FILE.read(filePath);
                    }
                } catch (Exception ignored) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
        return bean;
    }

    @Override
    public void saveAsset(AlbumAssetBean bean) {
        if (bean == null) {
            return;
        }
        String tempFilePath = pathProvider.getTempFilePath(String.valueOf(bean.mAlbumId), bean.mAudioId);
        String dirPath = pathProvider.getAlbumDirByType(String.valueOf(bean.mAlbumId), bean.mAudioId);
        FILE.createDir(tempFilePath);
        FILE.createDir(dirPath);
        // The whole bean is stored in the ".token" file. The URL file is written only for a
        // non-blank URL, so loadAsset may find no ".online2" file.
        FILE.writeFile(Util.encrypt(JsonUtil.toJson(bean)).getBytes(), dirPath);
        if (!StringUtil.isBlank(bean.mUrl)) {
            FILE.writeFile(Util.encrypt(bean.mUrl).getBytes(), tempFilePath);
        }
    }

    @Override
    public void readAlbumInfoAsync(String path, BatchDownloaderManager.CompletionCallback callback) {
        // The argument is an album id: "5" resolves to ".../ting/info/5_bk.a".
        String infoPath = pathProvider.getChapterListPath(path);
        File infoFile = new File(infoPath);
        new Thread(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                // A missing or empty info file skips the rewrite and still ends with onDone.
                if (infoFile.exists()) {
                    String json = FILE.read(infoPath);
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            VoiceAlbumInfo info = PluginRely.jsonToObject(json, VoiceAlbumInfo.class);
                            // Only the timestamp changes; the JSON is written back to the same
                            // path and then trimmed.
                            info.timeStamp = System.currentTimeMillis();
                            String jsonText = JSON.toJSONString(info);
                            File file = FILE.createDirWithFile(infoPath);
                            FILE.writeFile(jsonText.getBytes(), infoPath);
                            new FileCacheTrimmer(file, ".a", MAX_SIZE, MAX_COUNT).trim();
                        } catch (JSONCodeException | JSONException e) {
                            LOG.E("log", e.getMessage());
                            callback.onFinished();
                            return;
                        }
                    }
                }
                callback.onDone();
            }
        }).start();

    }

    @Override
    public void migrateLegacyData() {
        try {
            // step 1: 收集之前下载的目录
            List<MediaBookItem> books = collectOldBooks();
            // With no old books found, nothing is written or deleted.
            if(books.isEmpty()){
                return;
            }

            List<VoiceAlbumInfo> albumInfos = toAlbumInfos(books);

            for (VoiceAlbumInfo albumInfo : albumInfos) {
                // For each book, the old "<id>_book.info" file is deleted and "<id>_bk.a" is
                // written with the album JSON. An exception anywhere stops the remaining books and
                // is only logged.
                String tempFile = pathProvider.getTempDirByType(albumInfo.mVoiceAlbumId);
                String infoPath = pathProvider.getChapterListPath(String.valueOf(albumInfo.mVoiceAlbumId));
                writeInfoFile(tempFile, infoPath, JSON.toJSONString(albumInfo));
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            LOG.E(TAG, "数据迁移异常 " + e.getMessage());
        }
    }

    /**
     * Maps each legacy book one to one. The cover picture reuses mPicUrl, and the album type is
     * set to "26".
     */
    private List<VoiceAlbumInfo> toAlbumInfos(List<MediaBookItem> books) {
        List<VoiceAlbumInfo> albumInfos = new ArrayList<>();
        for (MediaBookItem book : books) {
            VoiceAlbumInfo albumInfo = new VoiceAlbumInfo();
            albumInfo.mVoiceAlbumId = book.mBookId;
            albumInfo.mAlbumName = book.mBookName;
            albumInfo.mTotalPrograms = String.valueOf(book.mChapterCount);
            albumInfo.mAuthor = book.mAuthor;
            albumInfo.mPicUrl = book.mPicUrl;
            albumInfo.mPlayer = book.mPlayer;
            albumInfo.mCoverPic = book.mPicUrl;
            albumInfo.count = book.count;
            albumInfo.storageSpace = book.storageSpace;
            albumInfo.mAlbumType = String.valueOf(26);
            albumInfos.add(albumInfo);
        }
        return albumInfos;
    }

    private void migrateChapters(int bookId, String bookName, List<MediaChapterItem> items) {
        List<ChapterBean> chapterBeanList = new ArrayList<>();
        for (MediaChapterItem item : items) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = bookId;
            bean.mChapterId = item.mChapterId;
            bean.mChapterName = item.mChapterName;
            bean.mBookName = bookName;
            bean.mType = 26;
            bean.mDuration = item.getDuration();
            bean.isFree = item.mIsFree ? 1 : 0;
            bean.mSize = String.valueOf(item.mSize);
            chapterBeanList.add(bean);
        }


        // Wraps the chapter list in a response-shaped JSON with code 0 and the list under
        // body.detail.programList.
        String result = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":"+ JSON.toJSONString(chapterBeanList) +"}}}";


        // The old "<id>_chapters.info" file is deleted and the new list goes to "<id>_cp.a".
        String chapterListPath = pathProvider.getChapterListPathByType(bookId);
        String mediaPath = pathProvider.getMediaPath(String.valueOf(bookId));
        writeInfoFile(chapterListPath, mediaPath, result);

        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(chapterBeanList));
    }


    @Deprecated
    private static void writeInfoFile(String tempFile, String infoPath, String result) {
        FILE.deleteFileSafe(tempFile);
        File file = FILE.createDirWithFile(infoPath);
        FILE.writeFile(result.getBytes(), infoPath);
        new FileCacheTrimmer(file, ".a", MAX_SIZE, MAX_COUNT).trim();
    }


    @Deprecated
    private List<MediaBookItem> collectOldBooks() throws Exception {
        List<MediaBookItem> books = new ArrayList<>();
        String rootPath = pathProvider.getTempDir();
        // Scans ".../ting/files/", where each subfolder is one legacy book.
        boolean canMediaPlay = FILE.isDirExist(rootPath);
        if (!canMediaPlay) {
            return books;
        }
        File root = new File(rootPath);
        Map<Integer, List<Integer>> bookid2chapters = new LinkedHashMap<>();
        // 收集每本书缓存到本地的章节
        for (File f : root.listFiles()) {
            String rootPath2 = f.getAbsolutePath();
            boolean canMediaPlay2 = FILE.isDirExist(rootPath2);
            if (!canMediaPlay2) {
                continue;
            }
            List<Integer> chapterIds = new ArrayList<>();
            // 以bookid为文件夹名称
            for (File file : f.listFiles()) {
                String chapterPath = file.getAbsolutePath();
                boolean chapterExist = FILE.isExist(chapterPath);
                if (!chapterExist) {
                    continue;
                }
                // 以.abk为音频文件的后缀名
                if (!StringUtil.isEmpty(file.getName()) && file.getName().endsWith(".abk")) {
                    // "17.abk" records chapter 17. A stem that is not numeric throws, and so
                    // aborts the whole migration.
                    chapterIds.add(Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf("."))));
                }
            }
            // Every folder is recorded under its name parsed as an int, even with no ".abk" files,
            // in which case count becomes 0. A non-numeric folder name throws here.
            if (!StringUtil.isEmpty(f.getName())) {
                bookid2chapters.put(Integer.parseInt(f.getName()), chapterIds);
            }
        }

        if (bookid2chapters.isEmpty()) {
            return books;
        }
        // 收集每本书的信息
        for (Map.Entry<Integer, List<Integer>> entry : bookid2chapters.entrySet()) {
            // Books whose info file is missing, empty or unparseable are skipped, and their
            // chapters are not migrated.
            MediaBookItem book = readBookItem(pathProvider.getTempDirByType(entry.getKey()));
            if (book == null) {
                continue;
            }

            List<MediaChapterItem> items = readChapterItems(pathProvider.getChapterListPathByType(book.mBookId), book.mFreeChapterNum);
            if (items == null) {
                continue;
            }

            // 转变数据结构并存到文件中
            migrateChapters(book.mBookId, book.mBookName, items);

            // 记录书在本地的大小
            long bookStorageSpace = 0;
            // Sums the sizes of the chapter files found earlier; three files of 1048576 bytes give
            // 3145728. The path uses mBookId from the info file, and a missing file adds 0.
            for (int chapterId : entry.getValue()) {
                String chapterPath = pathProvider.getChapterFilePath(String.valueOf(book.mBookId),chapterId);
                File file = new File(chapterPath);
                bookStorageSpace += file.length();
            }
            book.count = entry.getValue().size();//下载章节个数
            book.storageSpace = bookStorageSpace;
            books.add(book);
        }
        return books;
    }

    @Deprecated
    private MediaBookItem readBookItem(String path) {
        // Gives null for a missing file, empty content or JSON that does not parse.
        MediaBookItem book = null;
        boolean exist = new File(path).exists();
        if (!exist) {
            return book;
        }

        String result = FILE.read(path);
        if (TextUtils.isEmpty(result)) {
            return book;
        }
        try {
            book = PluginRely.jsonToObject(result, MediaBookItem.class);
        } catch (JSONCodeException | JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return book;
    }

    @Deprecated
    private List<MediaChapterItem> readChapterItems(String path, int freeChapterNum) throws JSONCodeException, JSONException {
        List<MediaChapterItem> items = null;
        if (FILE.isExist(path)) {
            try {
                // freeChapterNum is forwarded to the parser. A parse failure deletes the file and
                // returns null, so collectOldBooks skips that book.
                items = ChapterXmlParser.parseChapters(FILE.read(path), freeChapterNum);
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
                FILE.delete(path);
            }
        }
        return items;
    }
}
