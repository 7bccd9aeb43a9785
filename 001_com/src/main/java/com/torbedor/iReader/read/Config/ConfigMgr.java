/*
 * Holds the app's reading and general settings as one lazily created shared object. It also builds
 * three ordered catalogues of themes, styles and layouts from the preference files in the
 * shared-preferences directory. load() must run before the catalogues are filled: it copies theme
 * assets, scans the preference files, then loads the read and general configs. The config getters
 * instead load on first use while still null. scanThemes sorts each list and copies it into an
 * insertion-ordered map keyed by file name, and the fixed whitelist in isValidedThemes decides
 * which scanned themes enter the theme map; Config_General reuses it to check the stored reading
 * style.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigMgr {

    public boolean mBakDBBookOpening;
    private UserThemeSettings userStore;
    private Config_Read readConfig;
    private Config_General generalConfig;
    /**
     * Keyed by thumbPath; a LinkedHashMap so iteration follows the sorted order in which
     * scanThemes inserts. Filled only by scanThemes and never cleared here.
     */
    private Map<String, SortableItem> themes = new LinkedHashMap<String, SortableItem>();
    private Map<String, SortableItem> styles = new LinkedHashMap<String, SortableItem>();
    private Map<String, SortableItem> layouts = new LinkedHashMap<String, SortableItem>();

    private ConfigMgr() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private static ConfigMgr instance;

    /**
     * Creates the single instance on first call; nothing is loaded here, so the theme maps stay
     * empty until load() has run.
     */
    public static ConfigMgr getInstance() {
        if (instance == null)
            instance = new ConfigMgr();
        return instance;
    }

    /**
     * Calling this again replaces readConfig and generalConfig with fresh objects, so references
     * handed out earlier keep their old values.
     */
    public void load() {
        // The theme files that scanThemes reads come from the assets, copied once per version.
        com.torbedor.iReader.bookshelf.manager.InternalBookManager.getInstance().copyThemeAssets();
        scanThemes();

        loadReadConfig();
        loadGeneralConfig();
    }

    /**
     * Zips the read, user-theme and general preference XML files into the given path; any
     * exception from ZipUtil.zip becomes false instead of propagating.
     */
    public boolean saveToZipFile(String file) {
        List<String> filePaths = new ArrayList<String>();
        filePaths.add(PATH.getSharePrefsDir() + "ReadSetting.xml");
        filePaths.add(PATH.getSharePrefsDir() + "theme_user.xml");
        filePaths.add(PATH.getSharePrefsDir() + "GeneralSetting.xml");
        try {
            ZipUtil.zip(filePaths, file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each of these getters loads the read config on first use, so they work even if load() was
     * never called; the file argument is passed straight to Config_Read.
     */
    public DayThemeSettings getConfigReadTheme(String file) {
        if (readConfig == null)
            loadReadConfig();
        return readConfig.getConfigReadTheme(file);
    }

    public StyleSettings getConfigReadStyle(String file) {
        if (readConfig == null)
            loadReadConfig();
        return readConfig.getConfigReadStyle(file);
    }

    public LayoutSettings getConfigReadLayout(String file) {
        if (readConfig == null)
            loadReadConfig();
        return readConfig.getConfigReadLayout(file);
    }

    public Config_Read getReadConfig() {
        if (readConfig == null)
            loadReadConfig();
        return readConfig;
    }

    public Config_General getGeneralConfig() {
        if (generalConfig == null)
            loadGeneralConfig();
        return generalConfig;
    }

    /**
     * load() does not set userStore; it is created only here, on first request, from
     * UserThemeSettings.loadLastTheme.
     */
    public UserThemeSettings getConfig_UserStore() {
        if (userStore == null)
            initUserStore();
        return userStore;
    }

    private void initUserStore() {
        userStore = UserThemeSettings.loadLastTheme();
    }

    private void loadReadConfig() {
        readConfig = Config_Read.load();
    }

    private void loadGeneralConfig() {
        generalConfig = Config_General.load();
    }

    /**
     * Synchronized so two scans on this instance do not interleave writes to the shared maps. The
     * filter's accept always returns false, so list() returns no names; it is called only to visit
     * every name in the directory and fill the three local lists as a side effect.
     */
    private synchronized void scanThemes() {
        final List<SortableItem> list = new ArrayList<SortableItem>();
        final List<SortableItem> styleList = new ArrayList<SortableItem>();
        final List<SortableItem> layOutList = new ArrayList<SortableItem>();
        new File(PATH.getSharePrefsDir()).list(new FilenameFilter() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean accept(File dir, String filename) {
                // Only names starting with "theme" are considered; every other file is skipped.
                if (filename.startsWith("theme")) {
                    // The user theme file is handled without being opened: it gets a fixed name,
                    // an empty key and order -1000. It is added to the style and layout lists
                    // unconditionally, and to the theme list when whitelisted, which it always is.
                    // Returning here keeps its keys from also being read below.
                    if ("theme_user".equals(FILE
                            .getNameNoPostfix(filename))) {
                        SortableItem themeItem = new SortableItem();
                        themeItem.thumbPath = themeItem.thumbPath = FILE
                                .getNameNoPostfix(filename);
                        themeItem.name = "@string/custom";
                        themeItem.themeKey = "";
                        themeItem.order = -1000;

                        if (isValidedThemes(themeItem.thumbPath))
                            list.add(themeItem);
                        styleList.add(themeItem);
                        layOutList.add(themeItem);
                        return false;
                    }

                    // Other theme files are opened under the name FILE.getNameNoPostfix returns
                    // for them. One file can define a day theme, a style and a layout at once,
                    // each detected by the presence of its name key.
                    SharedPreferences preferences = APP.getAppContext().getSharedPreferences(
                            FILE.getNameNoPostfix(filename),
                            APP.getPreferenceMode());
                    if (preferences.contains("DayThemeName")) {
                        SortableItem themeItem = new SortableItem();
                        themeItem.thumbPath = FILE.getNameNoPostfix(filename);
                        themeItem.name = preferences.getString(
                                "DayThemeName", "@string/custom");
                        themeItem.themeKey = preferences
                                .getString("DayThumb", "");
                        themeItem.order = preferences.getInt(
                                "ThemeWeight", 0);

                        // Day themes from files off the whitelist are dropped; for example, a file
                        // whose name maps to theme_bg9 yields no theme entry, while its style and
                        // layout still count.
                        if (isValidedThemes(themeItem.thumbPath))
                            list.add(themeItem);
                    }
                    if (preferences.contains("StyleName")) {
                        SortableItem themeItem = new SortableItem();
                        themeItem.thumbPath = FILE.getNameNoPostfix(filename);
                        themeItem.name = preferences.getString(
                                "StyleName", "@string/custom");
                        themeItem.themeKey = preferences
                                .getString("StyleThumb", "");
                        themeItem.order = preferences.getInt(
                                "StyleWeight", 0);
                        styleList.add(themeItem);
                    }
                    // Layout items get no themeKey, unlike day themes and styles.
                    if (preferences.contains("LayoutName")) {
                        SortableItem themeItem = new SortableItem();
                        themeItem.thumbPath = FILE.getNameNoPostfix(filename);
                        themeItem.name = preferences.getString(
                                "LayoutName", "@string/custom");
                        themeItem.order = preferences.getInt(
                                "LayoutWeight", 0);
                        layOutList.add(themeItem);
                    }
                }
                return false;
            }
        });
        // Sorting uses SortableItem's natural order, and null entries are skipped on copy. If two
        // items share a thumbPath, the later one replaces the value, but the key keeps its first
        // position in the map.
        Collections.sort(list);
        int len = list.size();
        SortableItem sortableItem;
        for (int i = 0; i < len; i++) {
            sortableItem = list.get(i);
            if (sortableItem != null)
                themes.put(sortableItem.thumbPath, sortableItem);
        }
        Collections.sort(styleList);
        len = styleList.size();
        for (int i = 0; i < len; i++) {
            sortableItem = styleList.get(i);
            if (sortableItem != null)
                styles.put(sortableItem.thumbPath, sortableItem);
        }
        Collections.sort(layOutList);
        len = layOutList.size();
        for (int i = 0; i < len; i++) {
            sortableItem = layOutList.get(i);
            if (sortableItem != null)
                layouts.put(sortableItem.thumbPath, sortableItem);
        }
    }

    /**
     * Whitelist of theme names: the five ThemeConstants themes plus the user theme.
     */
    final private static String[] themeNames = new String[]{
            ThemeConstants.THEME_BG1,
            ThemeConstants.THEME_BG2,
            ThemeConstants.THEME_BG3,
            ThemeConstants.THEME_BG_HUYAN,
            ThemeConstants.DEFAULT_THEME,
            "theme_user"};

    /**
     * A plain membership test on the fixed list; null or any name outside it, such as "theme_bg9",
     * gives false.
     */
    public static boolean isValidedThemes(String thumbPath) {
        return Arrays.asList(themeNames).contains(thumbPath);
    }

    /**
     * These return the live maps, not copies, so callers see later scans and can modify the
     * contents.
     */
    public Map<String, SortableItem> getThemes() {
        return themes;
    }

    public Map<String, SortableItem> getStyles() {
        return styles;
    }

    public Map<String, SortableItem> getLayouts() {
        return layouts;
    }
}
