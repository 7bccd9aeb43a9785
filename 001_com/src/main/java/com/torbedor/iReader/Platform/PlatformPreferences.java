/*
 * A single shared object wraps one SharedPreferences file named PREF_NAME, opened from the
 * application instance on first use. Every get and put is synchronized on that object. Puts go
 * through one long-lived editor and are committed immediately, so a value is written before the
 * call returns.
 */
package com.torbedor.iReader.Platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class PlatformPreferences {
	private static PlatformPreferences instance;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	public static final String PREF_NAME = "platForm";

	/**
	 * The instance is created on the first call; every later call returns that same object.
	 */
	public static PlatformPreferences getInstance() {
		if (instance == null) {
			synchronized (PlatformPreferences.class) {
				instance = new PlatformPreferences();
			}
			return instance;
		}
		return instance;
	}

	private PlatformPreferences() {
		init(IreaderApplication.getInstance());
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * initPreferences opens the file only once, so a later init with another context keeps the
	 * file and editor opened first.
	 */
	public void init(Context context) {
		initPreferences(context);
	}

	@SuppressLint("CommitPrefEdits")
	private void initPreferences(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(PREF_NAME,
					APP.getPreferenceMode());
			// This single editor is reused by every put, and each put calls commit. commit writes
			// to storage synchronously and returns a success flag, which the puts ignore.
			editor = preferences.edit();
		}
	}

	public synchronized String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public synchronized void putString(String key, String defValue) {
		editor.putString(key, defValue);
		editor.commit();
	}

	public synchronized int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public synchronized void putInt(String key, int defValue) {
		editor.putInt(key, defValue);
		editor.commit();
	}

	public synchronized long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public synchronized void putLong(String key, long defValue) {
		editor.putLong(key, defValue);
		editor.commit();
	}

	public synchronized float getFloat(String key, float defValue) {
		return preferences.getFloat(key, defValue);
	}

	public synchronized void putFloat(String key, float defValue) {
		editor.putFloat(key, defValue);
		editor.commit();
	}

	public synchronized boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public synchronized void putBoolean(String key, boolean defValue) {
		editor.putBoolean(key, defValue);
		editor.commit();
	}

	@SuppressLint("ApplySharedPref")
	public synchronized void clear2() {
		preferences.edit().clear().commit();
	}
}
