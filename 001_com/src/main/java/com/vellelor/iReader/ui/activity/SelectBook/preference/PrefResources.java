/*
 * Static lookup of where each category sits and how it looks, keyed by type bit. Positions and
 * colors come from the type's index in TYPES, so that array fixes the column order; the badge,
 * background and paging-icon getters give the same value for every type.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 各类偏好的位置, 颜色与图片. 各类按 getTypes 的顺序排成一列列, 图标上下错开;
 * 选项圆环以图标为中心
 */
public class PrefResources {
    private static final int[] TYPES = {1, 2, 4, 8, 16};
    private static final int[] COLORS = {android.R.color.holo_blue_dark, android.R.color.holo_red_light,
            android.R.color.holo_orange_dark, android.R.color.holo_purple, android.R.color.holo_green_dark};

    public static int[] getTypes() {
        return TYPES;
    }

    /**
     * An unknown type falls back to index 0 and so shares the first category's column and color.
     */
    private static int indexOf(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) return i;
        }
        return 0;
    }

    /** 进场位移: [起点, 终点] */
    public static ArrayList<int[]> getAnimationData(int type) {
        // Start and end are both {0, 0}, so the entry animation moves nothing.
        ArrayList<int[]> data = new ArrayList<int[]>();
        data.add(new int[]{0, 0});
        data.add(new int[]{0, 0});
        return data;
    }

    /** 图标左上角 */
    public static int[] getIconPosition(int type) {
        int index = indexOf(type);
        // Example for type 4 (index 2), in dp terms: 150/4 + 2 × 150 + (150 − 80)/2 = 37.5 + 300 +
        // 35 = 372.5.
        int left = PrefConfig.ITEM_WIDTH / 4 + index * PrefConfig.ITEM_WIDTH + (PrefConfig.ITEM_WIDTH - PrefConfig.iconSize) / 2;
        // Even indexes sit higher (140) and odd ones lower (300), so the icons zigzag across the
        // row.
        int top = Util.dipToPixel2(index % 2 == 0 ? 140 : 300);
        return new int[]{left, top};
    }

    /** 选项层左上角: 与图标同心 */
    public static int[] getExpandPosition(int type) {
        int[] icon = getIconPosition(type);
        // (220 − 80) / 2 = 70 in dp terms: moving the expand layer that far up and left puts its
        // center on the icon's center.
        int offset = (PrefConfig.expandSize - PrefConfig.iconSize) / 2;
        return new int[]{icon[0] - offset, icon[1] - offset};
    }

    /** 两个圆环的圆心: 都在选项层中心 */
    public static int[] getCirqueCenters(int type) {
        int center = PrefConfig.expandSize / 2;
        // The x and y of the first ring, then those of the second, all at the layer's center.
        return new int[]{center, center, center, center};
    }

    public static int getCirqueColor(int type) {
        return COLORS[indexOf(type)];
    }

    public static int getTextColor(int type) {
        return COLORS[indexOf(type)];
    }

    public static int getNormalBackground(int type) {
        return android.R.color.white;
    }

    public static int getSelectedBackground(int type) {
        return COLORS[indexOf(type)];
    }

    public static int getCheckedBadge(int type) {
        return R.drawable.new_user_preference_selected_btn_icon;
    }

    public static int getUncheckedBadge(int type) {
        return R.drawable.new_user_preference_unselected_btn_icon;
    }

    /** 翻页图 */
    public static int getExpandIcon(int type) {
        return android.R.drawable.ic_media_ff;
    }
}
