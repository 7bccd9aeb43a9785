/*
 * Plain result holder with public fields; the five-argument constructor delegates to the
 * six-argument one with msgType 0, so callers that pick no display style get type 0.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * Why a chapter's DRM token could not be had: the server's code and message, the book and
 * chapter, how the message is to be shown, and the reader's status (e.g. VIP).
 */
public class DrmResultInfo {
    public int code;
    public String msg;
    public int bookId;
    public int chapterId;
    public int msgType;
    /**
     * Filled from the status parameter of either constructor.
     */
    public int mStatus;

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int status) {
        this(code, msg, bookId, chapterId, 0, status);
    }

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int msgType, int status) {
        this.code = code;
        this.msg = msg;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.msgType = msgType;
        this.mStatus = status;
    }
}
