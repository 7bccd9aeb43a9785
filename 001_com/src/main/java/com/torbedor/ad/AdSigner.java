/*
 * Implementations return the signature for the given text as a string.
 */
package com.torbedor.ad;

/** Signs the text of a request to the ad server; the host supplies it through AdManager.setListener. */
public interface AdSigner {
    String sign(String content);
}
