/*
 * Keeps an album's downloaded audio, its token and URL files, and its info files on disk, with
 * every path built by the path provider set in the constructor. Download checks test for each
 * audio's .abk file, and deletions remove either the album's whole files folder plus its info
 * file, or one audio's media, token and temp files. Assets are saved as JSON run through
 * Util.encrypt, plus a separate URL file, and are read back the same way, with a fallback to plain
 * file text. Migration scans the files folder for .abk audio, rewrites each album's _book.info and
 * _chapters.info data as _bk.a and _cp.a files, and trims the .a cache after each write.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.voice.util.FileCacheTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class AlbumFileStore implements AlbumStore {
    /**
     * Size and count limits passed to FileCacheTrimmer, together with the .a suffix, after each
     * info-file write.
     */
    private static final int MAX_SIZE = 1000;
	private static final int MAX_COUNT = 10;
    /**
     * Source of every path used here; the constructor fixes it to AlbumPaths, so all files sit
     * under the work directory's album/ folder.
     */
    private DownloadPathProvider pathProvider;
    
	public AlbumFileStore() {
	    pathProvider = new AlbumPaths();
    }


    @Override
    public boolean isAudioDownloaded(int albumId,int audioId) throws Exception{
        String infoPath = pathProvider.getChapterFilePath(String.valueOf(albumId),audioId);
        return FILE.isExist(infoPath);
    }

    @Override
    public List<Integer> filterDownloaded(int albumId, List<Integer> audios) {
        List<Integer> downloaded = new ArrayList<>();
        for (int audioId : audios) {
            String audioPath = pathProvider.getChapterFilePath(String.valueOf(albumId), audioId);
            if (FILE.isExist(audioPath)) {
                downloaded.add(audioId);
            }
        }
        return downloaded;
    }

    @Override
    public void deleteAlbum(String albumId) {
        String infoPath = pathProvider.getBaseDir() + "info/" + albumId;
        String filePath = pathProvider.getBaseDir() + "files/" + albumId;
        FILE.deleteDirectorySafe(new File(filePath));
        FILE.delete(pathProvider.getAlbumDir(albumId));
        // The id must parse as an int here, or parseInt throws, and by then the files are already
        // deleted.
        if(!StringUtil.isEmpty(albumId)){
			VoicePlayer.getInstance().clearChapterList(26,Integer.parseInt(albumId));
         }
    }

    @Override
    public void deleteAudio(String albumId, int audioId) {
        // Removes the three files an audio can leave behind: the .abk media, the .token asset and
        // the .abk.tmp file beside the media.
        String audioPath = pathProvider.getChapterFilePath(albumId,audioId);
        String infoPath = pathProvider.getAlbumDirByType(albumId,audioId);
        String tempPath = audioPath + ".tmp";
        FILE.delete(audioPath);
        FILE.delete(infoPath);
        FILE.delete(tempPath);
    }
    
    @Override
    public AlbumAssetBean loadAsset(int mAlbumId, int mAudioId) {
        String assetPath = null, tempPath = null;
        AlbumAssetBean asset = null;
        try {
            assetPath = pathProvider.getAlbumDirByType(String.valueOf(mAlbumId),mAudioId);
            tempPath = pathProvider.getTempFilePath(String.valueOf(mAlbumId),mAudioId);
            asset = JsonUtil.fromJson(Util.encrypt(FILE.read(assetPath)),AlbumAssetBean.class);
            // A parsed asset whose ids differ from the requested pair belongs to another audio, so
            // null is returned instead.
            if(asset == null || asset.mAlbumId != mAlbumId || asset.mAudioId != mAudioId)
                return null;
                
            asset.mUrl = Util.encrypt(FILE.read(tempPath));
            
            return asset;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            // Fallback path: with no token file there is nothing to rebuild, so whatever was
            // parsed before the exception, possibly null, is returned.
            if(TextUtils.isEmpty(assetPath)|| !FILE.isExist(assetPath))
                return asset;
            try {
                // Rebuilds the asset from raw file text, taking the whole token file as mToken,
                // the ids from the arguments and token type "3".
                asset = new AlbumAssetBean();
                asset.mToken = FILE.read(assetPath);
                asset.mAlbumId = mAlbumId;
                asset.mAudioId = mAudioId;
                asset.mTokenType = "3";
                if(asset == null || asset.mAlbumId != mAlbumId || asset.mAudioId != mAudioId)
                    return null;
                // A missing .online file still yields the asset, just without a URL.
                if(TextUtils.isEmpty(tempPath)|| !FILE.isExist(tempPath))
                    return asset;
                asset.mUrl = FILE.read(tempPath);
            }catch (Exception ex) {
                LOG.E("log", e.getMessage());
            }
        }

        return asset;
    }

    @Override
    public void saveAsset(AlbumAssetBean asset) {
        if(asset == null) return;
        String tempPath = pathProvider.getTempFilePath(String.valueOf(asset.mAlbumId),asset.mAudioId);
        String assetPath = pathProvider.getAlbumDirByType(String.valueOf(asset.mAlbumId),asset.mAudioId);
        FILE.createDir(tempPath);
        FILE.createDir(assetPath);
        String content = Util.encrypt(JsonUtil.toJson(asset));
        FILE.writeFile(content.getBytes(),assetPath);
        // With a blank URL no .online file is written, so any file left from an earlier save stays
        // in place.
        if(!StringUtil.isBlank(asset.mUrl))
            FILE.writeFile(Util.encrypt(asset.mUrl).getBytes(),tempPath);
    }

    /**
     * 异步刷新专辑信息文件的时间戳并清理缓存，完成后回调
     **/
    @Override
    public void readAlbumInfoAsync(final String albumId, final BatchDownloaderManager.CompletionCallback callback) {
		final String path = pathProvider.getChapterListPath(albumId);
		final File infoFile = new File(path);
		// A new thread is started on every call, so both callback methods run off the caller's
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A missing or empty _bk.a file skips the rewrite and still reports onDone.
				if (infoFile.exists()) {
					String content = FILE.read(path);
					if (!TextUtils.isEmpty(content)) {
						try {
							VoiceAlbumInfo info = PluginRely.jsonToObject(content, VoiceAlbumInfo.class);
							info.timeStamp = System.currentTimeMillis();
							content = JSON.toJSONString(info);
							File tempFile = FILE.createDirWithFile(path);
							FILE.writeFile(content.getBytes(), path);
							FileCacheTrimmer trimmer = new FileCacheTrimmer(tempFile, ".a", MAX_SIZE, MAX_COUNT);
							trimmer.trim();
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
        try{
            List<ClubAlbumItem> albums = scanLegacyAlbums();
            if(albums.isEmpty()) return;
            List<VoiceAlbumInfo> newAlbums = convertAlbums(albums);
            for (VoiceAlbumInfo album : newAlbums) {
                replaceInfoFile(pathProvider.getTempDirByType(album.mVoiceAlbumId),
                        pathProvider.getChapterListPath(String.valueOf(album.mVoiceAlbumId)), JSON.toJSONString(album));
            }
        } catch (Exception ex) {
            LOG.E("log", ex.getMessage());
            LOG.E(TAG,"数据迁移异常 " + ex.getMessage());
        }
    }
    
    public static final String TAG = "b";

    /**
     * Copies each item's fields into a VoiceAlbumInfo, turning the max audio count into a string
     * program total, leaving the author empty and setting the album type to the string "27".
     */
    private List<VoiceAlbumInfo> convertAlbums(List<ClubAlbumItem> albums) {
        List<VoiceAlbumInfo> newAlbums = new ArrayList<>();
        for (ClubAlbumItem album : albums) {
            VoiceAlbumInfo info = new VoiceAlbumInfo();
            info.mVoiceAlbumId = album.mAlbumId;
            info.mAlbumName = album.mAlbumName;
            info.mTotalPrograms = String.valueOf(album.mAudioMaxCount);
            info.mAuthor = "";
            info.mPicUrl = album.mPicUrl;
            info.mPlayer = album.mPlayer;
            info.mCoverPic = album.mCoverPic;

            info.count = album.count;
            info.storageSpace = album.storageSpace;
            info.mAlbumType = String.valueOf(27);
            newAlbums.add(info);
        }
        return newAlbums;
    }

    /**
     * Builds one ChapterBean per audio with type 26, isFree as 1 or 0 and the size as a string,
     * then replaces the album's _chapters.info with a _cp.a file holding that list.
     */
    private void migrateAudios(int mBookId,String mBookName, List<ClubAudioItem> audios) {
        List<ChapterBean> chapters = new ArrayList<>();
        for (ClubAudioItem audio : audios) {
            ChapterBean chapter = new ChapterBean();
            chapter.mBookId = mBookId;
            chapter.mChapterId = audio.mAudioId;
            chapter.mChapterName = audio.mAudioName;
            chapter.mBookName = mBookName;
            chapter.mType = 26;
            chapter.mDuration = audio.mDuration;
            chapter.isFree = audio.mIsFree ? 1 : 0;
            chapter.mSize = String.valueOf(audio.mSize);
            chapters.add(chapter);
        }
        // The chapter array is placed as programList inside a fixed envelope with code 0 and msg
        // success, e.g. {"code":0,...,"programList":[{...},{...}]}}} for two audios.
        String str = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":"+ JSON.toJSONString(chapters)+ "}}}";
        replaceInfoFile(pathProvider.getChapterListPathByType(mBookId),pathProvider.getMediaPath(String.valueOf(mBookId)),str);
        LOG.D(TAG,"迁移节目信息 " + JSON.toJSONString(chapters));
    }

    @Deprecated
    private static void replaceInfoFile(String oldFilePath, String newFilePath, String newContent) {
        FILE.deleteFileSafe(oldFilePath);
        File tempFile = FILE.createDirWithFile(newFilePath);
        FILE.writeFile(newContent.getBytes(), newFilePath);
		FileCacheTrimmer trimmer = new FileCacheTrimmer(tempFile, ".a", MAX_SIZE, MAX_COUNT);
        trimmer.trim();
    }

    @Deprecated
    private List<ClubAlbumItem> scanLegacyAlbums() throws Exception{
        List<ClubAlbumItem> albumList = new ArrayList<>();
        String dirPath = pathProvider.getTempDir();
        if (!FILE.isDirExist(dirPath))
            return albumList;
        File baseDir = new File(dirPath);
        Map<Integer,List<Integer>> mapList = new LinkedHashMap<>();
        for (File audioDir : baseDir.listFiles()) {
            if (!FILE.isDirExist(audioDir.getAbsolutePath()))
                continue;
            List<Integer> audioList = new ArrayList<>();
            for (File file : audioDir.listFiles()) {
                if (!FILE.isExist(file.getAbsolutePath()) || StringUtil.isEmpty(file.getName()) || !file.getName().endsWith(".abk"))
                    continue;
                    
                // The name before the last dot must be an integer, e.g. 12.abk gives 12; any other
                // name throws and aborts the whole scan.
                int aid = Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf(".")));
                audioList.add(aid);
            }
            // Folder names must also parse as integers, or the scan throws.
            if(!StringUtil.isEmpty(audioDir.getName())){
                int  bid = Integer.parseInt(audioDir.getName());
                mapList.put(bid, audioList);
            }
        }
        if(mapList.isEmpty()) return albumList;
        for (Map.Entry<Integer, List<Integer>> entry : mapList.entrySet()) {
            String path = pathProvider.getTempDirByType(entry.getKey());
            ClubAlbumItem album = readLegacyAlbum(path);
            // Albums whose _book.info is missing, empty or unparsable are skipped, as are those
            // whose _chapters.info has no content.
            if(album == null) continue;
            List<ClubAudioItem> audios = readLegacyAudios(pathProvider.getChapterListPathByType(album.mAlbumId));
            if(audios == null) continue;
            migrateAudios(album.mAlbumId,album.mAlbumName, audios);
            // Example: .abk files of 3 MB and 5 MB give count 2 and storageSpace 8 MB; a listed
            // file that no longer exists adds 0, since File.length returns 0 for it.
            long storageSpace = 0;
            for (int audioId : entry.getValue()) {
                String filePath = pathProvider.getChapterFilePath(String.valueOf(album.mAlbumId),audioId);
                File file = new File(filePath);
                storageSpace += file.length();
            }
            album.count = entry.getValue().size();
            album.storageSpace = storageSpace;

            albumList.add(album);
        }
        return albumList;
    }

    @Deprecated
    private ClubAlbumItem readLegacyAlbum(String path) {
        File file = new File(path);

        if (file.exists()) {
            String content = FILE.read(path);
            if (!TextUtils.isEmpty(content)) {
                try {
                    ClubAlbumItem albumItem = PluginRely.jsonToObject(content, ClubAlbumItem.class);
                    return albumItem;
                } catch (JSONCodeException | JSONException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
        return null;
    }

    @Deprecated
    private List<ClubAudioItem> readLegacyAudios(String path) throws JSONCodeException, JSONException {
        String content = FILE.read(path);
        if (!TextUtils.isEmpty(content)) {
            List<ClubAudioItem> audios = PluginRely.jsonToArray(content, ClubAudioItem.class);
            return audios;
        }
        return null;
    }

}
