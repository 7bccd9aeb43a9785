/*
 * ShareBase.notifyShareResult calls this with its request, a result code and a message, and only
 * when a listener is set.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * Told how a share goes: 0 shared, 1 already shared, 2 failed (message), 5 file too large for
 * WeChat, 6/10 message to show, 7 no platform chosen yet, 8 the note card is to be edited.
 */
public interface IShareStatus {
    void onShareStatus(MessageReq req, int result, String message);
}
