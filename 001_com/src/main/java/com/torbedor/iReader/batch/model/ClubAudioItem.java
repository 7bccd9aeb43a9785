/*
 * Public fields only, with no behavior; mSize is a long, so it can hold values beyond the int
 * range.
 */
package com.torbedor.iReader.batch.model;

/**
 * An audio of an album as stored by the old club audio download.
 */
public class ClubAudioItem {
    public int mAudioId;
    public String mAudioName;
    public int mDuration;
    public boolean mIsFree;
    public long mSize;
}
