package com.torbedor.iReader.theme.listener;

/** The course of loading a theme in ThemeManager.setThemeMode. */
public interface SkinChangeCallback {
    void onStart();

    void onSuccess();

    void onFailed();
}
