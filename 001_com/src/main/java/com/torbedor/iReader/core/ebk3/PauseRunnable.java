/*
 * Posted runnable that passes a paused download's slot on by asking the download manager singleton
 * to start the next waiting task.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * Run on the main thread after a book download pauses: its slot goes to the next waiting
 * download.
 */
class PauseRunnable implements Runnable {
    private final EBK3Download mDownload;

    PauseRunnable(EBK3Download download) {
        mDownload = download;
    }

    @Override
    public void run() {
        // A null download skips the hand-over.
        if (mDownload != null) {
            DownloadManager.getInstance().startNextWaitingTask();
        }
    }
}
