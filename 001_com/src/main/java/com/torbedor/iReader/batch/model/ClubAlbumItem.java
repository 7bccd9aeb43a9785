/*
 * Public fields only, with no behavior. count and storageSpace start at zero, as Java field
 * defaults, until something sets them.
 */
package com.torbedor.iReader.batch.model;

/**
 * An audio album as stored by the old club audio download (read once to move it into the
 * current album files).
 */
public class ClubAlbumItem {
    public int mAlbumId;
    public String mAlbumName;
    public int mAudioMaxCount;
    public String mPicUrl;
    public String mPlayer;
    public String mCoverPic;
    /** Downloaded audios, counted while the album is moved. */
    public int count;
    /** Bytes taken by the downloaded audios, counted while the album is moved. */
    public long storageSpace;
}
