/*
 * Turns theme image files into Android drawables for an AbsTheme. parseStateList walks a selector
 * XML. It maps each item's state attributes through a fixed name table and its drawable reference
 * through the theme's resPath to a file under the given folder, then collects the results in a
 * StateListDrawable. Bitmaps for that step come from getBitmap. loadBitmap decodes a file with
 * density scaling and keeps it in the VolleyLoader cache, and toNinePatchDrawable wraps a bitmap
 * that carries a nine-patch chunk.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapDecoder;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;

import app.ui.theme.NinePatchChunk;

class ThemeDrawableLoader {

    public void release() {

    }

    private Context context;
    private AbsTheme theme;

    /**
     * State lookups here are case-sensitive, unlike the case-insensitive check for the drawable
     * attribute.
     */
    private LinkedHashMap<String, Integer> stateAttrs;
    private static final String drawableAttrName = "drawable";

    protected ThemeDrawableLoader(Context context, AbsTheme theme) {
        this.context = context;
        this.theme = theme;

        initStateAttrs();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initStateAttrs() {
        stateAttrs = new LinkedHashMap<String, Integer>();

        // Only these six states are recognised; any other attribute on an item takes no slot in
        // the state set.
        stateAttrs.put("state_pressed", android.R.attr.state_pressed);
        stateAttrs.put("state_enabled", android.R.attr.state_enabled);
        stateAttrs.put("state_focused", android.R.attr.state_focused);
        stateAttrs.put("state_selected", android.R.attr.state_selected);
        stateAttrs.put("state_window_focused", android.R.attr.state_window_focused);
        stateAttrs.put("state_checked", android.R.attr.state_checked);
    }

    protected StateListDrawable parseStateList(XmlResourceParser parser,
                                               String resFolder) {

        StateListDrawable result = null;

        // Adds the separator so the folder joins the relative path from resPath, e.g. "skin" and
        // "a.png" give "skin/a.png".
        if (!resFolder.endsWith("/")) {
            resFolder += "/";
        }

        try {
            // Event type 1 is XmlPullParser.END_DOCUMENT and 2 is START_TAG, so every start tag is
            // visited until the document ends, and only item tags are acted on.
            while (parser.getEventType() != 1) {
                if (parser.getEventType() == 2
                        && parser.getName().equalsIgnoreCase("item")) {
                    int attrCount = parser.getAttributeCount();
                    // This has one slot fewer than the attribute count, leaving room for the
                    // drawable attribute. Slots not filled by a state from stateAttrs stay 0.
                    int[] stateSet = new int[attrCount - 1];
                    // Example: an item with state_pressed and drawable has two attributes, so it
                    // gets a one-slot array that ends as {state_pressed}; an item with no
                    // attributes gets a negative size, which throws and makes the whole parse
                    // return null.
                    int slot = 0;
                    Drawable drawable = null;
                    for (int j = 0; attrCount > j; j++) {
                        String attrName = parser.getAttributeName(j);
                        if (this.stateAttrs.containsKey(attrName)) {
                            stateSet[slot++] = this.stateAttrs.get(attrName).intValue();
                        }
                        if (attrName.equalsIgnoreCase(drawableAttrName)) {
                            // The value is read through the Android namespace, not by index j, so
                            // the drawable attribute must carry that namespace.
                            String drawableValue = parser
                                    .getAttributeValue(
                                            "http://schemas.android.com/apk/res/android",
                                            drawableAttrName);

                            // Only numeric references such as "@123" parse here; any other value
                            // throws, and the whole parse returns null.
                            int resID = Integer.parseInt(stripResourcePrefix(drawableValue));
                            Bitmap b = getBitmap(resFolder + theme.resPath(resID));
                            if (b != null) {
                                // If no bitmap is found, drawable stays null and the item is
                                // skipped rather than added.
                                drawable = this.theme.is9PathDrawble(resID) ? this.toNinePatchDrawable(b) : new BitmapDrawable(b);
                            }
                        }
                    }
                    if (drawable != null) {
                        // The list is created only when an item yields a drawable, so a selector
                        // with no loadable items returns null.
                        if (result == null) {
                            result = new StateListDrawable();
                        }
                        result.addState(stateSet, drawable);
                    }
                }
                // The parser is advanced after every event, including tags that are not items, so
                // the loop reaches END_DOCUMENT.
                parser.next();
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.I("LOG", "===========State List Drawable===========");
            // Any parse or load error discards the items already added.
            return null;
        }

        return result;
    }

    protected Bitmap getBitmap(String path) {
        return null;
    }

    protected Bitmap loadBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Files are treated as 240 dpi art and scaled to the screen; e.g. a density of 2.0 gives a
        // target of 320, so a 60-pixel image decodes at 80 pixels.
        opts.inDensity = DisplayMetrics.DENSITY_HIGH;
        opts.inTargetDensity = (int) (context.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
        opts.inScaled = true;
        Bitmap tmpBmp = null;
        // A cached path skips decoding, so the options above apply only to the first load of a
        // path.
        if (VolleyLoader.getInstance().isCached(path)) {
            tmpBmp = VolleyLoader.getInstance().get(path, 0, 0);
            return tmpBmp;
        }
        tmpBmp = BitmapDecoder.decode(path, opts);

        // addCache is called with whatever the decoder returned, null included.
        VolleyLoader.getInstance().addCache(path, tmpBmp);
        return tmpBmp;
    }

    private String stripResourcePrefix(String value) {
        // A leading "@" is dropped and nothing else changes, so "@drawable/123" keeps its slash;
        // without "@", a value with a slash yields its second segment, e.g. "drawable/123" gives
        // "123".
        if (value.startsWith("@")) {
            return value.substring(1, value.length());
        } else if (value == null || value.equals("")) {
            return value;
        } else if (value.split("/").length >= 2) {
            return value.split("/")[1];
        } else {
            return value;
        }
    }

    protected Drawable toNinePatchDrawable(Bitmap source) {
        if (source == null) {
            return null;
        }
        NinePatchDrawable toD = null;

        try {
            byte[] chunk = source.getNinePatchChunk();
            // A bitmap without a valid chunk yields null instead of a plain drawable.
            if (!NinePatch.isNinePatchChunk(chunk)) {
                return null;
            }

            // Padding is taken from the decoded chunk, so content insets follow the image's
            // padding area.
            NinePatchChunk ninePatchChunk = NinePatchChunk.decode(chunk);
            Rect padding = ninePatchChunk.padding;
            toD = new NinePatchDrawable(source, chunk, padding, "XML 9-patch");
        } catch (Exception e) {
            // Decode failures are logged and give null.
            LOG.I("LOG", "====getNineDrawable error====");
        }
        return toD;
    }

}
