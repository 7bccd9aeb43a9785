package com.torbedor.iReader.theme.listener;

import android.view.View;

/** A screen that keeps views whose look follows the theme, or that are told of its changes. */
public interface IAddThemeView {
    /** The view's attribute attrName follows the theme, from the resource resId. */
    void addThemeView(View view, String attrName, int resId);

    void addThemeView(OnThemeChangedListener listener);
}
