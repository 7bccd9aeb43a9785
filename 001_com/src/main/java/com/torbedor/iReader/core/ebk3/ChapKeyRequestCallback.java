/*
 * Adapts an HTTP listener to one key download by keeping the owner and key info and forwarding
 * each ending event to onKeyResponse.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

/**
 * Hands the answer to a key request to EBK3ChapDownloadKey: the response text on success, null
 * on a failed request (which ends the key with its failure toast).
 */
class ChapKeyRequestCallback implements HttpEventListener {
    private final EBK3ChapDownloadKey mOwner;
    private final ChapKeyInfo mKeyInfo;

    ChapKeyRequestCallback(EBK3ChapDownloadKey owner, ChapKeyInfo keyInfo) {
        mOwner = owner;
        mKeyInfo = keyInfo;
    }

    @Override
    public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
        // Event 5 passes its data cast to String and event 0 passes null; every other event type,
        // such as progress, is dropped here.
        if (eventType == 5) {
            mOwner.onKeyResponse((String) data, mKeyInfo);
        } else if (eventType == 0) {
            mOwner.onKeyResponse(null, mKeyInfo);
        }
    }
}
