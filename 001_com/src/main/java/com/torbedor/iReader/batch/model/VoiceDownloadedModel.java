/*
 * Builds the list of fully downloaded voice albums by scanning the temp directories of download
 * types 27 and 26 on disk, reading each album's chapter-list file as JSON and adding up its
 * chapter file sizes. loadBookList() rebuilds albumList from disk, and the overload updates that
 * same list in place for one newly finished chapter, falling back to a full rebuild when no list
 * exists yet. Successful loads and delete outcomes are posted to the listener through the
 * application handler, and deletes run on a new thread. albumList is the shared state and is saved
 * into a Bundle under the key "data".
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class VoiceDownloadedModel extends DownloadedModel<VoiceAlbumInfo> {
    private IDownloadListener<VoiceAlbumInfo> listener;
    /**
     * Null until the first load; after that it is the same list object the listener received, so
     * the incremental overload changes what the listener already holds.
     */
    private List<VoiceAlbumInfo> albumList;//当前维护的书籍
    public static final String TAG = "VoiceDownloadedModel";

    public VoiceDownloadedModel(IDownloadListener<VoiceAlbumInfo> listener) {
        this.listener = listener;
    }

    @Override
    public void loadBookList() {
        try {
            // Both types go into one list and are then sorted by VoiceAlbumInfo's own ordering, so
            // the order in which they are added does not matter.
            final List<VoiceAlbumInfo> albums = loadAlbumsByType(27);
            albums.addAll(loadAlbumsByType(26));
            Collections.sort(albums);
            long size = 0;
            for (VoiceAlbumInfo album : albums) {
                // Every album's check status is reset to 0 on each reload, so any selection made
                // before the reload is dropped.
                album.setCheckStatus(0);
                size += album.storageSpace;
            }
            // Assigned before the post so the incremental overload can find this list even if the
            // posted callback has not run yet.
            albumList = albums;
            final String sizeText = Util.fastFileSizeToM(size);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(albums, sizeText);
                }
            });
        } catch (Exception e1) {
            // A failure (for example a non-numeric directory name) is reported directly on the
            // calling thread, not posted, and albumList keeps its previous value.
            LOG.e(e1);
            listener.onLoadBookListFailed(e1);
        }
    }

    /**
     * Adds one downloaded chapter to the maintained album list and reports the updated list.
     */
    public void loadBookList(String albumId, int chapterId, int type) {
        // An empty album id returns with no listener callback at all.
        if (StringUtil.isEmpty(albumId)) {
            return;
        }
        if (albumList != null) {
            VoiceAlbumInfo info = null;
            // Linear search by book id; only the first album with that id is updated.
            for (int i = 0; i < albumList.size(); i++) {
                if (albumList.get(i).getBookId().equals(albumId)) {
                    info = albumList.get(i);
                    break;
                }
            }
            // The album is new to the list, so its info is read from its chapter-list file; read
            // or parse failures are swallowed and end the method with no callback.
            if (info == null) {
                try {
                    info = loadAlbumInfo(Integer.parseInt(albumId), type);
                } catch (Exception e) {

                }
                if (info == null) {
                    return;
                }
                // The type is recorded so that a later delete can pick the matching file manager.
                info.mAlbumType = String.valueOf(type);
                albumList.add(info);
            }
            String chapterUrl = DownloadTaskMigrator.getInstance().getPathProvider(type).getChapterFilePath(albumId, chapterId);
            File file = new File(chapterUrl);
            // The count goes up by one even if the chapter file is missing, because File.length()
            // returns 0 in that case and only the size stays unchanged.
            info.count += 1;
            info.storageSpace += file.length();
        } else {
            // With no list yet, a full rebuild runs and posts its own callback; execution then
            // continues below and posts a second callback with the rebuilt list.
            loadBookList();
        }
        long size = 0;
        if (albumList == null) {
            // Reached when the full rebuild failed, so the listener gets an empty list with size
            // text for 0 bytes.
            albumList = new ArrayList<VoiceAlbumInfo>();
        }
        Collections.sort(albumList);
        for (VoiceAlbumInfo album : albumList) {
            album.setCheckStatus(0);
            // The total covers all albums, for example three albums of 10, 20 and 30 MB give 60 MB
            // before formatting.
            size += album.storageSpace;
        }
        final String sizeText = Util.fastFileSizeToM(size);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadBookList(albumList, sizeText);
            }
        });
    }

    @Override
    public void deleteBookList(final List<VoiceAlbumInfo> albums) {
        if (albums == null || albums.isEmpty()) {
            return;
        }
        // Deletion runs on a new thread; each album is tried even after an earlier one fails, and
        // a single success or failure callback covers the whole batch. albumList itself is not
        // changed here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isError = false;
                for (VoiceAlbumInfo album : albums) {
                    try {
                        if (TextUtils.isEmpty(album.mAlbumType)) {
                            // An album with no recorded type cannot be mapped to a file manager,
                            // so it counts as a failure and is skipped.
                            isError = true;
                            continue;
                        }
                        DownloadTaskMigrator.getInstance().getFileManager(Integer.parseInt(album.mAlbumType)).deleteAlbum(String.valueOf(album.mVoiceAlbumId));
                    } catch (Exception e) {
                        isError = true;
                        continue;
                    }
                }
                // The flag is copied into a final local so the posted Runnable can read it.
                final boolean failed = isError;
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!failed) {
                            listener.deleteSuccessful();
                        } else {
                            listener.deleteFailed();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void deleteBook(final VoiceAlbumInfo album) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a type no file manager can be chosen, so failure is posted and nothing
                // is deleted.
                if (TextUtils.isEmpty(album.mAlbumType)) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.deleteFailed();
                        }
                    });
                    return;
                }
                try {
                    DownloadTaskMigrator.getInstance().getFileManager(Integer.parseInt(album.mAlbumType)).deleteAlbum(String.valueOf(album.mVoiceAlbumId));
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.deleteSuccessful();
                        }
                    });
                } catch (Exception e) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.deleteFailed();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (albumList != null) {
            // The cast holds because both code paths that assign albumList produce an ArrayList.
            savedInstanceState.putSerializable("data", (ArrayList<VoiceAlbumInfo>) albumList);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<VoiceAlbumInfo> restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        return (List<VoiceAlbumInfo>) savedInstanceState.getSerializable("data");
    }

    /**
     * Expects the temp dir to hold one folder per album named by its integer id, each holding
     * chapter files named "<chapterId>.abk", for example "1203/45.abk" gives album 1203 with
     * chapter 45. A non-numeric folder or chapter name makes Integer.parseInt throw, which aborts
     * the whole load.
     */
    private List<VoiceAlbumInfo> loadAlbumsByType(int type) throws Exception {
        List<VoiceAlbumInfo> doneAlbumList = new ArrayList<VoiceAlbumInfo>();
        String url = DownloadTaskMigrator.getInstance().getPathProvider(type).getTempDir();
        if (!FILE.isDirExist(url)) {
            return doneAlbumList;
        }
        File file = new File(url);
        // LinkedHashMap keeps the directory listing order until the caller sorts.
        Map<Integer, List<Integer>> albums = new LinkedHashMap<>();
        File[] listFiles = file.listFiles();
        List<Integer> chapterIds;
        for (File albumFile : listFiles) {
            if (FILE.isDirExist(albumFile.getAbsolutePath())) {
                chapterIds = new ArrayList<>();
                for (File chapterFileItem : albumFile.listFiles()) {
                    if (FILE.isExist(chapterFileItem.getAbsolutePath()) && !StringUtil.isEmpty(chapterFileItem.getName()) && chapterFileItem.getName().endsWith(".abk")) {
                        chapterIds.add(Integer.parseInt(chapterFileItem.getName().substring(0, chapterFileItem.getName().lastIndexOf("."))));
                    }
                }
                // Folders with no .abk chapter are left out.
                if (!StringUtil.isEmpty(albumFile.getName()) && !chapterIds.isEmpty()) {
                    albums.put(Integer.parseInt(albumFile.getName()), chapterIds);
                }
            }
        }
        if (albums.isEmpty()) {
            return doneAlbumList;
        }
        for (Map.Entry<Integer, List<Integer>> album : albums.entrySet()) {
            // Albums whose chapter-list file is missing, empty or unparsable are skipped.
            VoiceAlbumInfo info = loadAlbumInfo(album.getKey(), type);
            if (info == null) {
                continue;
            }
            long size = 0;
            Iterator<Integer> iterator = album.getValue().iterator();
            while (iterator.hasNext()) {
                int chapterId = iterator.next();
                // Sizes are read from the path provider's chapter path for each scanned id, not
                // from the scanned File objects.
                String VoiceChapUrl = DownloadTaskMigrator.getInstance().getPathProvider(type).getChapterFilePath(String.valueOf(info.mVoiceAlbumId), chapterId);
                File chapterFileItem = new File(VoiceChapUrl);
                size += chapterFileItem.length();
            }
            info.count = album.getValue().size();
            info.storageSpace = size;
            info.mAlbumType = String.valueOf(type);
            doneAlbumList.add(info);
        }
        return doneAlbumList;
    }

    private VoiceAlbumInfo loadAlbumInfo(int albumId, int type) {
        // The album's metadata is the JSON chapter-list file; this returns null when it is
        // missing, empty or fails to parse.
        String mVoiceAlbumInfo = DownloadTaskMigrator.getInstance().getPathProvider(type).getChapterListPath(String.valueOf(albumId));
        File AlbumFile = new File(mVoiceAlbumInfo);
        if (!AlbumFile.exists()) {
            return null;
        }
        String mInfo = FILE.read(mVoiceAlbumInfo);
        if (TextUtils.isEmpty(mInfo)) {
            return null;
        }
        try {
            return PluginRely.jsonToObject(mInfo, VoiceAlbumInfo.class);
        } catch (JSONCodeException e) {
            LOG.e(e);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return null;
    }


}
