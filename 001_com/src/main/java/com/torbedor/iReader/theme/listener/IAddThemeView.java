package com.torbedor.iReader.theme.listener;

/** A screen that keeps views to be told of theme changes. */
public interface IAddThemeView {
    void addThemeView(OnThemeChangedListener listener);
}
