/*
 * Seven states a chapter's download can hold: DEFAULT, WAIT, RUN, STOP, ERROR, FINISH and
 * LOADING_FEE.
 */
package com.torbedor.iReader.voice.down;

/**
 * 音频/漫画章节的下载状态
 */
public enum DownloadStatus {
    DEFAULT, WAIT, RUN, STOP, ERROR, FINISH, LOADING_FEE
}
