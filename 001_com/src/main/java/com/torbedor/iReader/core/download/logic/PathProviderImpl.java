/*
 * Maps album and chapter ids to file paths under a "ting/" folder inside the plugin work
 * directory. Per-album media files go under "files/<albumId>/" and metadata under "info/". Most
 * methods only join strings and touch no files. getChapterListIds, getAllAlbumIds and
 * getLegacyAlbumIds list folders, and getMediaPathByType may create the "cover" folder. The class
 * keeps no state, so every path is rebuilt from getBaseDir on each call.
 */
package com.torbedor.iReader.core.download.logic;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.PluginRely;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PathProviderImpl implements DownloadPathProvider {
    PathProviderImpl() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String getBaseDir() {
        return PluginRely.getWorkDir() + "ting/";
    }

    @Override
    public String getAlbumDirByType(String albumId, int audioId) {
        // Despite the name, this returns a file path, not a folder. VoiceAlbumCacheImpl.saveAsset
        // writes the encoded asset JSON for one audio to this ".token" file.
        return getBaseDir() + "files/" + albumId + "/" + audioId + ".token";
    }

    @Override
    public String getTempFilePath(String albumId, int audioId) {
        // saveAsset writes the encoded URL of the audio to this ".online2" file, next to the
        // ".token" file in the same album folder.
        return getBaseDir() + "files/" + albumId + "/" + audioId + ".online2";
    }

    @Override
    public String getBaseDirByType(int type) {
        // The int is used directly in the file name, so type 7 gives
        // ".../ting/info/7_playtasker.info".
        return getBaseDir() + "info/" + type + "_playtasker.info";
    }

    @Override
    public String getAlbumDir(String albumId) {
        return getBaseDir() + "info/" + albumId + "_playtasker.i";
    }

    @Override
    public String getChapterFilePath(String albumId, int chapterId) {
        return getBaseDir() + "files/" + albumId + "/" + chapterId + ".abk";
    }

    @Override
    public String getMediaFilePath(String albumId, int chapterId) {
        // Equals getChapterFilePath plus ".tmp". VoiceAlbumCacheImpl.deleteAudio builds the same path by hand.
        return getBaseDir() + "files/" + albumId + "/" + chapterId + ".abk.tmp";
    }

    @Override
    public List<Integer> getChapterListIds(String albumId) {
        List<Integer> chapterIds = new ArrayList<>();
        // For album "12" this scans ".../ting/files/12", the folder deleteAlbum removes.
        String rootPath2 = getBaseDir() + "files/" + albumId;
        File bookRoot = new File(rootPath2);
        // A missing album folder, or a plain file in its place, yields an empty list.
        if (!bookRoot.isDirectory()) {
            return chapterIds;
        }
        // 以bookid为文件夹名称
        for (File file : bookRoot.listFiles()) {
            // 以.abk为音频文件的后缀名
            if (file.getName().endsWith(".abk")) {
                // "305.abk" gives 305; ".abk.tmp" partials do not match the suffix. A stem that is
                // not an integer makes parseInt throw NumberFormatException out of this method.
                chapterIds.add(Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf("."))));
            }
        }
        return chapterIds;
    }

    @Override
    public String getTempDir() {
        return getBaseDir() + "files/";
    }

    @Override
    public String getChapterListPath(String albumId) {
        return getBaseDir() + "info/" + albumId + "_bk.a";
    }

    @Deprecated
    @Override
    public String getTempDirByType(int type) {
        return getBaseDir() + "info/" + type + "_book.info";
    }

    @Override
    public List<String> getAllAlbumIds() {
        List<String> infos = new ArrayList<>();
        String rootPath2 = getBaseDir() + "info/";
        File infoRoot = new File(rootPath2);
        if (!infoRoot.isDirectory()) {
            return infos;
        }
        for (File file : infoRoot.listFiles()) {
            if (file.getName().endsWith("_bk.a")) {
                // The list holds full paths such as ".../ting/info/5_bk.a", not bare ids.
                infos.add(file.getPath());
            }
        }
        return infos;
    }

    @Deprecated
    @Override
    public List<String> getLegacyAlbumIds() {
        List<String> infos = new ArrayList<>();
        String rootPath2 = getBaseDir() + "info/";
        File infoRoot = new File(rootPath2);
        if (!infoRoot.isDirectory()) {
            return infos;
        }
        for (File file : infoRoot.listFiles()) {
            // Matches the older "_book.info" naming that getTempDirByType produces, and again
            // returns full paths.
            if (file.getName().endsWith("_book.info")) {
                infos.add(file.getPath());
            }
        }
        return infos;
    }

    @Override
    public String getMediaPath(String albumId) {
        return getBaseDir() + "info/" + albumId + "_cp.a";
    }

    @Deprecated
    @Override
    public String getChapterListPathByType(int type) {
        return getBaseDir() + "info/" + type + "_chapters.info";
    }

    @Override
    public String getMediaPathByType(int type) {
        // The "cover" folder is made on demand so that a caller can write the returned ".jpg" path
        // into it.
        File file = new File(getBaseDir() + "cover");
        if (!file.exists()) {
            file.mkdir();
        }
        return getBaseDir() + "cover/" + type + ".jpg";
    }

    @Deprecated
    @Override
    public String getLegacyDir() {
        return getBaseDir() + "downlist.info";
    }
}
