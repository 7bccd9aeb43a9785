/*
 * Reads and writes the private preferences file nocket_config, using the hub's context or the
 * app's when the hub's is null. Writes use apply, so a value can be read back at once while the
 * disk write happens later.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

/**
 * The push connection's own stored values (device token, heartbeat period, message id history),
 * kept in the app's preferences also where the push hub is not set up (outside the push service).
 * A put with a fallback stores the fallback when the value is empty or not positive.
 */
public class RemoteConfig {

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        Context context = NocketHub.getInstance().getContext();
        // This fallback lets code outside the push service use the same file.
        if (context == null) {
            context = APP.getAppContext();
        }
        return context.getSharedPreferences("nocket_config", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void putString(String key, String value, String fallback) {
        putString(key, TextUtils.isEmpty(value) ? fallback : value);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value, long fallback) {
        // For example, putLong(key, 0, 180) stores 180, and so does any negative value; putString
        // does the same for a null or empty string.
        prefs().edit().putLong(key, value > 0 ? value : fallback).apply();
    }
}
