/*
 * Keeps one named SharedPreferences file behind a lazily created singleton, with typed get and put
 * calls for strings, ints, longs, floats and booleans, plus key removal. The file and one shared
 * Editor are opened on first need. That happens either from a caller's Context through init or
 * from the application instance through any accessor, and later calls reuse both. Every put and
 * remove goes through that same Editor and commits at once, so a later read in the process sees
 * the new value.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class AdUserBookPrefs {
    /**
     * Both opening paths use this name, so init and the lazy path reach the same stored data.
     */
    public static final String prefsName="com.torbedor.iReader.SharedPreferences.ad.user_book";

    /**
     * Stays null until init or the first accessor runs, so getPrefs returns null before then.
     */
    private SharedPreferences prefs;
    /**
     * A single Editor is made with the preferences and kept for every write.
     */
    private Editor editor;

    private static AdUserBookPrefs instance;

    public AdUserBookPrefs() {
    }

    /**
     * Builds the instance on the first call and returns the same one afterward; the null check
     * takes no lock.
     */
    public static AdUserBookPrefs getInstance() {
        if (instance == null) {
            instance=new AdUserBookPrefs();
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
     * Opens the file from the given Context ahead of any accessor call; it does nothing once the
     * file is already open.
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
        // commit writes to disk before returning and reports success as a boolean, which is
        // dropped here.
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
     * The default is returned when the key is absent.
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
