/*
 * Single callback carrying both the task's info object and its new state code.
 */
package com.torbedor.iReader.fileDownload;

/**
 * Told of each state change of a file download task (1 paused, 3 waiting, 4 finished or
 * changed, 5 status changed).
 */
public interface DownloadListener {
    void onEvent(FileDownloadInfor info, int state);
}
