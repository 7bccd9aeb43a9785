/*
 * Keeps a registry of installed fonts, each keyed by the lowercase family name that FontNameReader
 * reads from the file, plus fixed system font paths. mapZYFonts then adds alias keys from
 * FONT_NAME_MAP that share the target's File object, so getTypeFace can resolve either an alias or
 * a real name. Typefaces built from files are held in a first-in-first-out cache of at most
 * TYPEFACE_MAX_CACHE entries, matched by File identity. The maps start empty, so refreshFonts or
 * addNewFont must run before lookups or fixZYFontName give any result.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;
import android.os.Environment;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.graphics.ITypefaceManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TypefaceManager implements ITypefaceManager {
    /**
     * Created eagerly and the constructor is private, so every caller shares the same maps and
     * typeface cache.
     */
    private static final TypefaceManager mInstance = new TypefaceManager();

    public static TypefaceManager getInstance() {
        return mInstance;
    }

    private TypefaceManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Registers one file and reruns alias mapping so that aliases pointing at this family now
     * resolve. A file whose name cannot be read is ignored. Adding the same family twice replaces
     * the file in the map but appends a second entry to mFontList. Exceptions are only logged.
     */
    public void addNewFont(String path) {
        try {
            String fontName = mCurFont.readFontName(path);
            if (fontName != null) {
                fontName = fontName.toLowerCase();
                File newFile = new File(path);
                mFontFileMap.put(fontName, newFile);
                mFontList.add(fontName);
                mapZYFonts();
            } else {
                return;
            }

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Both collections are cleared first, so if external storage is not mounted the method returns
     * with no fonts registered and no alias mapping done.
     */
    public void refreshFonts(final File path) {
        mFontFileMap.clear();
        mFontList.clear();
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return;
            }
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
        if (path.exists()) {
            // The filter is used only as a recursive walker. accept registers each regular file
            // and returns false, so the array that list returns is discarded.
            path.list(new FilenameFilter() {

                String ttf = null;
                String fontName = null;
                File fontFile = null;

                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean accept(File dir, String filename) {// 过滤得到ttf
                    File subFile = new File(dir, filename);
                    if (subFile.isFile()) {
                        ttf = dir + "/" + filename;
                        try {
                            // A file that FontNameReader cannot parse throws here and is skipped
                            // by the empty catch.
                            fontName = mCurFont.readFontName(ttf).toLowerCase();
                            if (fontName == null) {
                                return true;
                            }
                            fontFile = new File(ttf);
                            mFontFileMap.put(fontName, fontFile);
                            mFontList.add(fontName);
                        } catch (Exception e) {
                        }

                    } else {
                        // Passes this same filter to subdirectories, so fonts in nested folders
                        // are found at any depth.
                        subFile.list(this);
                    }
                    return false;
                }
            });
        }
        // System fonts are added after the scan, so they replace any scanned font with the same
        // lowercase name. Paths that do not exist are skipped.
        for (int i = 0; i < SYSTEM_FONT_NAME_MAP.length; i++) {
            File sysFile = new File(SYSTEM_FONT_NAME_MAP[i][1]);
            if (sysFile.exists()) {
                mFontFileMap.put(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase(), sysFile);
                mFontList.add(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase());
            }
        }
        mapZYFonts();
    }

    public void releaseFonts() {
        mFontFileMap.clear();
        mFontList.clear();
    }

    public List<String> getFontList() {
        return mFontList;
    }

    /**
     * The map lookup uses the name as given, so the name must already be lowercase to match a key.
     * The three ZY names are always reported as supported because getTypeFace has fallbacks for
     * them.
     */
    public boolean isSupportFont(String name) {
        return mFontFileMap.containsKey(name)
                || (name.compareToIgnoreCase("ZY-CODE") == 0)
                || (name.compareToIgnoreCase("ZY-SERIF") == 0)
                || (name.compareToIgnoreCase("ZY-SYMBOL") == 0);
    }

    /**
     * Lowercases each of the first total names and only ever sets entries to true. An unsupported
     * name therefore reads false only if support already held false for it.
     */
    public void isSupportFont(String[] names, int total, boolean[] support) {
        for (int n = 0; n < total; n++) {
            String name = names[n].toLowerCase();
            if (mFontFileMap.containsKey(name)
                    || (name.compareToIgnoreCase("ZY-CODE") == 0)
                    || (name.compareToIgnoreCase("ZY-SERIF") == 0)
                    || (name.compareToIgnoreCase("ZY-SYMBOL") == 0)) {
                LOG.E("log", "support font:" + name);
                support[n] = true;
            }
        }
    }

    @Override
    public Typeface getTypeFace(String font, int style) {
        Typeface face = null;
        if (font == null)
            return Typeface.defaultFromStyle(style);
        File ff = mFontFileMap.get(font);
        if (ff != null) {
            for (int i = 0; i < mTypefaceBuff.size(); i++) {
                // Compares by reference. An alias key shares its target's File object, so the
                // alias and the real name reuse one cache entry.
                if (mTypefaceBuff.get(i).file == ff) {
                    face = mTypefaceBuff.get(i).tf;
                    return face;
                }
            }
            face = addFont(font, ff);
        }
        if (face == null) {
            if (font.compareToIgnoreCase("ZY-CODE") == 0) {
                face = Typeface.MONOSPACE;
            } else if (font.compareToIgnoreCase("ZY-SERIF") == 0) {
                face = Typeface.SERIF;
            } else if (font.compareToIgnoreCase("ZY-SYMBOL") == 0) {
                face = Typeface.SANS_SERIF;
            } else if (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont) {
                font = ConfigMgr.getInstance().getReadConfig().mFontFamily;
                ff = mFontFileMap.get(font);
                if (ff != null) {
                    for (int i = 0; i < mTypefaceBuff.size(); i++) {
                        if (mTypefaceBuff.get(i).file == ff) {
                            face = mTypefaceBuff.get(i).tf;
                            return face;
                        }
                    }
                    face = addFont(font, ff);
                }
                if (face == null) {
                    return Typeface.defaultFromStyle(style);
                }
            } else {
                return Typeface.defaultFromStyle(style);
            }
        }
        return face;
    }

    @Override
    public String getHyFontPath(String name) {
        return null;
    }

    /**
     * Rewrites the array in place. Each non-null alias becomes its lowercase target family, any
     * other non-null name becomes an empty string, and nulls stay null. For example "ZY-KAITI"
     * becomes the lowercased fourth target in FONT_NAME_MAP.
     */
    public void fixZYFontName(String[] names) {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name != null) {
                name = name.toLowerCase();
                if (mFontNameMap.containsKey(name)) {
                    name = mFontNameMap.get(name);
                    names[i] = name;
                } else {
                    names[i] = "";
                }
            }
        }
    }

    @Override
    public boolean isHyFontSupport(String fontName) {
        return false;
    }

    @Override
    public boolean isSystemFontSupport(String fontName) {
        return true;
    }

    private void mapZYFonts() {
        for (int i = 0; i < FONT_NAME_MAP.length; i++) {
            mapFont(FONT_NAME_MAP[i][0], FONT_NAME_MAP[i][1]);
        }
    }

    /**
     * The alias-to-target pair is recorded only once, so the first value is kept. When the target
     * family is registered, the alias also gets the same File in mFontFileMap.
     */
    private void mapFont(String src, String dst) {
        dst = dst.toLowerCase();
        src = src.toLowerCase();
        if (!mFontNameMap.containsKey(src)) {
            mFontNameMap.put(src, dst);
        }
        File ff = mFontFileMap.get(dst);
        if (ff != null) {
            mFontFileMap.put(src, ff);
        }
    }

    /**
     * When the cache is full, the oldest item is removed from the front and reused for the new
     * typeface. Cache hits do not reorder entries, so eviction follows load order. If creation
     * throws a RuntimeException, nothing is cached and null is returned.
     */
    private Typeface addFont(String name, File ff) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromFile(ff);
            if (mTypefaceBuff.size() < TYPEFACE_MAX_CACHE) {
                TypefaceItem item = new TypefaceItem();
                item.file = ff;
                item.tf = tf;
                mTypefaceBuff.add(item);
            } else {
                TypefaceItem item = mTypefaceBuff.remove(0);
                item.file = ff;
                item.tf = tf;
                mTypefaceBuff.add(item);
            }
        } catch (RuntimeException e) {
            LOG.E("log", e.getMessage());
        }
        return tf;
    }

    /**
     * Maps a lowercase alias to a lowercase target family. Filled by mapFont and never cleared.
     */
    private HashMap<String, String> mFontNameMap = new HashMap<String, String>();

    private HashMap<String, File> mFontFileMap = new HashMap<String, File>();

    /**
     * Holds registered real names in insertion order and never aliases. getFontList returns this
     * list itself, so callers see later changes.
     */
    private ArrayList<String> mFontList = new ArrayList<String>();

    private ArrayList<TypefaceItem> mTypefaceBuff = new ArrayList<TypefaceItem>();
    private FontNameReader mCurFont = new FontNameReader();

    public static final int TYPEFACE_MAX_CACHE = 10;

    public static final String[][] FONT_NAME_MAP =
            {
                    {"ZY-HEITI", "方正悠黑"},
                    {"ZY-FANGSONG", "方正仿宋"},
                    {"ZY-XIHEITI", "方正悠黑 511M"},
                    {"ZY-KAITI", "方正新楷体"},
                    {"ZY-SONGTI", "方正新书宋"},
                    {"ZY-XIAOBIAOSONG", "方正小标宋"},
                    {"ZY-ZW-SONGTI", "方正新书宋"},
                    {"ZY-ZW-HEITI", "方正悠黑"},
                    {"ZY-LIBIAN", "方正隶变"},
                    {"ZY-SERIF", "Noto Serif"},
                    {"ZY-CODE", "Inconsolata"},
                    {"ZY-SYMBOL", "Noto Serif"},
                    {"ZY-HANDWRITTEN", "Niconne"},
                    {"ZY-SANSSERIF-B", "Quattrocento Sans"},
                    {"ZY-SANSSERIF", "Questrial"}};

    /**
     * Each pair is a font name and an absolute path. A pair is registered only if its file exists
     * when refreshFonts runs.
     */
    public static final String[][] SYSTEM_FONT_NAME_MAP =
            {
                    {"ZY-SYSTEM", "/system/fonts/DroidSansFallback.ttf"},
                    {"ZY-CODE", "/system/font/DroidSans.ttf"},
                    {"ZY-SERIF", "/system/font/DroidSans.ttf"},
                    {"ZY-SYMBOL", "/system/font/DroidSans.ttf"}};
}
