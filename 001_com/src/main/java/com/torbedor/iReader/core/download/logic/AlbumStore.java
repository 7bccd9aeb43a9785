/*
 * Storage contract for downloaded chapters, keyed by album and audio ids, which callers query
 * before downloading and use to clean up on deletion.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * Downloaded files of one resource type (26 book, 27 audio, 28 cartoon): which chapters are on
 * disk, their purchase assets, and removal.
 */
public interface AlbumStore {

    /**
     * Declared to throw, so a caller must handle a failed lookup instead of reading it as false.
     */
    boolean isAudioDownloaded(int albumId, int audioId) throws Exception;

    List<Integer> filterDownloaded(int albumId, List<Integer> audios);

    /**
     * Deletion takes the album id as a String while the queries take an int, so callers convert
     * between the two.
     */
    void deleteAlbum(String albumId);

    void deleteAudio(String albumId, int audioId);

    AlbumAssetBean loadAsset(int albumId, int audioId);

    void saveAsset(AlbumAssetBean asset);

    /**
     * Answers through the callback instead of a return value, so the result can arrive later.
     */
    void readAlbumInfoAsync(String albumId, BatchDownloaderManager.CompletionCallback callback);

    void migrateLegacyData();
}
