/*
 * Package-private, so only code in the read.Config package can implement or call it. Each method
 * applies one setting.
 */
package com.torbedor.iReader.read.Config;

/**
 * The reading settings that the reader's menus change: font size, brightness, background, font,
 * spacing, padding, theme, style, layout and the bars.
 */
interface ConfigChangeListener {
    void sizeIn();

    void sizeOut();

    void sizeTo(int fontSize);

    void sizeToLevel(int size);

    /**
     * Day and night brightness are set separately, and each has its own automatic switch.
     */
    void brightnessTo(float brightness);

    void enableAutoBrightness(boolean enable);

    void neightBrightnessTo(float brightness);

    void enableNeightAutoBrightness(boolean enableNeightAutoBrightness);

    void bgImgTo(String imgPath);

    void bgColorTo(int bgColor);

    void fontColorTo(int fontColor);

    void useBgImg(boolean use);

    void fontFamilyTo(String pathName, int which);

    void lineSpaceTo(float lineSpace);

    void sectSpaceTo(float sectSpace);

    void indentCharTo(float indentWidth);

    void paddingLRTo(int paddingLR, boolean immediate);

    void paddingTopTo(int paddingTop, boolean immediate);

    void paddingBottomTo(int paddingBottom, boolean immediate);

    void themeTo(String themeFile);

    void styleTo(String styleFile);

    void layoutTo(String layout, int modeType, boolean isLinkGen, boolean force);

    void enableRealBook(boolean enable);

    void enableShowSysBar(boolean enable);

    void enableShowInfoBar(boolean enable);
}
