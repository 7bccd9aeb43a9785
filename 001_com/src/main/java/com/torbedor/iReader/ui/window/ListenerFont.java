/*
 * The other calls return nothing: tryLoadFont, gotoSettings, a font size as an int and a font
 * named by a String.
 */
package com.torbedor.iReader.ui.window;

/**
 * The font window's requests to the reader. changeLanguage and changeHVLayout return whether the
 * reader took the change.
 */
public interface ListenerFont {
    void tryLoadFont();

    void onChangeFontSize(int size);

    void onChangeFont(String font);

    boolean changeLanguage(boolean isSimple);

    void gotoSettings();

    boolean changeHVLayout(boolean isVertical);
}
