/*
 * Keeps server-related strings in one preferences file and refuses new writes once that file on
 * disk is larger than 2 KB. Reads and writes open the file lazily from the application instance
 * and share one Editor. clearPrefs removes the backing file and empties the loaded values.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public final class ServerPrefs {
    public static final String fileName="iReaderServer.xml";

    private SharedPreferences prefs;
    private Editor editor;

    private static ServerPrefs instance;

    public ServerPrefs() {
    }

    /**
     * Takes the class lock on every call, not only the first, before creating or returning the
     * instance.
     */
    public static ServerPrefs getInstance() {
        synchronized (ServerPrefs.class) {
            if (instance == null) {
                instance=new ServerPrefs();
            }
        }
        return instance;
    }

    public void open() {
        ensureOpened();
    }

    @SuppressLint({"ApplySharedPref"})
    public void clearPrefs() {
        try {
            FILE.delete(PATH.getSharePrefsDir() + fileName);
            prefs.edit().clear().commit();
        } catch (Exception e) {
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void ensureOpened() {
        if (prefs == null) {
            prefs=IreaderApplication.getInstance().getSharedPreferences(fileName, APP
                    .getPreferenceMode());
            editor=prefs.edit();
        }
    }

    public synchronized String getString(String key, String defValue) {
        ensureOpened();
        return prefs.getString(key, defValue);
    }

    public synchronized boolean putString(String key, String value) {
        ensureOpened();
        // The size is checked before this value is added. 2 * 1024 is 2048 bytes, so a 2049-byte
        // file makes the call return false with nothing stored, while a 2048-byte file still
        // allows the write.
        if(FILE.getSize(PATH.getSharePrefsDir() + fileName) > 2 * 1024) {
            return false;
        }
        editor.putString(key, value);
        editor.commit();
        return true;
    }
}
