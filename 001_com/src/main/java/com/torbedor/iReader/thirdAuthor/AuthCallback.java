package com.torbedor.iReader.thirdAuthor;

/** Told when a third-party authorization ends: resultCode ThirdAuthManager.RESULT_OK with the data, else a failure. */
public interface AuthCallback {
    void onAuthComplete(String platform, int resultCode, AuthInfo2 data, String msg);
}
