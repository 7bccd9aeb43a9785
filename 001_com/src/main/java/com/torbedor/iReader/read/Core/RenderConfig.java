/*
 * Mutable holder of the reader's layout settings: colours, font sizes and families, line and
 * paragraph spacing, indentation, info bar options, background image, and padding and margins on
 * each side. Getters and setters pass values straight through, with two exceptions: getIndentChar
 * reports zero while indentation is off, and setPaddingTop can raise the value to a floor taken
 * from DisplayUtil. Nothing here checks ranges or links fields, so callers must keep related
 * settings consistent.
 */
package com.torbedor.iReader.read.Core;

import com.torbedor.iReader.tools.DisplayUtil;

public class RenderConfig {
    private int     bgColor             = 0xFFFFFFFF;   // 屏幕背景色
    private boolean showInfoBar         = true;
    private int     fontSize            = 24;          // 字体大小
    /**
     * Has no initializer, so it stays 0 until setDefFontSize is called; nothing here copies it
     * into fontSize or back.
     */
    private int     defFontSize;                        // 默认字体大小
    private int     fontColor           = 0xFF000000;   // 字体颜色
    private float   lineSpace           = 0.2f;         // 行间距
    private float   sectSpace           = 0.5f;         // 段间距
    /**
     * Kept while indentation is disabled, so turning enableIndent back on restores this width.
     */
    private float   indentWidth         = 2;            // 缩进宽度
    /**
     * Both flags default to false.
     */
    private boolean showBlankLine;                      // 是否显示空行
    private boolean showLastLine;                       // 是否显示最后一行
    /**
     * Stored as given; no setter here derives it from infobarFontSize or the font size.
     */
    private int     infoBarHeight       = 24;           // 信息栏高度
    private float infobarFontSize = 20f; // 信息栏字号

    private String  fontFamily;                         // 字体类型
    private String  fontEnFamily;                       // 字体英文类型
    private String bgImgPath;
    /**
     * Defaults to false, so a stored bgImgPath is flagged unused until isUseBgImgPath(true) is
     * called.
     */
    private boolean useBgImgPath        = false;
    private boolean realBookMode        = true;            // 仿真模式    
    private boolean enableIndent        = true;
    /**
     * Both default to false and are independent of showInfoBar, which defaults to true; no setter
     * changes one flag from another.
     */
    private boolean showTopInfoBar;
    private boolean showBottomInfoBar;
    
    /**
     * All paddings and margins start at 0.
     */
    private int     paddingLeft;
    private int     paddingRight;
    private int     paddingTop;
    private int     paddingBottom;

    private int     marginLeft;
    private int     marginRight;
    private int     marginTop;
    private int     marginBottom;
    
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getDefFontSize() {
        return defFontSize;
    }

    public void setDefFontSize(int ft) {
        defFontSize = ft;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public float getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(float lineHight) {
        this.lineSpace = lineHight;
    }

    public float getSectSpace() {
        return sectSpace;
    }

    /**
     * This is the only setter for sectSpace, so callers must use this name.
     */
    public void setSectSapce(float sectSapce) {
        this.sectSpace = sectSapce;
    }

    /**
     * With the defaults this returns 2; after setEnableIndent(false) it returns 0.0f even though
     * indentWidth keeps its value.
     */
    public float getIndentChar() {
        if (enableIndent)
            return indentWidth;
        else
            return 0.0f;
    }

    public void setIndentWidth(float indentWidth) {
        this.indentWidth = indentWidth;
    }


    public boolean getIsShowBlankLine() {
        return showBlankLine;
    }

    public void setIsShowBlankLine(boolean showBlankLine) {
        this.showBlankLine = showBlankLine;
    }

    public boolean getIsShowLastLine() {
        return showLastLine;
    }

    public void setIsShowLastLine(boolean showLastLine) {
        this.showLastLine = showLastLine;
    }

    public boolean getIsShowInfoBar() {
        return showInfoBar;
    }

    public void setIsShowInfoBar(boolean showInfoBar) {
        this.showInfoBar = showInfoBar;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontEnFamily() {
        return fontEnFamily;
    }

    public void setFontEnFamily(String fontEnFamily) {
        this.fontEnFamily = fontEnFamily;
    }

    public boolean isUseBgImgPath() {
        return useBgImgPath;
    }

    /**
     * Setter for useBgImgPath; it shares the getter's name and takes a boolean.
     */
    public void isUseBgImgPath(boolean useBgImgPath) {
        this.useBgImgPath = useBgImgPath;
    }

    public String getBgImgPath() {
        return bgImgPath;
    }

    public void setBgImgPath(String bgImgPath) {
        this.bgImgPath = bgImgPath;
    }

    public boolean IsRealBookMode() {
        return realBookMode;
    }

    /**
     * Setter for realBookMode, which shares its getter's name and defaults to true.
     */
    public void IsRealBookMode(boolean realBookMode) {
        this.realBookMode = realBookMode;
    }
    
    public boolean IsShowTopInfobar() {
        return showTopInfoBar;
    }
    
    public boolean isShowBottomInfobar() {
        return showBottomInfoBar;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * Example: with hasMinPaddingTop true and minPaddingTop 40, a request of 10 stores 40 and a
     * request of 60 stores 60. When the flag is false the value is stored unchanged, and the other
     * three paddings are never clamped.
     */
    public void setPaddingTop(int paddingTop) {
        // 需要时，顶部边距不小于系统给出的最小值
        this.paddingTop = DisplayUtil.hasMinPaddingTop ? Math.max(DisplayUtil.minPaddingTop, paddingTop) : paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }
       
    public int getInfoBarHeight() {
        return infoBarHeight;
    }

    public void setInfoBarHeight(int infoBarHeight) {
        this.infoBarHeight = infoBarHeight;
    }

    public void setEnableIndent(boolean enableIndent) {
        this.enableIndent = enableIndent;
    }
    
    /**
     * Read back through IsShowTopInfobar and isShowBottomInfobar.
     */
    public void setEnableShowTopInfoBar(boolean showTopInfoBar) {
        this.showTopInfoBar = showTopInfoBar;
    }
    
    public void setEnableShowBottomInfoBar(boolean showBottomInfoBar) {
        this.showBottomInfoBar = showBottomInfoBar;
    }

    public void setInfobarFontSize(float size) {
        this.infobarFontSize = size;
    }

    public float getInfobarFontSize() {
        return infobarFontSize;
    }


}
