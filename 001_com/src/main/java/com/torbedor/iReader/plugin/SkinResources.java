/*
 * Serves a fixed set of app resource ids from a separately loaded skin package and passes every
 * other request to the app's own resources. Each themed lookup loads the skin once, maps the app
 * id to the skin id by matching resource names, and falls back to the app's own value if any step
 * throws. The skin package comes from the configured reader skin file, and the config is switched
 * to the default skin when that file is missing. Configuration updates are passed on to the skin
 * resources once they exist.
 */
package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;

public class SkinResources extends Resources {

    /**
     * Only ids in this set are redirected to the skin; adding the same id twice has no effect
     * because it is a set.
     */
    private static HashSet<Integer> themedResourceIds = new HashSet<Integer>();

    static {
        themedResourceIds.add(R.drawable.bookshelf__folder_item_view__background);
        themedResourceIds.add(R.drawable.bookshelf_header_logo);
        themedResourceIds.add(R.drawable.bookshelf_header_shadow);
        themedResourceIds.add(R.drawable.bookshelf_menu_open);
        themedResourceIds.add(R.drawable.bookshelf_sidebar_icon);
        themedResourceIds.add(R.drawable.cover_default_new);
        themedResourceIds.add(R.drawable.cover_net);
        themedResourceIds.add(R.dimen.bookshelf_dock_yoffset);
        themedResourceIds.add(R.color.bookshelf__header_view__text_color_normal);
        themedResourceIds.add(R.drawable.bookshelf_search_icon);
        themedResourceIds.add(R.drawable.bksh_head_recommend_default);

        themedResourceIds.add(R.drawable.recommend_adv_default_background);

        themedResourceIds.add(R.color.book_shelf_head_loading_color);
        themedResourceIds.add(R.drawable.bookshelf_book_shop_arrow);
        themedResourceIds.add(R.drawable.bookshelf_book_shop_arrow);

        themedResourceIds.add(R.drawable.bookshelf_sort_icon);

        themedResourceIds.add(R.drawable.sign_readcake_unsign);

    }

    private String skinPath = null;
    /**
     * Stays null until the first themed lookup; this class never resets it, so the skin in use is
     * fixed for the life of this instance.
     */
    private Resources skinResources = null;

