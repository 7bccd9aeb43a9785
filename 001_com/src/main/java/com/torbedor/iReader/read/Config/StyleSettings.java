/*
 * Loads text spacing (line space, section space and indentChar) plus a name and thumbnail from a
 * named SharedPreferences file, and writes single values back through Util.setSetting. Building an
 * instance runs a switch on DeviceInfor.getScreenInch() that overwrites class-wide static values.
 * loadStyle then uses two of those statics as defaults for line and section space; the public ones
 * are left for other code to read. Only loadStyle creates instances, and it also keeps the file
 * handle that the setters write to.
 */
package com.torbedor.iReader.read.Config;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class StyleSettings {

    /**
     * Static values overwritten by every constructor call; until the first StyleSettings is built,
     * they hold the three- to six-inch values.
     */
    private static float defaultLineSpace = 0.22f;
    private static float defaultSectSpace = 0.5f;
    public static float spaceStep = 0.1f;
    public static float fontScale = 1.0f;
    public static float indentScale = 0.3f;
    public static float lineHeightScale = 1.2f;

    private final static float DEFAULT_INDENT_SCALE = 1.2f;

    private static final float SMALL_SCREEN_SPACE_STEP = 0.1f;
    private static final float SMALL_SCREEN_LINE_SPACE = 0.22f;
    private static final float SMALL_SCREEN_FONT_SCALE = 1.0f;
    private static final float SMALL_SCREEN_INDENT = 0.3f;
    private static final float SMALL_SCREEN_SECT_SPACE = 0.5f;
    private static final float SMALL_SCREEN_LINE_HEIGHT = 1.2f;

    private static final float SEVEN_INCH_SPACE_STEP = 0.1f;
    private static final float SEVEN_INCH_LINE_SPACE = 0.22f;
    private static final float SEVEN_INCH_FONT_SCALE = 0.8f;
    private static final float SEVEN_INCH_INDENT = 0.3f;
    private static final float SEVEN_INCH_SECT_SPACE = 0.5f;
    private static final float SEVEN_INCH_LINE_HEIGHT = 1.2f;

    private static final float TEN_INCH_SPACE_STEP = 0.1f;
    private static final float TEN_INCH_LINE_SPACE = 0.4f;
    private static final float TEN_INCH_FONT_SCALE = 1.0f;
    private static final float TEN_INCH_INDENT = 0.3f;
    private static final float TEN_INCH_SECT_SPACE = 1f;

    public float indentChar, lineSpace, sectSpace;
    public String styleName;
    public String styleThumb;
    private SharedPreferences preferences;

    private StyleSettings() {
        super();
        // Example: a seven-inch device keeps line space 0.22 and section space 0.5 but sets
        // fontScale to 0.8. A ten-inch device sets line space 0.4, section space 1 and fontScale
        // 1.0, and takes lineHeightScale from the seven-inch constant, 1.2.
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
                defaultLineSpace = SMALL_SCREEN_LINE_SPACE;
                defaultSectSpace = SMALL_SCREEN_SECT_SPACE;
                spaceStep = SMALL_SCREEN_SPACE_STEP;
                fontScale = SMALL_SCREEN_FONT_SCALE;
                indentScale = SMALL_SCREEN_INDENT;
                lineHeightScale = SMALL_SCREEN_LINE_HEIGHT;
                break;
            case SEVEN:
                defaultLineSpace = SEVEN_INCH_LINE_SPACE;
                defaultSectSpace = SEVEN_INCH_SECT_SPACE;
                spaceStep = SEVEN_INCH_SPACE_STEP;
                fontScale = SEVEN_INCH_FONT_SCALE;
                indentScale = SEVEN_INCH_INDENT;
                lineHeightScale = SEVEN_INCH_LINE_HEIGHT;
                break;
            case TEN:
                defaultLineSpace = TEN_INCH_LINE_SPACE;
                defaultSectSpace = TEN_INCH_SECT_SPACE;
                spaceStep = TEN_INCH_SPACE_STEP;
                fontScale = TEN_INCH_FONT_SCALE;
                indentScale = TEN_INCH_INDENT;
                lineHeightScale = SEVEN_INCH_LINE_HEIGHT;
                break;
            // Any size not listed gets the small-screen values.
            default:
                defaultLineSpace = SMALL_SCREEN_LINE_SPACE;
                defaultSectSpace = SMALL_SCREEN_SECT_SPACE;
                spaceStep = SMALL_SCREEN_SPACE_STEP;
                fontScale = SMALL_SCREEN_FONT_SCALE;
                indentScale = SMALL_SCREEN_INDENT;
                lineHeightScale = SMALL_SCREEN_LINE_HEIGHT;
                break;
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The instance must be built first, because construction sets defaultLineSpace and
     * defaultSectSpace for this device before they serve as fallbacks below.
     */
    public static StyleSettings loadStyle(String themeVersion) {
        
        StyleSettings style = new StyleSettings();
        Context c = APP.getAppContext();
        SharedPreferences p = c.getSharedPreferences(themeVersion, APP.getPreferenceMode());
        style.setPreferences(p);

        String name = p.getString("StyleName", "@string/custom");
        style.styleName = APP.getString(name, name);

        style.styleThumb = p.getString("StyleThumb", null);

        style.lineSpace = p.getFloat("LineSpace", defaultLineSpace);
        style.sectSpace = p.getFloat("SectSpace", defaultSectSpace);

        // The default of 2.0 does not depend on screen size.
        style.indentChar = p.getFloat("IndentChar", 2.0f);

        return style;
    }

    private void setPreferences(SharedPreferences p) {
        this.preferences = p;
    }

    /**
     * Each setter updates its field and saves it under the key loadStyle reads, so the value
     * survives the next load.
     */
    public void setLineSpace(float value) {
        this.lineSpace = value;
        Util.setSetting(preferences, "LineSpace", value);
    }

    public void setSectSpace(float value) {
        this.sectSpace = value;
        Util.setSetting(preferences, "SectSpace", value);
    }

    public void setIndentChar(float value) {
        this.indentChar = value;
        Util.setSetting(preferences, "IndentChar", value);
    }
}
