/*
 * Interface with a single method, so it can be written as a lambda.
 */
package com.torbedor.iReader.account;

/** Result code of a QR-code login (QrLoginTask). */
public interface AccountResultCallback {
    void onResult(int resultCode);
}