    public SkinResources(AssetManager assets, DisplayMetrics metrics, Configuration config, String path) {
        super(assets, metrics, config);
        skinPath = path;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public String getSkinPath() {
        return skinPath;
    }

    @Override
    public Drawable getDrawable(int resId) throws NotFoundException {
        // Ids not listed here skip the skin entirely.
        if (!themedResourceIds.contains(resId)) {
            return super.getDrawable(resId);
        }

        if (resId == 0) {
            return null;
        }

        try {
            ensureSkinLoaded();
            // Load errors and missing skin entries are logged, and the app's own drawable is
            // returned instead.
            return skinResources.getDrawable(mapResourceId(resId));
        } catch (Exception e) {
            e.getMessage();
            LOG.E("log", e.getMessage());
            return super.getDrawable(resId);
        }
    }

    /**
     * Looks the name up directly in the skin package with no mapping, and returns 0 on any
     * failure.
     */
    public int getSkinIdentifier(String name, String defType, String defPackage) {
        try {
            ensureSkinLoaded();
            return skinResources.getIdentifier(name, defType, defPackage);
        } catch (Exception err) {
            LOG.E("log", err.getMessage());
        }
        return 0;
    }

    /**
     * Takes an id that is already a skin id, so there is no mapping; returns null for id 0 or on
     * any failure.
     */
    public Drawable getSkinDrawable(int resId) throws NotFoundException {

        if (resId == 0) {
            return null;
        }

        try {
            ensureSkinLoaded();
            return skinResources.getDrawable(resId);
        } catch (Exception err) {
            return null;
        }
    }

    @Override
    public int getColor(int resId) throws NotFoundException {

        // Same pattern as getDrawable: unlisted ids go to the app, and any skin failure falls back
        // silently.
        if (!themedResourceIds.contains(resId)) {
            return super.getColor(resId);
        }
        try {
            ensureSkinLoaded();
            return skinResources.getColor(mapResourceId(resId));
        } catch (Exception err) {
            return super.getColor(resId);
        }
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value)
            throws NotFoundException {
        // Themed raw resources are opened from the skin package with the caller's TypedValue,
        // falling back to the app's own stream.
        if (!themedResourceIds.contains(id)) {
            return super.openRawResource(id, value);
        }
        try {
            ensureSkinLoaded();
            return skinResources.openRawResource(mapResourceId(id), value);
        } catch (Exception e) {
            return super.openRawResource(id, value);
        }
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        // Themed dimensions come from the skin's metrics, which are copied from this instance when
        // the skin is loaded.
        if (!themedResourceIds.contains(id)) {
            return super.getDimensionPixelOffset(id);
        }
        try {
            ensureSkinLoaded();
            return skinResources.getDimensionPixelOffset(mapResourceId(id));
        } catch (Exception e) {
            return super.getDimensionPixelOffset(id);
        }
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        // Themed color state lists fall back to the app's own list on any failure.
        if (!themedResourceIds.contains(id)) {
            return super.getColorStateList(id);
        }
        try {
            ensureSkinLoaded();
            return skinResources.getColorStateList(mapResourceId(id));
        } catch (Exception e) {
            return super.getColorStateList(id);
        }
    }

    /**
     * App and skin ids differ, so the mapping goes by entry name. The app package name is replaced
     * first, e.g. "<app package>:drawable/cover_net" becomes
     * "com.vellelor.iReaderFree:drawable/cover_net". A result of 0 throws, so callers fall back.
     */
    private int mapResourceId(int id) throws NotFoundException {

        if (id == 0) {
            throw new NotFoundException("resource id is 0");
        }

        // The name is resolved through the application's resources rather than through this
        // instance.
        String entryName = IreaderApplication.getInstance()
                .getApplicationContext().getResources().getResourceName(id);
        try {
            // If the package lookup fails, the name keeps its original package and the skin lookup
            // below will most likely return 0.
            entryName = entryName.replace(APP.getAppContext().getPackageName(),
                    "com.vellelor.iReaderFree");
        } catch (Exception e) {

        }

        // A fully qualified name such as "pkg:type/entry" lets getIdentifier run with null type
        // and package.
        int old_id = skinResources.getIdentifier(entryName, null, null);

        if (old_id == 0) {
            throw new NotFoundException("skin resource id is 0");
        }
        return old_id;
    }

    public static String getSkinFilePath(String skinName) {
        // For example, skin name "night" gives <skin dir>night/zy.skin.
        return PATH.getSkinDir() + skinName + "/zy.skin";
    }

    private void ensureSkinLoaded() throws Exception {
        if (skinResources == null) {
            @SuppressWarnings("deprecation")
            AssetManager assetPath = AssetManager.class.newInstance();

            Method addAssetPath = assetPath.getClass().getMethod("addAssetPath", String.class);

            // A missing skin file changes the stored reader skin to the default before loading, so
            // the change also lasts beyond this call.
            if (!new File(getSkinFilePath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)).exists()) {
                ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
            }

            // addAssetPath is not public API, so it is called through reflection on a new
            // AssetManager.
            addAssetPath.invoke(assetPath,
                    getSkinFilePath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));

            // The skin resources copy this instance's current display metrics and configuration.
            skinResources = new Resources(assetPath, getDisplayMetrics(),
                    getConfiguration());
        }
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
        // Before the skin is loaded there is nothing to update; it will take the current
        // configuration when it loads.
        if (skinResources != null) {
            skinResources.updateConfiguration(config, metrics);
        }
    }
}
