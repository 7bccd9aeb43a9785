/*
 * Binds a progress dialog's cancel to one key download: it keeps the owning downloader and that
 * key's info from construction.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.APP;

/**
 * Cancels a key download when its progress dialog is cancelled.
 */
class ChapKeyCancelListener implements APP.ProgressDialogListener {
    private final EBK3ChapDownloadKey mOwner;
    private final ChapKeyInfo mKeyInfo;

    ChapKeyCancelListener(EBK3ChapDownloadKey owner, ChapKeyInfo keyInfo) {
        mOwner = owner;
        mKeyInfo = keyInfo;
    }

    @Override
    public void onCancel(Object obj) {
        // The cancel argument is ignored; the key name fixed at construction decides which
        // download stops.
        mOwner.cancelKey(mKeyInfo.keyName);
    }
}
