/*
 * Describes where one content type keeps its downloads, covering base, album, temp, media and
 * chapter-list locations keyed by album id or book id. It also exposes the older by-type and
 * legacy locations that DownloadTaskMigrator reads during migration. The migrator holds one
 * implementation per type code.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

public interface DownloadPathProvider {
    //专辑缓存目录
    String getBaseDir();

    @Deprecated
    String getBaseDirByType(int reqType);

    List<String> getAllAlbumIds();

    @Deprecated
    List<String> getLegacyAlbumIds();

    //专辑缓存
    String getAlbumDir(String id);

    String getAlbumDirByType(String albumId, int reqType);

    String getMediaFilePath(String fileName, int bookId);

    /***
     * 老的文件下载缓存目录
     */
    @Deprecated
    @VersionCode(710)
    String getLegacyDir();

    /***
     * 临时文件下载目录
     */
    String getTempDir();

    @Deprecated
    String getTempDirByType(int reqType);

    String getTempFilePath(String fileName, int bookId);

    /***
     * task元数据，节目list信息
     */
    @Deprecated
    String getChapterListPathByType(int reqType);

    /**
     * The migrator treats an album as cached only when both this path and getMediaPath exist for
     * the same id.
     */
    String getChapterListPath(String id);

    String getChapterFilePath(String fileName, int bookId);

    String getMediaPath(String id);

    String getMediaPathByType(int reqType);

    List<Integer> getChapterListIds(String path);
}
