/*
 * Holds process-wide cartoon reading state and reads or writes the per-type read-mode bit fields
 * kept in ConfigMgr's read config, plus guide and chapter-sort flags kept in SPHelper. Each
 * read-mode int packs four low option flags (sort bits 1 and 2, menu bits 4 and 8) and an
 * orientation bit 0x10. isScreenPortrait runs initReadMode first, so a cartoon mode with no menu
 * bit is seeded before any bit is tested. It also lists cache and DRM files for a book by filename
 * match, and maps a book's type, read mode and network state to one open-mode flag.
 */
package com.torbedor.iReader.cartoon;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class CartoonHelper {

    /**
     * Paint types that choose the config field, comic or cartoon; the read-mode setters and
     * isScreenPortrait treat any value other than TYPE_COMIC as cartoon.
     */
    public static final int TYPE_CARTOON = 0;
    public static final int TYPE_COMIC = 1;

    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    public static final int CACHE_LIMIT = 1000;
    public static final int MAX_RETRY_COUNT = 5;

    public static final int OPEN_MODE_FLAG_1 = 1;
    public static final int OPEN_MODE_FLAG_2 = 1 << 1;
    public static final int OPEN_MODE_FLAG_4 = 1 << 2;
    public static final int OPEN_MODE_FLAG_8 = 1 << 3;

    /**
     * SORT_MASK is 3 (bits 1 and 2), MENU_MASK is 12 (bits 4 and 8), CARTOON_MODE_MASK is 11
     * (every low bit but 4), and MODE_LOW_MASK is 15, which covers every bit below the orientation
     * bit 0x10.
     */
    private static final int SORT_MASK = OPEN_MODE_FLAG_1 + OPEN_MODE_FLAG_2;
    private static final int MENU_MASK = OPEN_MODE_FLAG_4 + OPEN_MODE_FLAG_8;
    private static final int SCREEN_ORIENTATION_BIT = 0x10;
    private static final int CARTOON_MODE_MASK = OPEN_MODE_FLAG_1 + OPEN_MODE_FLAG_2 + OPEN_MODE_FLAG_8;
    private static final int MODE_LOW_MASK = OPEN_MODE_FLAG_1 + OPEN_MODE_FLAG_2 + OPEN_MODE_FLAG_4 + OPEN_MODE_FLAG_8;

    /**
     * These flags and results live only in memory and are never persisted, so they reset when the
     * process restarts.
     */
    private static boolean sortEnabled;
    private static boolean openModeEnabled;
    private static boolean menuGuideEnabled;
    private static CartoonHeadResult headResult;
    /**
     * getDownloadResults hands out this same list, so callers see later adds and clears.
     */
    private static List<CartoonDownloadResult> downloadResults = new ArrayList<CartoonDownloadResult>();

    public CartoonHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static final void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public static final boolean isSortEnabled() {
        return sortEnabled;
    }

    public static final void setMenuGuideEnabled(boolean enabled) {
        menuGuideEnabled = enabled;
    }

    public static final boolean isMenuGuideEnabled() {
        return menuGuideEnabled;
    }

    public static final void setHeadResult(CartoonHeadResult result) {
        headResult = result;
    }

    public static final CartoonHeadResult getHeadResult() {
        return headResult;
    }

    /**
     * Null results are dropped, and the null guard recreates the list if it is ever null.
     */
    public static final void addDownloadResult(CartoonDownloadResult result) {
        if (result == null) {
            return;
        }

        if (downloadResults == null) {
            downloadResults = new ArrayList<CartoonDownloadResult>();
        }

        downloadResults.add(result);
    }

    public static final List<CartoonDownloadResult> getDownloadResults() {
        return downloadResults;
    }

    /**
     * The list is cleared in place rather than replaced, so references already returned by
     * getDownloadResults become empty too.
     */
    public static final void clearDownloadResults() {
        if (downloadResults == null) {
            downloadResults = new ArrayList<CartoonDownloadResult>();
        }

        downloadResults.clear();
    }

    public static final void setOpenModeEnabled(boolean enabled) {
        openModeEnabled = enabled;
    }

    public static final boolean isOpenModeEnabled() {
        return openModeEnabled;
    }

    /**
     * Seeds defaults: the comic mode becomes 22 only when it is 0, and the cartoon mode is filled
     * only when neither menu bit (4 or 8) is set.
     */
    private static void initReadMode() {
        if (ConfigMgr.getInstance().getReadConfig().mComicReadMode == 0) {
            ConfigMgr.getInstance().getReadConfig().setComicReadMode(22);
        }

        // Adding bit 8 (or using 9, which is bits 1 and 8, for an empty mode) makes this MENU_MASK
        // test nonzero, so later calls skip the block while a menu bit stays set.
        if ((ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & MENU_MASK) == 0) {
            int mode = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode;

            if (mode == 0) {
                mode = 9;
            } else {
                mode |= 8;
            }

            // Orientation comes from the "ScreenPortrait" preference in "ReadSetting", which
            // defaults to portrait; only landscape adds 0x10. Example: mode 2 in landscape becomes
            // 2 | 8 = 10, then 10 | 16 = 26.
            boolean landscape = !APP.getAppContext()
                    .getSharedPreferences("ReadSetting", APP.getPreferenceMode())
                    .getBoolean("ScreenPortrait", true);

            if (landscape) {
                mode |= SCREEN_ORIENTATION_BIT;
            }

            ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
        }
    }

    /**
     * Replaces one flag group: isOnlyPart picks the sort bits (mask 3), otherwise the menu bits
     * (mask 12). Example: cartoon mode 27 with isOnlyPart true and newFlag 2 gives (27 & ~3) | 2 =
     * 24 | 2 = 26. newFlag is ORed in as given, so bits outside the mask can be added but are
     * never cleared here.
     */
    public static final void updateReadModeFlags(boolean isOnlyPart, int paintType, int newFlag) {
        int mask = SORT_MASK;

        if (!isOnlyPart) {
            mask = MENU_MASK;
        }

        if (paintType == TYPE_COMIC) {
            int mode = (ConfigMgr.getInstance().getReadConfig().mComicReadMode & ~mask) | newFlag;
            ConfigMgr.getInstance().getReadConfig().setComicReadMode(mode);
        } else {
            int mode = (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & ~mask) | newFlag;
            ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
        }
    }

    /**
     * The sort direction is stored per book under "chapter_sort_" plus the book id, and a book
     * with no stored value reads as false.
     */
    public static final void setChapterSort(String bid, boolean isDesc) {
        SPHelper.getInstance().setBoolean("chapter_sort_" + bid, isDesc);
    }

    public static final boolean isChapterSort(String bid) {
        return SPHelper.getInstance().getBoolean("chapter_sort_" + bid, false);
    }

    /**
     * initReadMode may write seeded defaults to the config before the read; portrait means bit
     * 0x10 is clear.
     */
    public static final boolean isScreenPortrait(int paintType) {
        initReadMode();
        
        if (paintType == TYPE_COMIC) {
            return (ConfigMgr.getInstance().getReadConfig().mComicReadMode & SCREEN_ORIENTATION_BIT) == 0;
        } else {
            return (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & SCREEN_ORIENTATION_BIT) == 0;
        }
    }

    /**
     * The mode is rebuilt from its low four bits plus the orientation bit, so any bit above 0x10
     * is dropped. Example: 45 & 15 = 13, and with isPortrait false the result is 13 | 16 = 29.
     */
    public static final void setScreenPortrait(int paintType, boolean isPortrait) {
        int orientation = (isPortrait) ? 0 : 1;
        orientation = orientation << 4;

        if (paintType == TYPE_COMIC) {
            int mode = (ConfigMgr.getInstance().getReadConfig().mComicReadMode & MODE_LOW_MASK) | orientation;
            ConfigMgr.getInstance().getReadConfig().setComicReadMode(mode);
        } else {
            int mode = (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & MODE_LOW_MASK) | orientation;
            ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
        }
    }

    public static final boolean isNetworkAlertEnabled() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonNetAlertEnable;
    }

    public static final void setNetworkAlertEnabled(boolean enabled) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonNetworkAlert(enabled);
    }

    public static final boolean isSensorEnable() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonSensorEnable;
    }

    public static final void setSensorEnabled(boolean enabled) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonSensorEnable(enabled);
    }

    public static final boolean isDoubleClickZoomEnabled() {
        return ConfigMgr.getInstance().getReadConfig().mCartoonDoubleClickZoomable;
    }

    public static final void setDoubleClickZoomEnabled(boolean enabled) {
        ConfigMgr.getInstance().getReadConfig().enableCartoonDoubleClickZoom(enabled);
    }

    /**
     * The stored flag defaults to false, so a guide is needed until setMenuGuide stores true for
     * that orientation; portrait and landscape use separate keys.
     */
    public static final boolean needsMenuGuide(boolean isPortrait) {
        boolean value = false;

        if (isPortrait) {
            value = SPHelper.getInstance().getBoolean("MenuGuide_p", false);
        } else {
            value = SPHelper.getInstance().getBoolean("MenuGuide_l", false);
        }

        return !value;
    }

    /**
     * Storing true here makes needsMenuGuide return false for the same orientation.
     */
    public static final void setMenuGuide(boolean isPortrait, boolean showGuide) {
        if (isPortrait) {
            SPHelper.getInstance().setBoolean("MenuGuide_p", showGuide);
        } else {
            SPHelper.getInstance().setBoolean("MenuGuide_l", showGuide);
        }
    }

    /**
     * The function guide is needed until setMenuGuideFunction(true) has been stored.
     */
    public static final boolean needsMenuGuideFunction() {
        boolean value = SPHelper.getInstance().getBoolean("MenuGuideFunction", false);
        return !value;
    }

    public static final void setMenuGuideFunction(boolean showGuide) {
        SPHelper.getInstance().setBoolean("MenuGuideFunction", showGuide);
    }

    /**
     * The chapter-download guide is needed until setChapterDownloadGuide(true) has been stored.
     */
    public static final boolean needsChapterDownloadGuide() {
        boolean value = SPHelper.getInstance().getBoolean("CartoonGuideChapterDownload", false);
        return !value;
    }

    public static final void setChapterDownloadGuide(boolean showGuide) {
        SPHelper.getInstance().setBoolean("CartoonGuideChapterDownload", showGuide);
    }

    /**
     * Paths are collected as a side effect: the filter adds each name containing the book's name
     * prefix from PATH and always returns false, so the array from listFiles is empty and ignored.
     * The result is an empty list when the cache directory is missing or is not a directory.
     */
    public static final ArrayList<String> getCartoonCacheFiles(final int bookID) {
        final ArrayList<String> result = new ArrayList<String>();
        String cacheDirPath = PATH.getCartoonCacheDir();
        File cacheDir = new File(cacheDirPath);

        if (cacheDir.exists() && cacheDir.isDirectory()) {
            cacheDir.listFiles(new FilenameFilter() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean accept(File dir, String filename) {
                    // indexOf >= 0 is a contains test, so the prefix may appear anywhere in the
                    // name, not only at its start.
                    if (filename.indexOf(PATH.getCartoonDirNameStart(String.valueOf(bookID))) >= 0) {
                        String path = dir.getAbsolutePath() + File.separator + filename;
                        result.add(path);
                    }

                    return false;
                }
            });
        }

        return result;
    }

    /**
     * Performs the same scan as getCartoonCacheFiles, but over the DRM directory, and matches
     * names by the same cartoon name prefix.
     */
    public static final ArrayList<String> getDrmFiles(final int bookID) {
        final ArrayList<String> result = new ArrayList<String>();
        String cacheDirPath = PATH.getDRMDir();
        File cacheDir = new File(cacheDirPath);

        if (cacheDir.exists() && cacheDir.isDirectory()) {
            cacheDir.listFiles(new FilenameFilter() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.indexOf(PATH.getCartoonDirNameStart(String.valueOf(bookID))) >= 0) {
                        String path = dir.getAbsolutePath() + File.separator + filename;
                        result.add(path);
                    }

                    return false;
                }
            });
        }

        return result;
    }
    
    /**
     * Cartoons check bits 1, 2 and 8 (mask 11), and comics check all four low bits (mask 15). For
     * example, readMode 4 gives false for a cartoon but true for a comic. Any other type returns
     * true.
     */
    public static boolean hasReadModeOption(int cartoonType, int readMode) {
        if (cartoonType == TYPE_CARTOON) {
            return (readMode & CARTOON_MODE_MASK) != 0;
        } else if (cartoonType == TYPE_COMIC) {
            return (readMode & MODE_LOW_MASK) != 0;
        }
        
        return true;
    }
    
    /**
     * Returns true only for TYPE_CARTOON, and then only if the book is on the network or readMode
     * is nonzero.
     */
    public static boolean isOpenModeSelectable(int type, int readMode, boolean isNet) {
        return (readMode != 0 || isNet) && (type == TYPE_CARTOON);
    }
    
    /**
     * Network books get flag 1 for readMode 0 and flag 2 otherwise. Local cartoons always get 8,
     * and local comics get 4 for readMode 0 and 8 otherwise. Example: a local comic with readMode
     * 3 returns OPEN_MODE_FLAG_8.
     */
    public static final int getOpenModeFlag(int type, int readMode, boolean isNet) {
        if (isNet) {
            return readMode == 0 ? OPEN_MODE_FLAG_1 : OPEN_MODE_FLAG_2;
        } else {
            return type == TYPE_CARTOON ? OPEN_MODE_FLAG_8 : (readMode == 0 ? OPEN_MODE_FLAG_4 : OPEN_MODE_FLAG_8);
        }
    }
}
