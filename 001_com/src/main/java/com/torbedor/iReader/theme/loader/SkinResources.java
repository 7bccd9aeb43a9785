/*
 * Resolves colors, drawables, dimensions, strings, integers, booleans and color state lists
 * against an optional theme Resources object, falling back to the context's own resources. Each
 * getter maps the app resource id to the same type and name under the theme package through
 * getThemedResourceId. It reads the theme value when that id is nonzero, and otherwise, or on
 * NotFoundException, reads the app value. Names from registerResourceIds let the XML parsers flag
 * color references, and the results go into stateEntries, keyed by resource id and then by item
 * index. Theme lookups run only after setThemeResources gets a non-null value and while disabled
 * is false.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinResources {
    private static final String THEME_PACKAGE = "com.torbedor.theme";
    /**
     * Source of every fallback value and of the entry names stored by registerResourceIds.
     */
    private Context context;
    /**
     * Theme package resources; while null, every getter reads only from context.
     */
    private Resources themeResources;
    /**
     * When true, getters skip the theme even if themeResources is set.
     */
    private boolean disabled = false;
    /**
     * Outer key is the drawable or color state list resource id, inner key the selector or
     * color-list item index (0 for a plain color), value the colors found at that position.
     */
    private SparseArray<SparseArray<ThemeStateEntry>> stateEntries = new SparseArray<>();
    private SparseArray<ThemeEntry> entries = new SparseArray<>();
    /**
     * Bits in ThemeStateEntry.flags: SOLID and STROKE mark a shape's fill and outline color as a
     * registered entry, THEMED marks a registered color-list item or plain color.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_SOLID = 1;
    private static final int FLAG_STROKE = 1 << 1;
    private static final int FLAG_THEMED = 1 << 2;

    public SkinResources(Context context) {
        this.context = context;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setThemeResources(Resources themeResources) {
        this.themeResources = themeResources;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Adds one entry per id, keyed by id, so a repeated id replaces its earlier entry. The entry
     * name, for example "bg" for a color named bg, is what hasEntryNamed later matches; an id
     * unknown to the app throws and stops the loop, leaving earlier ids registered.
     */
    public void registerResourceIds(int... resourceIds) {
        for (int i = 0; i < resourceIds.length; i++) {
            ThemeEntry entry = new ThemeEntry();
            entry.resourceId = resourceIds[i];
            if (context.getResources() != null) {
                entry.entryName = context.getResources().getResourceEntryName(resourceIds[i]);
            }
            entries.put(entry.resourceId, entry);
        }
    }

    /**
     * Recomputes each registered entry's color through getColor2, so the theme value wins when
     * enabled. Because the value is zeroed first, an app lookup that throws leaves that entry at
     * 0, and the exception stops the loop before later entries.
     */
    public void reloadResolvedValues() {
        for (int i = 0; i < entries.size(); i++) {
            ThemeEntry entry = entries.valueAt(i);
            entry.resolvedValue = 0;
            entry.resolvedValue = getColor2(entry.resourceId);
        }
    }

    /**
     * Gives every registered entry the same resolved value, replacing whatever
     * reloadResolvedValues stored.
     */
    public void setResolvedValue(int resolvedValue) {
        for (int i = 0; i < entries.size(); i++) {
            ThemeEntry entry = entries.valueAt(i);
            entry.resolvedValue = resolvedValue;
        }
    }

    /**
     * Returns the theme color when the theme defines the same name, else the app color. An id of 0
     * makes getThemedResourceId throw; the catch then asks the app for id 0, which throws again
     * and leaves this method.
     */
    public int getColor2(int id) {
        int color = 0;
        try {
            if (themeResources != null && !disabled) {
                int resId = getThemedResourceId(id);
                if (resId != 0) {
                    color = themeResources.getColor(resId);
                } else {
                    color = context.getResources().getColor(id);
                }
            } else {
                color = context.getResources().getColor(id);
            }
        } catch (Resources.NotFoundException e) {
            color = context.getResources().getColor(id);
        }
        return color;
    }

    /**
     * Same lookup order as getColor2; getThemedResourceId runs inside the try, so a
     * NotFoundException from it falls back to the app lookup.
     */
    public Drawable getDrawable3(int id, boolean loadFromZip) {
        Drawable draw = null;
        if (themeResources != null && !disabled) {
            try {
                int resId = getThemedResourceId(id);
                if (resId != 0) {
                    draw = themeResources.getDrawable(resId);
                } else {
                    draw = context.getResources().getDrawable(id);
                }
            } catch (Resources.NotFoundException e) {
                draw = context.getResources().getDrawable(id);
            }
        } else {
            draw = context.getResources().getDrawable(id);
        }
        return draw;
    }

    /**
     * The size is converted to pixels with the metrics of whichever Resources object answered.
     */
    public int getDimensionPixelSize2(int id) {
        if (themeResources != null && !disabled) {
            int size = 0;
            try {
                int resId = getThemedResourceId(id);
                if (resId != 0) {
                    size = themeResources.getDimensionPixelSize(resId);
                } else {
                    size = context.getResources().getDimensionPixelSize(id);
                }
            } catch (Resources.NotFoundException e) {
                size = context.getResources().getDimensionPixelSize(id);
            }
            return size;
        } else {
            return context.getResources().getDimensionPixelSize(id);
        }
    }

    /**
     * Same theme-then-app order; only NotFoundException from the theme side is caught, other
     * exceptions propagate.
     */
    public String getString2(int id) {
        if (themeResources != null && !disabled) {
            String value = "";
            try {
                int resId = getThemedResourceId(id);
                if (resId != 0) {
                    value = themeResources.getString(resId);
                } else {
                    value = context.getResources().getString(id);
                }
            } catch (Resources.NotFoundException e) {
                value = context.getResources().getString(id);
            }
            return value;
        } else {
            return context.getResources().getString(id);
        }
    }

    /**
     * As in getString2, the initial 0 is always overwritten unless the method throws.
     */
    public int getInteger2(int id) {
        if (themeResources != null && !disabled) {
            int value = 0;
            try {
                int resId = getThemedResourceId(id);
                if (resId != 0) {
                    value = themeResources.getInteger(resId);
                } else {
                    value = context.getResources().getInteger(id);
                }
            } catch (Resources.NotFoundException e) {
                value = context.getResources().getInteger(id);
            }
            return value;
        } else {
            return context.getResources().getInteger(id);
        }
    }

    public boolean getBoolean2(int id) {
        if (themeResources != null && !disabled) {
            boolean value = false;
            try {
                int resId = getThemedResourceId(id);
                if (resId != 0) {
                    value = themeResources.getBoolean(resId);
                } else {
                    value = context.getResources().getBoolean(id);
                }
            } catch (Resources.NotFoundException e) {
                value = context.getResources().getBoolean(id);
            }
            return value;
        } else {
            return context.getResources().getBoolean(id);
        }
    }

    /**
     * Here getThemedResourceId sits outside the try, so id 0 throws to the caller. A
     * NotFoundException on either side is swallowed and value stays null, which leads to the
     * single-color fallback below.
     */
    public ColorStateList getColorStateList2(int id) {
        ColorStateList value = null;
        boolean res = themeResources != null && !disabled;
        if (res) {
            int resId = getThemedResourceId(id);
            try {
                if (resId == 0) {
                    value = context.getResources().getColorStateList(id);
                } else {
                    value = themeResources.getColorStateList(resId);
                }
            } catch (Resources.NotFoundException e) {
            }

        } else {
            try {
                value = context.getResources().getColorStateList(id);
            } catch (Resources.NotFoundException e) {
            }
        }
        if (value == null) {
            // One state set paired with the one color from getColor2, which may itself come from
            // the theme.
            value = new ColorStateList(new int[1][1], new int[]{getColor2(id)});
        }
        return value;
    }

    /**
     * Records which registered colors a color resource uses, reading it from the given Resources
     * with references resolved. A plain color yields one state at index 0; an XML file yields one
     * state per item.
     */
    private void loadColorResource(Resources resources, int resId) {
        TypedValue value = new TypedValue();
        resources.getValue(resId, value, true);
        // An empty string means the value is not a file path, so it is a direct color, and
        // value.resourceId is the id of the resource the value came from.
        if (TextUtils.isEmpty(value.string)) {
            // Simple, single color value (like @android:color/white)
            int flags = FLAG_NONE;
            String skinResourceName = getResourceEntryName2(value.resourceId);
            if (hasEntryNamed(skinResourceName)) {
                flags |= FLAG_THEMED;
            }
            SparseArray<ThemeStateEntry> states = new SparseArray<>(1);
            ThemeStateEntry entry = new ThemeStateEntry();
            entry.flags = flags;
            entry.resourceId = value.resourceId;
            states.put(0, entry);
            stateEntries.put(resId, states);
        } else {
            // Only XML files are parsed; any other string records nothing.
            if (value.string.toString().endsWith(".xml")) {
                try {
                    // loadXmlResourceParser is reached by reflection with the file path, the id,
                    // the asset cookie from the TypedValue and a type label.
                    Method parseMethod = Util.getMethod(resources.getClass(),
                            "loadXmlResourceParser", String.class,
                            int.class, int.class, String.class);
                    XmlResourceParser parser = (XmlResourceParser) parseMethod.invoke(
                            resources, value.string.toString(), resId, value.assetCookie,
                            "colorstatelist");
                    AttributeSet attrs = Xml.asAttributeSet(parser);
                    int type;
                    // Skips everything before the root tag.
                    while ((type = parser.next()) != XmlPullParser.START_TAG &&
                            type != XmlPullParser.END_DOCUMENT) {
                        // Empty loop
                    }
                    if (type != XmlPullParser.START_TAG) {
                        throw new XmlPullParserException("No start tag found");
                    }
                    // parseColorStateList adds entries as it goes, so a failure part way through,
                    // swallowed by the catch below, leaves the items read so far in stateEntries.
                    parseColorStateList(resources, parser, attrs, resId);
                    parser.close();
                    return;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Walks only direct children of the root: the loop ends at the root's end tag or at end of
     * document, and deeper tags are skipped.
     */
    private void parseColorStateList(Resources resources, XmlPullParser parser, AttributeSet attrs,
                                     int resId) throws XmlPullParserException, IOException {
        int innerDepth = parser.getDepth() + 1;
        for (int depth = innerDepth, type, itemIndex = 0;
             (type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                     ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG);
             ) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName()
                    .equals("item")) {
                continue;
            }
            // attrs follows the parser, so this reads android:color on the current item.
            TypedArray a = resources.obtainAttributes(attrs,
                    new int[]{android.R.attr.color});
            // A literal color such as #fff has no resource id and gives 0; getResourceEntryName2
            // then returns null and hasEntryNamed(null) is false, so the item is stored without
            // FLAG_THEMED.
            int themeResId = a.getResourceId(0, 0);
            String skinResourceName = getResourceEntryName2(themeResId);
            int flags = FLAG_NONE;
            if (hasEntryNamed(skinResourceName)) {
                flags |= FLAG_THEMED;
            }
            a.recycle();
            SparseArray<ThemeStateEntry> states = stateEntries.get(resId);
            if (states == null) {
                states = new SparseArray<>(1);
                stateEntries.put(resId, states);
            }
            ThemeStateEntry entry = new ThemeStateEntry();
            entry.flags = flags;
            entry.resourceId = themeResId;
            // The index counts only item tags, so for a list with a pressed item then a default
            // item the entries land at 0 and 1 in document order; an existing index is replaced.
            states.put(itemIndex, entry);
            itemIndex++;
        }
    }

    /**
     * Searches the app package first, then the theme package. getIdentifier returns 0 when nothing
     * matches; an exception on either side, including one from themeResources being null, is
     * swallowed and leaves 0.
     */
    public int findResourceId(String name, String type) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
        }
        if (id == 0) {
            try {
                id = themeResources.getIdentifier(name, type, THEME_PACKAGE);
            } catch (Exception e) {
            }
        }
        return id;
    }

    /**
     * Static form of getThemedResourceId for any Resources object; returns 0 for a 0 id, null
     * resources or a name the theme lacks, instead of throwing.
     */
    public static int mapToThemeResourceId(Resources resources, int id) {
        if (id == 0 || resources == null) {
            return 0;
        }
        String skinResourceName = IreaderApplication.getInstance().getApplicationContext()
                .getResources().getResourceName(id);
        try {
            // The substring keeps the colon. For example "app.pkg:color/bg" becomes
            // "com.torbedor.theme:color/bg". A name without a colon makes substring(-1) throw, and
            // the name is then used unchanged.
            skinResourceName = THEME_PACKAGE + "" + skinResourceName.substring(skinResourceName.indexOf(":"));
        } catch (Exception e) {
        }
        // getIdentifier accepts the full package:type/name form, so type and package are passed as
        // null.
        return resources.getIdentifier(skinResourceName, null, null);
    }

    /**
     * Reads the drawable file for themeId, or for id when themeId is 0, always from the app
     * resources, and records what it finds under id at index state. Non-XML values record nothing;
     * any failure, including a value with no string, is logged and dropped.
     */
    private void loadDrawableXml(int id, int themeId, int state) {
        try {
            TypedValue value = new TypedValue();
            if (themeId == 0) {
                themeId = id;
            }
            context.getResources().getValue(themeId, value, true);
            if (value.string.toString().endsWith(".xml")) {
                Method parseMethod = Util.getMethod(context.getResources().getClass(),
                        "loadXmlResourceParser", String.class,
                        int.class, int.class, String.class);
                XmlResourceParser parser = (XmlResourceParser) parseMethod.invoke(
                        context.getResources(), value.string.toString(), themeId, value.assetCookie,
                        "drawable");
                parseDrawable(context.getResources(), parser, id, state);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Positions the parser on the root tag before dispatching; a document with no tag throws
     * XmlPullParserException.
     */
    public void parseDrawable(Resources resources, XmlPullParser parser, int resId,
                              int state) throws XmlPullParserException, IOException {
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG &&
                type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        dispatchDrawableTag(resources, parser, attrs, resId, state);
    }

    /**
     * Only selector and shape roots are recorded; other drawable types are ignored.
     */
    public void dispatchDrawableTag(Resources resources, XmlPullParser parser, AttributeSet attrs,
                                    int resId, int state) throws XmlPullParserException, IOException {
        String name = parser.getName();
        switch (name) {
            case "selector":
                parseSelector(resources, parser, attrs, resId);
                break;
            case "shape":
                parseShape(resources, parser, attrs, resId, state);
                break;
            default:
                break;
        }
    }

    public void parseSelector(Resources resources, XmlPullParser parser, AttributeSet attrs,
                              int resId) throws XmlPullParserException, IOException {

        int innerDepth = parser.getDepth() + 1;
        int depth;
        int type;
        int state = 0;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName()
                    .equals("item")) {
                continue;
            }
            TypedArray a = resources.obtainAttributes(attrs,
                    new int[]{android.R.attr.drawable});
            // getDrawable gives null when the item has no drawable attribute, which selects the
            // child-tag path below.
            Drawable dr = a.getDrawable(0);
            int themeResId = a.getResourceId(0, 0);
            a.recycle();
            if (dr == null) {
                // Skips text to reach the child tag that defines the drawable.
                while ((type = parser.next()) == XmlPullParser.TEXT) {
                }
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException(parser.getPositionDescription() +
                            ": <item> tag requires a 'drawable' attribute or " +
                            "child tag defining a drawable");
                }
                // The child is recorded under the same resId and the current index; a nested
                // selector restarts its own numbering at 0.
                dispatchDrawableTag(resources, parser, attrs, resId, state);
            } else if (themeResId != 0) {
                // A referenced drawable is read from its own file but stored under this selector's
                // resId.
                loadDrawableXml(resId, themeResId, state);
            }
            state++;
        }
    }

    /**
     * Collects fill and outline color ids from direct solid and stroke children into one entry,
     * then stores it under resId at index state, replacing any earlier entry there. The entry is
     * stored even when neither color is registered, with flags 0.
     */
    private void parseShape(Resources resources, XmlPullParser parser, AttributeSet attrs,
                            int resId, int state) throws XmlPullParserException, IOException {
        int innerDepth = parser.getDepth() + 1;
        int depth;
        int type;
        ThemeStateEntry entry = new ThemeStateEntry();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("solid")) {
                TypedArray a = resources.obtainAttributes(attrs,
                        new int[]{android.R.attr.color});
                entry.resourceId = a.getResourceId(0, 0);
                String skinResourceName = getResourceEntryName2(entry.resourceId);
                if (hasEntryNamed(skinResourceName)) {
                    entry.flags |= FLAG_SOLID;
                }
                a.recycle();
            } else if (name.equals("stroke")) {
                TypedArray a = resources.obtainAttributes(attrs,
                        new int[]{android.R.attr.color});
                entry.strokeId = a.getResourceId(0, 0);
                String skinResourceName = getResourceEntryName2(entry.strokeId);
                if (hasEntryNamed(skinResourceName)) {
                    entry.flags |= FLAG_STROKE;
                }
                a.recycle();
            }
        }

        SparseArray<ThemeStateEntry> states = stateEntries.get(resId);
        if (states == null) {
            states = new SparseArray<>(1);
            stateEntries.put(resId, states);
        }

        states.put(state, entry);
    }

    /**
     * Looks in the app resources first; a failure there falls to the theme resources, whose
     * exception reaches the caller.
     */
    public String getResourceEntryName2(int id) {
        if (id == 0) {
            return null;
        }
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (Exception e) {
        }
        return themeResources.getResourceEntryName(id);
    }

    /**
     * Linear scan of registered entries; a null name never matches because String.equals(null) is
     * false.
     */
    private boolean hasEntryNamed(String name) {
        for (int i = 0; i < entries.size(); i++) {
            ThemeEntry entry = entries.valueAt(i);
            if (entry.entryName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the app id's full name into the same type and name under THEME_PACKAGE, for example
     * app.pkg:drawable/icon to com.torbedor.theme:drawable/icon, and returns the theme id or 0
     * when the theme lacks it. Needs themeResources non-null, which each getter checks before
     * calling.
     */
    private int getThemedResourceId(int id) throws Resources.NotFoundException {
        if (id == 0) {
            throw new Resources.NotFoundException("resource id is 0");
        }
        String skinResourceName = IreaderApplication.getInstance().getApplicationContext()
                .getResources().getResourceName(id);
        try {
            skinResourceName = THEME_PACKAGE + "" + skinResourceName.substring(skinResourceName.indexOf(":"));
        } catch (Exception e) {
        }
        return themeResources.getIdentifier(skinResourceName, null, null);
    }

    /**
     * One registered resource: its id, its entry name matched by hasEntryNamed, and the last color
     * written by reloadResolvedValues or setResolvedValue.
     */
    private static class ThemeEntry {
        int resourceId;
        String entryName;
        int resolvedValue;

        private ThemeEntry() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * What one selector or color-list position uses: resourceId is the item's or fill color id,
     * strokeId the outline color id, flags the FLAG_ bits.
     */
    private static class ThemeStateEntry {
        int flags;
        int resourceId;
        int strokeId;

        private ThemeStateEntry() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
