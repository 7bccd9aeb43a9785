/*
 * Loads skin resources for a named theme on top of AbsTheme. The constructor records the default
 * skin name and application context and creates the ThemeColorHelper that handles colors.
 * initVersion switches the image cache to a theme name, stores it as mThemeName and clears that
 * theme's colors, while initThemeVersion applies them. theme(resId) checks for the skin folder
 * under PATH.getSkinDir() and then picks an XML, nine-patch or plain bitmap path, building the
 * ThemeDrawableLoader on first use. Colors come straight from the app resources.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

import app.ui.theme.ThemeColorHelper;

/**
 * <p>
 * 皮肤的加载工具类
 * <p/>
 */
public final class SkinTheme extends AbsTheme {

    /**
     * Created in the constructor and again on demand in both init methods, so either can run
     * first.
     */
    private ThemeColorHelper skinLoader;

    public SkinTheme(String defualtSkinName, Context appContext) {
        this.mDefualtThemeName = defualtSkinName;
        this.mAppContext = appContext;
        if (skinLoader == null) {
            skinLoader = new ThemeColorHelper();
        }

        isSkinDirExist();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 验证皮肤文件的存在性
     *
     * @return true:存在 false:不存在
     */
    private boolean isSkinDirExist() {
        // A null or empty skin root counts as missing before any File is built.
        String skinPath = PATH.getSkinDir();
        if (skinPath == null || skinPath.equals("")) {
            return false;
        }
        File skinsDir = new File(skinPath);
        if (!skinsDir.exists()) {
            return false;
        }
        return true;

    }

    @Override
    public boolean isCurrDefaultSkin(String defualtSkinName) {
        // With no default name recorded, every name passed in counts as the default.
        if (mDefualtThemeName == null) {
            return true;
        } else {
            return mDefualtThemeName.equals(defualtSkinName);
        }

    }

    @Override
    public void doSkin(String themeName) {

    }

    @Override
    public Drawable theme(int resId) {
        // Built on first request and then kept; it gets this theme so it can call resPath and
        // is9PathDrawble on it.
        if (mParser == null) {
            mParser = new ThemeDrawableLoader(mAppContext, this);
        }
        // 皮肤不存在
        if (!FILE.isDirExist(PATH.getSkinDir() + mThemeName)) {
            return null;
        }
        Drawable toD = null;
        try {
            // XML drawables are tested first, then the nine-patch check chooses a
            // NinePatchDrawable or a plain BitmapDrawable; a null bitmap leaves the result null.
            if (isXmlDrawble(resId)) {
                toD = loadXmlDrawable(mThemeName, resId);
            } else {
                if (is9PathDrawble(resId)) {
                    Bitmap b = getBitmapByNoState160(resId);
                    if (b != null) {
                        toD = mParser.toNinePatchDrawable(b);
                    }
                } else {
                    Bitmap b = getBitmapByNoState160(resId);
                    if (b != null) {
                        toD = new BitmapDrawable(b);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Exceptions in the branches above are swallowed, so callers get null both for a missing
        // resource and for one that fails to load.
        return toD;
    }

    @Override
    public Drawable loadDrawable(int resId) {
        return null;
    }

    @Override
    public Bitmap getBitmapByNoState(int resId) {
        return null;
    }

    @Override
    public boolean isNinePath(int resId) {
        return is9PathDrawble(resId);
    }

    @Override
    public boolean isXMLDrawable(int resId) {
        return isXmlDrawble(resId);
    }


    @Override
    public Bitmap getBitmapByNoState160(int resId) {
        return null;
    }

    @Override
    public int loadColor(int resId) {
        // Colors ignore the skin and read the app's own resources.
        return APP.getResources().getColor(resId);
    }

    @Override
    public void initVersion(String themeName) {
        // The stored name is the folder that theme() looks under, so initVersion must run before
        // drawables are requested.
        VolleyLoader.getInstance().switchSkinName(themeName);
        mThemeName = themeName;
        if (skinLoader == null) {
            skinLoader = new ThemeColorHelper();
        }
        if (mTypedValue == null) {
            this.mTypedValue = new TypedValue();
        }

        skinLoader.removeColor(mThemeName);
    }

    @Override
    public boolean initThemeVersion(String mThemeName) {
        if (skinLoader == null) {
            skinLoader = new ThemeColorHelper();
        }
        if (skinLoader == null) {
            skinLoader = new ThemeColorHelper();
        }
        if (mTypedValue == null) {
            this.mTypedValue = new TypedValue();
        }

        skinLoader.applyTheme(mThemeName);

        // Only compares mCurrThemeVersion with the string "3"; a null version gives false.
        return "3".equals(mCurrThemeVersion);
    }

    private Drawable loadXmlDrawable(String themeName, int resId) {
        return null;
    }

    @Override
    public boolean loadThemeCheckXML(int colorId) {
        return false;
    }

}
