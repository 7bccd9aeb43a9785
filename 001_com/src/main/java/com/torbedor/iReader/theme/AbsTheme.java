package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * The base of the app's skins: the skin in use (mThemeName, a folder under PATH.getSkinDir()), the
 * default one, and what a skin file of a resource is (resPath, a nine-patch, an XML drawable).
 */
public abstract class AbsTheme implements ITheme {

    protected Context mAppContext;
    protected String mDefualtThemeName;
    protected String mThemeName;
    /** The skin format's version ("3" for the current one). */
    protected String mCurrThemeVersion;
    protected ThemeDrawableLoader mParser;
    protected TypedValue mTypedValue;

    public abstract Drawable theme(int resId);

    public abstract Drawable loadDrawable(int resId);

    public abstract Bitmap getBitmapByNoState(int resId);

    public abstract Bitmap getBitmapByNoState160(int resId);

    public abstract boolean isNinePath(int resId);

    public abstract boolean isXMLDrawable(int resId);

    public abstract int loadColor(int resId);

    public abstract void initVersion(String themeName);

    public abstract boolean initThemeVersion(String themeName);

    /** The file name of the app's resource (e.g. "bg_list.9.png"), as a skin folder holds it. */
    private String resFileName(int resId) {
        if (mTypedValue == null) {
            mTypedValue = new TypedValue();
        }
        mAppContext.getResources().getValue(resId, mTypedValue, true);
        CharSequence file = mTypedValue.string;
        if (file == null) {
            return "";
        }
        String path = file.toString();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The path of the resource's file within a skin folder. */
    public String resPath(int resId) {
        return resFileName(resId);
    }

    public boolean is9PathDrawble(int resId) {
        return resFileName(resId).endsWith(".9.png");
    }

    public boolean isXmlDrawble(int resId) {
        return resFileName(resId).endsWith(".xml");
    }

    /** The skin's files changed: the skin in use is loaded again. */
    @Override
    public void updateThemeByThemeName(String themeName) {
        if (themeName != null && themeName.equals(mThemeName)) {
            initVersion(themeName);
        }
    }

    /** The skin in use was deleted: the default skin takes its place. */
    @Override
    public void deleteThemeByThemeName(String themeName) {
        if (themeName != null && themeName.equals(mThemeName)) {
            initVersion(mDefualtThemeName);
        }
    }

    /** A new skin is read from its folder when it is applied, so adding it changes nothing here. */
    @Override
    public void addThemeByThemeName(String themeName) {
    }
}
