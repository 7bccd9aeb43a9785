/*
 * Wraps a temporary book preferences file in a lazily created singleton with typed reads, typed
 * writes and key removal. The file and one Editor are opened on the first call that needs them:
 * from a given Context through init, or from the application instance through any accessor. Each
 * write or removal goes through the shared Editor and is committed synchronously, so it can be
 * read back at once.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class TmpBookPrefs {
    /**
     * Used by both opening paths, so they work on the same stored file.
     */
    public static final String prefsName="com.torbedor.iReader.SharedPreferences.tmpBook";

    /**
     * Null until the file is opened; getPrefs returns this field as it stands.
     */
    private SharedPreferences prefs;
    /**
     * Kept for the life of the object and shared by every write below.
     */
    private Editor editor;

    private static TmpBookPrefs instance;

    public TmpBookPrefs() {
    }

    /**
     * Creates the single object on the first call without a lock and returns it from then on.
     */
    public static TmpBookPrefs getInstance() {
        if (instance == null) {
            instance=new TmpBookPrefs();
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void open() {
        ensurePrefs();
    }

    /**
     * Opens with the caller's Context; once the file is open the call changes nothing.
     */
    public void init(Context context) {
        openPrefs(context);
    }

    @SuppressLint("CommitPrefEdits")
    private void openPrefs(Context context) {
        if (prefs == null) {
            prefs=context.getSharedPreferences(prefsName, APP
                    .getPreferenceMode());
            editor=prefs.edit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (prefs == null) {
            prefs=IreaderApplication.getInstance().getSharedPreferences(prefsName, APP
                    .getPreferenceMode());
            editor=prefs.edit();
        }
    }

    public synchronized String getString(String key, String defValue) {
        ensurePrefs();
        return prefs.getString(key, defValue);
    }

    public synchronized void putString(String key, String value) {
        ensurePrefs();
        editor.putString(key, value);
        // commit stores the value before returning, and its boolean result is not used.
        editor.commit();
    }

    public synchronized int getInt(String key, int value) {
        ensurePrefs();
        return prefs.getInt(key, value);
    }

    public synchronized void putInt(String key, int value) {
        ensurePrefs();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized long getLong(String key, long value) {
        ensurePrefs();
        return prefs.getLong(key, value);
    }

    public synchronized void putLong(String key, long value) {
        ensurePrefs();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized float getFloat(String key, float value) {
        ensurePrefs();
        return prefs.getFloat(key, value);
    }

    public synchronized void putFloat(String key, float value) {
        ensurePrefs();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * The default is returned when no value is stored under the key.
     */
    public synchronized boolean getBoolean(String key, boolean value) {
        ensurePrefs();
        prefs.getBoolean(key, value);
        return prefs.getBoolean(key, value);
    }

    public synchronized void putBoolean(String key, boolean value) {
        ensurePrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized void remove(String key) {
        ensurePrefs();
        editor.remove(key);
        editor.commit();
    }

}
