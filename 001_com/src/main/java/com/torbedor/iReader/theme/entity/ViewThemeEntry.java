package com.torbedor.iReader.theme.entity;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** A view (held weakly) and the attributes of it that follow the theme. */
public class ViewThemeEntry {

    public WeakReference<View> viewRef;
    public List<ThemeAttr> attrs = new ArrayList<>();
    public int themeMode;

    private View getView() {
        return viewRef == null ? null : viewRef.get();
    }

    private void apply(boolean colours, boolean sizes) {
        View view = getView();
        if (view == null || attrs == null) {
            return;
        }
        for (ThemeAttr attr : attrs) {
            if (attr.isDynamicDimen() ? sizes : colours) {
                attr.apply(view);
            }
        }
    }

    /** While the view is inflated: its colours, backgrounds and images; sizes wait for applyDynamicDimen. */
    public void initTheme(boolean withSizes) {
        apply(true, withSizes);
    }

    /** The theme changed: every attribute again, the sizes too when withSizes. */
    public void applyTheme(boolean withSizes) {
        apply(true, withSizes);
    }

    public boolean hasDynamicDimen() {
        if (attrs != null) {
            for (ThemeAttr attr : attrs) {
                if (attr.isDynamicDimen()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void applyDynamicDimen(boolean withColours) {
        apply(withColours, true);
    }

    public void clear() {
        if (attrs != null) {
            attrs.clear();
        }
        viewRef = null;
    }
}
