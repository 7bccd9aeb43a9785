/*
 * Builds every download path from one base folder, album/ under the plugin work directory.
 * files/<albumId>/ holds each audio's media, token and URL files, info/ holds per-album info files
 * told apart by their suffix, and cover/ holds JPEG covers. Most methods only join strings; the
 * two list methods scan a folder, and the cover method may also create the cover folder.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.plugin.PluginRely;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class AlbumPaths implements DownloadPathProvider {
    
    public AlbumPaths() {

    }

    @Override
    public String getBaseDir() {
        // Every other path here is built on this value, so changing it moves all stored downloads.
        return PluginRely.getWorkDir() + "album/";
    }

    /**
     * 获得某专辑音频的token文件路径
     *
     * @param bookId 专辑的ID
     * @param who 音频的ID
     * @return 文件路径
     */
    @Override
    public String getAlbumDirByType(String bookId,int who) {
        // Example: bookId "12" and who 5 give <base>files/12/5.token.
        return getBaseDir() + "files/" + bookId + "/" + who + ".token";
    }

    /**
     * 获得保存音频地址的文件路径
     *
     * @param id 专辑的ID
     * @param who 音频的ID
     * @return 文件路径
     */
    @Override
    public String getTempFilePath(String id,int who) {
        return getBaseDir() + "files/" + id + "/" + who + ".online";
    }

    /**
     * 获得专辑概要信息
     *
     * @param id 专辑的ID
     * @return 文件路径
     */
    @Override
    public String getBaseDirByType(int id) {
        return getBaseDir() + "info/" + id + "_playtasker.info";
    }

    /**
     * 获得剧集概要信息
     * @param id   专辑的ID
     */
    @Override
    public String getAlbumDir(String id) {
        return getBaseDir() + "info/" + id + "_playtasker.i";
    }

    /**
     * 音频文件路径
     *
     * @param id 专辑的ID
     * @param who 音频的ID
     * @return 文件路径
     */
    @Override
    public String getChapterFilePath(String id,int who) {
        // Example: id "12" and who 5 give <base>files/12/5.abk; getMediaFilePath adds .tmp to this
        // same name.
        String path = getBaseDir() + "files/" + id + "/" + who + ".abk";
        return path;
    }

    @Override
    public String getMediaFilePath(String id, int who) {
        String path = getBaseDir() + "files/" + id + "/" + who + ".abk.tmp";
        return path;
    }

    /**
     * 列出某专辑下载下来的所有音频名字，不包含格式名和点
     *
     * @param id 专辑的ID
     * @return 文件名集合
     */
    @Override
    public List<Integer> getChapterListIds(String id) {
        // A missing folder gives an empty list. Each .abk name is cut at its last dot and parsed,
        // so 5.abk gives 5, and a non-numeric name throws NumberFormatException.
        List<Integer> ids = new ArrayList<Integer>();
        String path = getBaseDir() + "files/" + id;
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return ids;
        }

        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".abk")) {
                ids.add(Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf("."))));
            }
        }
        return ids;
    }

    @Override
    public String getTempDir() {
        return getBaseDir() + "files/";
    }
    
    @Override
    public String getChapterListPath(String id) {
        // Example: id "12" gives <base>info/12_bk.a, the file getAllAlbumIds lists and
        // readAlbumInfoAsync rewrites.
        return getBaseDir() + "info/" + id + "_bk.a";
    }
    @Override
    @Deprecated
    public String getTempDirByType(int id) {
        return getBaseDir() + "info/" + id + "_book.info";
    }

    @Override
    @Deprecated
    public String getChapterListPathByType(int id) {
        return getBaseDir() + "info/" + id + "_chapters.info";
    }

    @Override
    @Deprecated
    public String getLegacyDir() {
        return getBaseDir() + "downlist.info";
    }
    
    @Override
    public String getMediaPath(String id) {
        return getBaseDir() + "info/" + id + "_cp.a";
    }
    
    @Override
    public List<String> getAllAlbumIds() {
        // Returns the full paths of the _bk.a files in info/, not bare ids; empty when info/ does
        // not exist.
        List<String> paths = new ArrayList<String>();
        String path = getBaseDir() + "info/";
        File dir = new File(path);
        if (!dir.isDirectory()) return paths;

        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.getName().endsWith("_bk.a")) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    @Override
    @Deprecated
    public List<String> getLegacyAlbumIds() {
        // Same scan as getAllAlbumIds, but it matches _book.info files.
        List<String> paths = new ArrayList<String>();
        String path = getBaseDir() + "info/";
        File dir = new File(path);
        if (!dir.isDirectory()) return paths;

        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.getName().endsWith("_book.info")) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    @Override
    public String getMediaPathByType(int albumId) {
        // mkdir creates only the last folder, so the base folder must already exist; the returned
        // path is cover/<albumId>.jpg either way.
        File dir = new File(getBaseDir() + "cover");
        if(!dir.exists()){
            dir.mkdir();
        }
        return getBaseDir() + "cover/" + albumId +".jpg";
    }
}
