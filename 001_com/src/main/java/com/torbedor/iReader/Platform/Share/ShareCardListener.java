/*
 * One confirm callback carrying the chosen ShareEnum, the typed text and the card picture's
 * location.
 */
package com.torbedor.iReader.Platform.Share;

/** Told when the share card is confirmed: the platform, the typed text and the card's picture. */
public interface ShareCardListener {
    void onShareConfirmed(ShareEnum shareEnum, String message, String imageURL);
}
