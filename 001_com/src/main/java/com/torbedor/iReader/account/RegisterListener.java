/*
 * onComplete carries the success flag and a result code.
 */
package com.torbedor.iReader.account;

/** Told when a device account registration (AccountRegister) starts and how it ended. */
public interface RegisterListener {
    void onStart();

    void onComplete(boolean success, int resultCode);
}
