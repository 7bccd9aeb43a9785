/*
 * Loads page layout values for one of three layout types from a named SharedPreferences file:
 * padding, margins, info-bar height, bar visibility, name and thumbnail. Its defaults depend on
 * the device's screen size. Building an instance runs a switch on DeviceInfor.getScreenInch() that
 * overwrites static default fields shared by the whole class, and loadLayout then reads stored
 * values, falling back to those statics or to fixed constants. Each layout type has its own key
 * set ending in One, Two or Scroll, and the padding setters write to all three sets at once, so a
 * change carries over when the type changes.
 */
package com.torbedor.iReader.read.Config;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;

public class LayoutSettings {

    /**
     * Type codes that loadLayout acts on; the value 2 is not among them.
     */
    public final static int TYPE_ONE = 0;
    public final static int TYPE_TWO = 1;

    public final static int TYPE_SCROLL = 3;// 滚动

    /**
     * Default padding and margin factors; the constructor picks among these groups by screen size,
     * and for some sizes mixes groups.
     */
    public final static float DEFAULT_PADDING_SMALL = 0.04f; // smallPadding
    public final static float DEFAULT_PADDING_MEDIUM = 0.1f; // default
    public final static float DEFAULT_PADDING_LARGE = 0.15f; // largePadding
    public final static float DEFAULT_MARGIN_SMALL = 0.04f;  // smallMargin
    public final static float DEFAULT_MARGIN_MEDIUM = 0.1f;
    public final static float DEFAULT_MARGIN_LARGE = 0.15f;  // largeMargin
    public final static float DEFAULT_INFO_PADDING_SMALL = 0.04f; // smallPadding
    public final static float DEFAULT_INFO_PADDING_LARGE = 0.15f;
    public final static float DEFAULT_INFO_PADDING_XLARGE = 0.2f;
    public final static float DEFAULT_INFO_MARGIN_SMALL = 0.03f; // smallMargin
    public final static float DEFAULT_INFO_MARGIN_LARGE = 0.15f;
    public final static float DEFAULT_INFO_MARGIN_XLARGE = 0.2f;
    public final static float DEFAULT_SCROLL_PADDING_SMALL = 0.04f;
    public final static float DEFAULT_SCROLL_PADDING_LARGE = 0.2f;
    public final static float DEFAULT_SCROLL_MARGIN_LARGE = 0.2f;
    public final static float DEFAULT_SCROLL_MARGIN_SMALL = 0.03f;
    public final static float DEFAULT_SCROLL_GAP_LARGE = 0.2f;
    public final static float DEFAULT_SCROLL_GAP_XLARGE = 0.2f;
    
    /**
     * Rewritten by every constructor call; until the first LayoutSettings is built, they hold the
     * values used for three- to six-inch screens.
     */
    private static float defaultPaddingH = 0.1f;
    private static float defaultPaddingV = 0.1f;
    /**
     * Public and static, so every instance and any other reader sees the values set by the most
     * recent construction.
     */
    public static float smallPadding = DEFAULT_PADDING_SMALL;
    public static float largePadding = DEFAULT_PADDING_LARGE;
    public static float smallMargin = DEFAULT_MARGIN_SMALL;
    public static float largeMargin = DEFAULT_MARGIN_LARGE;
    
