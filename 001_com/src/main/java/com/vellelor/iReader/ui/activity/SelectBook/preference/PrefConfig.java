/*
 * Pixel sizes shared by the preference layout, computed once at class load from dp figures passed
 * through Util.dipToPixel2.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import com.torbedor.iReader.tools.Util;

/**
 * 偏好页的尺寸 (像素): 每类占一列, 列宽 ITEM_WIDTH; 图标, 角标, 选项圆环与选项的大小
 */
public class PrefConfig {
    public static final int ITEM_WIDTH = Util.dipToPixel2(150);
    public static final int COUNT = 5;
    /**
     * Five columns plus half a column, 150 × 5 + 75 = 825 in dp terms, which leaves a quarter
     * column of margin on each side (see PrefResources.getIconPosition).
     */
    public static final int rootWidth = ITEM_WIDTH * COUNT + ITEM_WIDTH / 2;
    public static final int iconSize = Util.dipToPixel2(80);
    public static final int badgeSize = Util.dipToPixel2(24);
    public static final int badgeBottomMargin = 0;
    public static final int itemSize = Util.dipToPixel2(48);
    public static final int expandSize = Util.dipToPixel2(220);
    /** 选项所在的圆 */
    public static final float firstCirqueRadius = (expandSize - itemSize) / 2f;
    /** 图标外的圆 */
    public static final float secondCirqueRadius = iconSize / 2f + Util.dipToPixel2(8);
}
