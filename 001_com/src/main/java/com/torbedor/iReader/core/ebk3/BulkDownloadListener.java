/*
 * Single callback; the event object carries the details of the pack that just finished.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * Told after each pack of a bulk chapter download; finished is true after the last one.
 */
public interface BulkDownloadListener {
    void onEventProgress(BulkDownloadEvent event, boolean finished);
}
