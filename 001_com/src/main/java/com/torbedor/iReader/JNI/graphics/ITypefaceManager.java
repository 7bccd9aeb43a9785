/*
 * Maps a font name and style to a Typeface. It also answers whether a font is supported as a
 * system font or as an Hy font, and gives an Hy font's file path.
 */
package com.torbedor.iReader.JNI.graphics;

import android.graphics.Typeface;

/**
 * Gives the layout engine the typefaces that it lays text out with.
 */
public interface ITypefaceManager {
    Typeface getTypeFace(String font, int style);

    String getHyFontPath(String name);

    boolean isHyFontSupport(String fontName);

    boolean isSystemFontSupport(String fontName);
}
