/*
 * Callback interface with one method, taking the phone number and the send type.
 */
package com.torbedor.iReader.account.Login.ui;

/** Asks for a verification code for the phone number; type 1 is the voice code, 0 the SMS code. */
public interface PcodeListener {
    void requestCode(String phone, int type);
}
