/*
 * Name and size constants for the reading view. The five theme names also serve as preference file
 * names, which ConfigMgr scans and whitelists. DEFAULT_THEME is the fallback when the stored
 * reading style is not valid.
 */
package com.torbedor.iReader.read.Config;

import com.android.internal.util.Predicate;

public class ThemeConstants {
    public static final String DEFAULT_THEME = "theme_pager";
    public static final String THEME_BG1 = "theme_bg1";
    public static final String THEME_BG2 = "theme_bg2";
    public static final String THEME_BG3 = "theme_bg3";
    public static final String THEME_BG_HUYAN = "theme_bg_huyan";

    public static final String LAYOUT_PHONE35 = "theme_layout_phone35";
    public static final String LAYOUT_PAD70 = "theme_layout_pad70";
    public static final String LAYOUT_PAD100 = "theme_layout_pad100";

    /**
     * Each ALT name holds the same string as its plain counterpart, so either constant matches the
     * same layout file.
     */
    public static final String LAYOUT_PHONE35_ALT = "theme_layout_phone35";
    public static final String LAYOUT_PAD70_ALT = "theme_layout_pad70";
    public static final String LAYOUT_PAD100_ALT = "theme_layout_pad100";

    public static final int DEFAULT_FONT_SIZE = 10;
    public static final int MIN_PAGE_LINES = 1;
    public static final int DEFAULT_PAGE_LINES = 10;
    public static final int MAX_COLUMNS = 3;
    public static final int DEFAULT_MARGIN = 12;
    public static final int MAX_BRIGHTNESS = 100;
    public static final int DEFAULT_SPACING = 4;
    public static final int DEFAULT_WEIGHT = 15;

    public ThemeConstants() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
