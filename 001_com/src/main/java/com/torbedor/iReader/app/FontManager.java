/*
 * A singleton registry maps font names to file paths in two maps, one per type. The maps are
 * loaded from SharedPreferences in the constructor and written back as one JSON object per type
 * after each add. Reads hand out copies or merged maps, so callers never hold the live maps.
 * Typefaces are built lazily from the registered path and cached by name, and adding a font drops
 * its cached entry so the new path is used next time. Access to the maps is synchronised on the
 * instance.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 已安装的字体: 字体名 -> 文件路径, 按类型分 (0 中文, 1 英文); getFontMap(2) 为全部.
 * 记录存在 SharedPreferences 里.
 */
public class FontManager {

    private static final String PREFS = "font_manager";
    /**
     * Types 0 and 1 are stored; passing this value (2) to getFontMap asks for all fonts.
     */
    private static final int TYPE_COUNT = 2;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile FontManager sInstance;

    private final ArrayList<ArrayMap<String, String>> mFonts = new ArrayList<>();
    private final ArrayMap<String, Typeface> mTypefaces = new ArrayMap<>();

    public static FontManager getInstance() {
        if (sInstance == null) {
            synchronized (FontManager.class) {
                if (sInstance == null) sInstance = new FontManager();
            }
        }
        return sInstance;
    }

    private FontManager() {
        SharedPreferences prefs = prefs();
        for (int type = 0; type < TYPE_COUNT; type++) {
            ArrayMap<String, String> map = new ArrayMap<>();
            try {
                // Each type is stored under "type0" or "type1"; a missing key reads as an empty
                // object, and a corrupt entry is logged and keeps whatever names were read before
                // the failure.
                JSONObject json = new JSONObject(prefs.getString("type" + type, "{}"));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    map.put(name, json.getString(name));
                }
            } catch (Exception e) {
                LOG.e(e);
            }
            // Added even after an exception, so mFonts always holds exactly two maps and get(type)
            // works for both types.
            mFonts.add(map);
        }
    }

    private static SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private synchronized void save(int type) {
        // apply writes the preferences asynchronously, so the in-memory map is updated first.
        prefs().edit().putString("type" + type, new JSONObject(mFonts.get(type)).toString()).apply();
    }

    public synchronized void addFont(String name, String path, int type) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) return;
        // An out-of-range type is filed as type 0, so a call with type 5 stores the font among the
        // Chinese fonts.
        int t = type < 0 || type >= TYPE_COUNT ? 0 : type;
        mFonts.get(t).put(name, path);
        // Drops the cached Typeface so that getTypeface reloads from the new path.
        mTypefaces.remove(name);
        save(t);
    }

    public void saveFontName(String name, String path, int type) {
        addFont(name, path, type);
    }

    public synchronized boolean hasFont(String name) {
        return getFontMap(TYPE_COUNT).containsKey(name);
    }

    /** 字体已登记且文件还在 */
    public synchronized boolean isFontExist(String name) {
        return FILE.isExist(getFontMap(TYPE_COUNT).get(name));
    }

    /** 某类型的字体; type 为 2 时为全部 */
    public synchronized ArrayMap<String, String> getFontMap(int type) {
        if (type >= 0 && type < TYPE_COUNT) {
            return new ArrayMap<>(mFonts.get(type));
        }
        // Types are merged in order, so a name registered in both types resolves to type 1's path.
        ArrayMap<String, String> all = new ArrayMap<>();
        for (ArrayMap<String, String> map : mFonts) all.putAll((java.util.Map<String, String>) map);
        return all;
    }

    public synchronized List<String> getFontNames() {
        return new ArrayList<>(getFontMap(TYPE_COUNT).keySet());
    }

    /** 路径对应的已登记字体名 */
    public synchronized String getFontFamily(String path) {
        ArrayMap<String, String> all = getFontMap(TYPE_COUNT);
        for (int i = 0; i < all.size(); i++) {
            // Returns the first name in map order whose path matches; addFont rejects empty paths,
            // so stored values are non-null when added.
            if (all.valueAt(i).equals(path)) return all.keyAt(i);
        }
        return null;
    }

    /** 从字体文件读出的字体名 */
    public String getFontNameByPath(String path) {
        // A registered name is preferred; otherwise the name is read from the font file, and if
        // that fails the file name without its extension is used.
        String family = getFontFamily(path);
        if (family != null) return family;
        try {
            return new FontNameReader().readFontName(path);
        } catch (Exception e) {
            LOG.e(e);
            return FILE.getNameNoPostfix(path);
        }
    }

    /** 字体名对应的字体, 没有时为系统默认 */
    public synchronized Typeface getTypeface(String name) {
        Typeface typeface = mTypefaces.get(name);
        if (typeface == null) {
            String path = getFontMap(TYPE_COUNT).get(name);
            try {
                // A missing file or a failed load gives the system default, which is cached too,
                // so it stays until addFont clears that name.
                typeface = FILE.isExist(path) ? Typeface.createFromFile(path) : Typeface.DEFAULT;
            } catch (Exception e) {
                typeface = Typeface.DEFAULT;
            }
            mTypefaces.put(name, typeface);
        }
        return typeface;
    }
}
