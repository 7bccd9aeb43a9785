/*
 * Serializable data for one discovery entry: target url, icon source, title and id, plus a nested
 * badge description.
 */
package com.torbedor.iReader.discover;

import java.io.Serializable;

public class LineItemData implements Serializable {
    public String url;
    public String icon;
    public String title;

    public int id;

    public FocusStyle focus = new FocusStyle();

    /**
     * FocusStyle is an inner class, so each instance keeps a link to its enclosing LineItemData,
     * which is itself Serializable.
     */
    public class FocusStyle implements Serializable {
        public int focusId;

        public boolean show;
        public String paper = "";
        public String style;

        public static final String FOCUS_STYLE_3 = "focus_style_3";
        public static final String FOCUS_STYLE_4 = "focus_style_4";
    }

    public int resId;

}
