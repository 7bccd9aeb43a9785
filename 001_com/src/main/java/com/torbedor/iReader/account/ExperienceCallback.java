/*
 * A request ends in one of two outcomes: onExperienceLoaded with the response, or onSyncError with
 * its code.
 */
package com.torbedor.iReader.account;

/** Receives the reading-experience data (ExperienceSyncManager), or the sync error: 1 no data, 2 request failed. */
public interface ExperienceCallback {
    void onExperienceLoaded(AccountExperienceResp resp);

    void onSyncError(int error);
}
