/*
 * Registered as an ActionObservable receiver. For each broadcast it reads the "loginSuccess"
 * extra, which defaults to false, and passes it to exactly one of the two LoginResultListener
 * methods. The listener is fixed at construction and never replaced.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

/**
 * Receives the in-process login broadcasts ("MSG_NOTIFIY_LOGIN_FINISH",
 * "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS") and tells the listener to close its page, with or without the
 * closing animation as the sender's "needFinishAnimation" asks.
 */
public class LoginBroadReceiver extends ActionObservable.ActionReceiver {

    public interface LoginResultListener {
        void finishWithAnimation(boolean success);

        void finishPage(boolean success);
    }

    private final LoginResultListener listener;

    public LoginBroadReceiver(LoginResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built with a null listener, or handed a null intent, does nothing, so a
        // sender cannot crash the page.
        if (listener == null || intent == null) {
            return;
        }
        boolean success = intent.getBooleanExtra("loginSuccess", false);
        // If "needFinishAnimation" is missing, it counts as false, so the page closes through
        // finishPage.
        if (intent.getBooleanExtra("needFinishAnimation", false)) {
            listener.finishWithAnimation(success);
        } else {
            listener.finishPage(success);
        }
    }
}
