/*
 * Loads one reading theme's day colors, fonts, background-image choice, name and thumbnail from a
 * named SharedPreferences file into public fields, and writes single values back. loadDayTheme is
 * the only way to get an instance. It opens the file named by themeVersion, keeps that handle, and
 * fills each field with the stored value or a built-in default. Each setter changes its field and
 * then passes the key that loadDayTheme reads to Util.setSetting with the kept handle, so the next
 * load of that file returns the value just set.
 */
package com.torbedor.iReader.read.Config;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class DayThemeSettings {

    public int dayStyleId;
    public String dayThumb;
    public String dayName;
    public int dayFontColor, dayBgColor, dayInfoFontColor, dayInfoBgColor;
    public String dayFontFamily, dayInfoFontFamily, dayBgImagePath, dayFallbackFontFamily;
    public boolean dayUseBgImage, nightMode;
    /**
     * Handle of the file this instance was loaded from; every setter writes through it.
     */
    private SharedPreferences preferences;

    private DayThemeSettings() {
        super();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static final DayThemeSettings loadDayTheme(String themeVersion) {
        DayThemeSettings dayTheme = new DayThemeSettings();
        Context c = APP.getAppContext();
        SharedPreferences p = c.getSharedPreferences(themeVersion, APP.getPreferenceMode());
        dayTheme.setPreferences(p);

        // A missing name falls back to the raw text "@string/custom", which is then passed to
        // APP.getString as both arguments.
        String name = p.getString("DayThemeName", "@string/custom");
        dayTheme.dayName = APP.getString(name, name);

        dayTheme.dayThumb = p.getString("DayThumb", null);

        // Colors are Android ARGB ints: text defaults to opaque black and the page background to
        // another opaque value (alpha byte 0xFF).
        dayTheme.dayFontColor = p.getInt("DayFontColor", 0xFF000000);
        dayTheme.dayBgColor = p.getInt("DayBgColor", 0xFFFFFAFA);


        // With no stored keys, the image flag is false and the image path is null.
        dayTheme.dayUseBgImage = p.getBoolean("DayUseBgImg", false);
        dayTheme.nightMode = p.getBoolean("NightMode", false);
        dayTheme.dayBgImagePath = p.getString("DayBgImgPath", null);
        dayTheme.dayFontFamily = p.getString("DayFontFamily", null);

        dayTheme.dayInfoFontColor = p.getInt("DayInfoFontColor", 0xFF000000);
        // The info bar background defaults to alpha 0, which is fully transparent, while its text
        // defaults to opaque black.
        dayTheme.dayInfoBgColor = p.getInt("DayInfoBgColor", 0x00000000);
        dayTheme.dayInfoFontFamily = p.getString("DayInfoFontFamily", null);

        return dayTheme;
    }

    /**
     * Changes where later setter calls write; loadDayTheme calls it before returning, so the
     * setters of a loaded instance already have a file.
     */
    public void setPreferences(SharedPreferences p) {
        this.preferences = p;
    }

    public void setDayBgColor(int value) {
        this.dayBgColor = value;
        Util.setSetting(preferences, "DayBgColor", value);
    }

    public void setDayThemeName(String value) {
        this.dayName = value;
        Util.setSetting(preferences, "DayThemeName", value);
    }

    public void setDayThumb(String value) {
        this.dayThumb = value;
        Util.setSetting(preferences, "DayThumb", value);
    }

    public void setDayFontColor(int value) {
        this.dayFontColor = value;
        Util.setSetting(preferences, "DayFontColor", value);
    }

    public void setDayUseBgImage(boolean value) {
        this.dayUseBgImage = value;
        Util.setSetting(preferences, "DayUseBgImg", value);
    }

    public void setDayBgImagePath(String value) {
        this.dayBgImagePath = value;
        Util.setSetting(preferences, "DayBgImgPath", value);
    }

    public void setDayFontFamily(String value) {
        this.dayFontFamily = value;
        Util.setSetting(preferences, "DayFontFamily", value);
    }

    public void setDayInfoFontColor(int value) {
        this.dayInfoFontColor = value;
        Util.setSetting(preferences, "DayInfoFontColor", value);
    }

    public void setDayInfoBgColor(int value) {
        this.dayInfoBgColor = value;
        Util.setSetting(preferences, "DayInfoBgColor", value);
    }

    public void setDayInfoFontFamily(String value) {
        this.dayInfoFontFamily = value;
        Util.setSetting(preferences, "DayInfoFontFamily", value);
    }

}
