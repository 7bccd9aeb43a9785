/*
 * Keeps the reader's own overrides for padding, spacing, text color and page background in the
 * fixed preferences file "theme_user_last", apart from the theme files. Fields start at -1 to mean
 * "not set". loadLastTheme replaces each field with its stored value when one exists, and
 * hasPaddingTop and hasUserOverrides test the fields against that marker. Each setter updates its
 * field and saves it under the key that loadLastTheme reads.
 */
package com.torbedor.iReader.read.Config;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class UserThemeSettings {
    /**
     * Marker for a value never stored. As an int color, -1 is opaque white (0xFFFFFFFF), so a
     * stored white text or background color reads as not set.
     */
    private static final float UNSET_FLOAT = -1.0f;
    private static final int UNSET_INT = -1;
    public float paddingTop;
    public float paddingTopLast;
    public float paddingLeft;
    public float lineSpace;
    public float sectSpace;
    public int fontColor;
    public int bgColor;
    public String bgImagePath;
    public boolean useBgImage;
    private SharedPreferences preferences;

    private UserThemeSettings() {
        super();
        paddingTop = UNSET_FLOAT;
        paddingTopLast = UNSET_FLOAT;
        paddingLeft = UNSET_FLOAT;
        lineSpace = UNSET_FLOAT;
        sectSpace = UNSET_FLOAT;
        fontColor = UNSET_INT;
        useBgImage = false;
        bgColor = UNSET_INT;
        // The setters write through this handle; loadLastTheme opens the same file separately for
        // reading.
        preferences = APP.getAppContext().getSharedPreferences("theme_user_last", APP.getPreferenceMode());
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public boolean hasPaddingTop() {
        // An exact comparison works here because the marker is the same float constant used as the
        // default when reading.
        return paddingTop != UNSET_FLOAT;
    }

    /**
     * True when either color holds a stored value or the background image is on; padding and
     * spacing values do not count.
     */
    public boolean hasUserOverrides() {
        return fontColor != UNSET_INT || bgColor != UNSET_INT || useBgImage;
    }

    public static UserThemeSettings loadLastTheme() {
        UserThemeSettings userTheme = new UserThemeSettings();
        Context c = APP.getAppContext();

        SharedPreferences p = c.getSharedPreferences("theme_user_last", APP.getPreferenceMode());
        // Passing each field's marker as the default keeps missing keys at -1, and bgImagePath
        // stays null, so an empty file yields no values.
        userTheme.paddingTop = p.getFloat("PaddingTop", userTheme.paddingTop);
        userTheme.paddingTopLast = p.getFloat("PaddingTopLast", userTheme.paddingTopLast);
        userTheme.paddingLeft = p.getFloat("PaddingLeft", userTheme.paddingLeft);
        userTheme.lineSpace = p.getFloat("LineSpace", userTheme.lineSpace);
        userTheme.sectSpace = p.getFloat("SectSpace", userTheme.sectSpace);
        userTheme.fontColor = p.getInt("FontColor", userTheme.fontColor);
        // These key names match those in DayThemeSettings but live in this separate file.
        userTheme.bgColor = p.getInt("DayBgColor", userTheme.bgColor);
        userTheme.useBgImage = p.getBoolean("DayUseBgImg", userTheme.useBgImage);
        userTheme.bgImagePath = p.getString("DayBgImgPath", userTheme.bgImagePath);

        return userTheme;
    }

    public void setSectSpace(float value) {
        this.sectSpace = value;
        Util.setSetting(preferences, "SectSpace", value);
    }

    public void setLineSpace(float value) {
        this.lineSpace = value;
        Util.setSetting(preferences, "LineSpace", value);
    }

    public void setPaddingTop(float value) {
        this.paddingTop = value;

        Util.setSetting(preferences, "PaddingTop", value);
    }

    public void setPaddingTopLast(float value) {
        this.paddingTopLast = value;
        Util.setSetting(preferences, "PaddingTopLast", value);
    }

    public void setPaddingLeft(float value) {
        this.paddingLeft = value;
        Util.setSetting(preferences, "PaddingLeft", value);
    }

    public void setFontColor(int value) {
        this.fontColor = value;
        Util.setSetting(preferences, "FontColor", value);
    }

    public void setUseBgImage(boolean value) {
        this.useBgImage = value;
        Util.setSetting(preferences, "DayUseBgImg", value);
    }

    public void setBgImagePath(String value) {
        this.bgImagePath = value;
        Util.setSetting(preferences, "DayBgImgPath", value);
    }

    public void setBgColor(int value) {
        this.bgColor = value;
        Util.setSetting(preferences, "DayBgColor", value);
    }
}