    private LayoutSettings() {
        super();
        // Example: on a seven-inch device, defaultPaddingH and defaultPaddingV become 0.15,
        // smallPadding 0.04, largePadding 0.2, smallMargin 0.03 and largeMargin 0.2; a ten-inch
        // device gets the same values except that both default paddings become 0.2.
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
                defaultPaddingH = DEFAULT_PADDING_MEDIUM;
                defaultPaddingV = DEFAULT_PADDING_MEDIUM;
                smallPadding = DEFAULT_PADDING_SMALL;
                largePadding = DEFAULT_PADDING_LARGE;
                smallMargin = DEFAULT_MARGIN_SMALL;
                largeMargin = DEFAULT_MARGIN_LARGE;
                break;
            case SEVEN:
                defaultPaddingH = DEFAULT_INFO_MARGIN_LARGE;
                defaultPaddingV = DEFAULT_INFO_MARGIN_LARGE;
                smallPadding = DEFAULT_INFO_PADDING_SMALL;
                largePadding = DEFAULT_INFO_PADDING_XLARGE;
                smallMargin = DEFAULT_INFO_MARGIN_SMALL;
                largeMargin = DEFAULT_INFO_MARGIN_XLARGE;
                break;
            case TEN:
                defaultPaddingH = DEFAULT_SCROLL_MARGIN_LARGE;
                defaultPaddingV = DEFAULT_SCROLL_MARGIN_LARGE;
                smallPadding = DEFAULT_INFO_PADDING_SMALL;
                largePadding = DEFAULT_INFO_PADDING_XLARGE;
                smallMargin = DEFAULT_INFO_MARGIN_SMALL;
                largeMargin = DEFAULT_INFO_MARGIN_XLARGE;
                break;
            // Any size not listed above gets the three- to six-inch values.
            default:
                defaultPaddingH = DEFAULT_PADDING_MEDIUM;
                defaultPaddingV = DEFAULT_PADDING_MEDIUM;
                smallPadding = DEFAULT_PADDING_SMALL;
                largePadding = DEFAULT_PADDING_LARGE;
                smallMargin = DEFAULT_MARGIN_SMALL;
                largeMargin = DEFAULT_MARGIN_LARGE;
                break;
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public float marginTop, marginBottom, marginLeft, marginRight, paddingTop, paddingBottom,
            paddingLeft, paddingRight;
    public boolean showSysBar;
    public boolean showInfoBar;
    public boolean realBook;
    public float infoBarHeight;
    public String layoutName;
    public String layoutThumb;
    public int type;
    private SharedPreferences preferences;

    /**
     * themeVersion names the preferences file and layoutType picks the key set. The constructor
     * has to run before the reads below, because it is what sets defaultPaddingH and
     * defaultPaddingV for this device.
     */
    public static LayoutSettings loadLayout(String themeVersion, int layoutType) {
        LayoutSettings layout = new LayoutSettings();
        Context c = APP.getAppContext();
        SharedPreferences p = c.getSharedPreferences(themeVersion, APP.getPreferenceMode());
        layout.setPreferences(p);

        String name = p.getString("LayoutName", "@string/custom");
        layout.layoutName = APP.getString(name, name);

        layout.layoutThumb = p.getString("LayoutThumb", null);

        layout.showSysBar = p.getBoolean("ShowSysBar", false);
        // With nothing stored, the system bar is hidden, the info bar is shown, and the info bar
        // height factor is 0.15.
        layout.showInfoBar = p.getBoolean("ShowInfoBar", true);

        layout.infoBarHeight = p.getFloat("InfoBarHEIGHT", 0.15f);

        // Only TYPE_ONE falls back to the device-dependent paddings. TYPE_TWO and TYPE_SCROLL fall
        // back to a fixed 0.1 on every device, and all three types default the top and bottom
        // margins to 0.
        switch (layoutType) {
            case LayoutSettings.TYPE_ONE: {
                layout.realBook = p.getBoolean("RealBookOne", true);
                layout.paddingLeft = p.getFloat("PaddingLOne", defaultPaddingH);
                layout.paddingRight = p.getFloat("PaddingROne", defaultPaddingH);

                // Example: a stored 0.12 in the 3.5-inch layout file becomes 0.16 when
                // DisplayUtil.stretchTopPadding is set; the stored value itself stays 0.12.
                float pt = p.getFloat("PaddingTOne", defaultPaddingV);
                if ("theme_layout_phone35".equals(themeVersion)) {// the 3.5-inch phone layout may stretch the top padding by a third
                    layout.paddingTop = DisplayUtil.stretchTopPadding ? pt * 4 / 3 : pt;
                } else {
                    layout.paddingTop = pt;
                }
                layout.paddingBottom = p.getFloat("PaddingBOne", defaultPaddingV);

                layout.marginLeft = p.getFloat("MarginLOne", DEFAULT_MARGIN_MEDIUM);
                layout.marginRight = p.getFloat("MarginROne", DEFAULT_MARGIN_MEDIUM);
                layout.marginTop = p.getFloat("MarginTOne", 0.0f);
                layout.marginBottom = p.getFloat("MarginBOne", 0.0f);
                break;
            }
            case LayoutSettings.TYPE_SCROLL: {
                // realBook defaults to false for scrolling, but to true for TYPE_ONE and TYPE_TWO.
                layout.realBook = p.getBoolean("RealBookScroll", false);
                layout.paddingLeft = p.getFloat("PaddingLScroll", DEFAULT_MARGIN_MEDIUM);
                layout.paddingRight = p.getFloat("PaddingRScroll", DEFAULT_MARGIN_MEDIUM);
                layout.paddingTop = p.getFloat("PaddingTScroll", DEFAULT_MARGIN_MEDIUM);
                layout.paddingBottom = p.getFloat("PaddingBScroll", DEFAULT_MARGIN_MEDIUM);
                layout.marginLeft = p.getFloat("MarginLScroll", DEFAULT_MARGIN_MEDIUM);
                layout.marginRight = p.getFloat("MarginRScroll", DEFAULT_MARGIN_MEDIUM);
                layout.marginTop = p.getFloat("MarginTScroll", 0.0f);
                layout.marginBottom = p.getFloat("MarginBScroll", 0.0f);
                break;
            }
            case LayoutSettings.TYPE_TWO: {
                layout.realBook = p.getBoolean("RealBookTwo", true);
                layout.paddingLeft = p.getFloat("PaddingLTwo", DEFAULT_MARGIN_MEDIUM);
                layout.paddingRight = p.getFloat("PaddingRTwo", DEFAULT_MARGIN_MEDIUM);
                layout.paddingTop = p.getFloat("PaddingTTwo", DEFAULT_MARGIN_MEDIUM);
                layout.paddingBottom = p.getFloat("PaddingBTwo", DEFAULT_MARGIN_MEDIUM);
                layout.marginLeft = p.getFloat("MarginLTwo", DEFAULT_MARGIN_MEDIUM);
                layout.marginRight = p.getFloat("MarginRTwo", DEFAULT_MARGIN_MEDIUM);
                layout.marginTop = p.getFloat("MarginTTwo", 0.0f);
                layout.marginBottom = p.getFloat("MarginBTwo", 0.0f);
                break;
            }
            // An unknown type leaves every padding and margin at 0 and realBook false.
            default:
                break;
        }

        return layout;
    }

    /**
     * Only loadLayout calls this, so each instance writes back to the file it was loaded from.
     */
    private void setPreferences(SharedPreferences p) {
        this.preferences = p;
    }

    /**
     * Sets left and right padding to one value and saves it under the left and right keys of all
     * three types, so a later load of any type picks it up. Margins are not touched.
     */
    public void setHorizontalPadding(float width) {
        this.paddingLeft = width;
        this.paddingRight = width;
        Util.setSetting(preferences, "PaddingLOne", width);
        Util.setSetting(preferences, "PaddingROne", width);
        Util.setSetting(preferences, "PaddingLTwo", width);
        Util.setSetting(preferences, "PaddingRTwo", width);
        Util.setSetting(preferences, "PaddingLScroll", width);
        Util.setSetting(preferences, "PaddingRScroll", width);
    }

    /**
     * Saves the height as given under the keys of all three types. For the 3.5-inch layout file,
     * the next TYPE_ONE load applies the 4/3 stretch to this stored value when
     * DisplayUtil.stretchTopPadding is set.
     */
    public void setTopPadding(float height) {
        this.paddingTop = height;
        Util.setSetting(preferences, "PaddingTOne", height);
        Util.setSetting(preferences, "PaddingTTwo", height);
        Util.setSetting(preferences, "PaddingTScroll", height);
    }

    /**
     * Follows the same pattern as setTopPadding for the bottom edge, with no stretch on reload.
     */
    public void setBottomPadding(float height) {
        this.paddingBottom = height;
        Util.setSetting(preferences, "PaddingBOne", height);
        Util.setSetting(preferences, "PaddingBTwo", height);
        Util.setSetting(preferences, "PaddingBScroll", height);
    }

}
