/*
 * Two-method outcome callback; both methods receive the action, so one listener can serve backup
 * and restore alike.
 */
package com.torbedor.iReader.core.download;

/**
 * Told how a backup or restore of the settings archive ended.
 */
public interface BackupRestoreListener {
    void onSuccess(BackupRestoreAction action);

    void onFailure(BackupRestoreAction action);
}
