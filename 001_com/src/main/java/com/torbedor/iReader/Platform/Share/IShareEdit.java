/*
 * ShareBase.shareEditable implements this to copy the edited text and picture into the request,
 * then share.
 */
package com.torbedor.iReader.Platform.Share;

/** Told when the share text editor is confirmed: the typed text and the screenshot taken (or ""). */
public interface IShareEdit {
    void onEdit(String text, String imagePath);
}
