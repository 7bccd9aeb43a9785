package com.torbedor.iReader.theme.listener;

/** Told by ThemeManager when the theme (day, night or a skin) has changed. */
public interface OnThemeChangedListener {
    void onThemeChanged(boolean isNightModeChanged);
}
