/*
 * Maps a touch point to a named region of a width×height area. The area is split left/right,
 * top/bottom, into quadrants, or into a 3×3 grid, numbered row by row from the top-left. getArea
 * is static and keeps no state; Unknow marks a point that falls in no region.
 */
package com.torbedor.iReader.read.ui;

import com.android.internal.util.Predicate;

public class GestureArea {
    public GestureArea() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public enum AreaType {
        Two_LR, Two_TB, Four, Nine;

        AreaType() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public enum Area {
        Unknow,
        Nine_One, Nine_Two, Nine_Three,
        Nine_Four, Nine_Five, Nine_Six,
        Nine_Seven, Nine_Eight, Nine_Nine,
        Four_One, Four_Two, Four_Three, Four_Four,
        Two_LR_One, Two_LR_Two,
        Two_TB_One, Two_TB_Two;

        Area() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * 获取事件点在哪个区域
     * @param areaType 区域划分方式
     * @param width    区域宽度
     * @param height   区域高度
     * @param x        事件点x坐标
     * @param y        事件点y坐标
     * @return 事件点所在的区域
     */
    public static Area getArea(AreaType areaType, int width, int height, int x, int y) {
        // Only the Four split can leave Unknow, when the point lies exactly on a dividing line.
        Area area = Area.Unknow;
        switch (areaType) {
            case Nine: {
                // For 900×1200, the left column is x < 300 and the right column is x > 600, so x =
                // 300 and x = 600 both fall in the middle column. Rows split the same way at 400
                // and 800. Corners are tested first, then the top and bottom edges, then the
                // middle row.
                int grid1 = width / 3;
                int grid2 = height / 3;
                int grid3 = width - grid1;
                int grid4 = height - grid2;
                if (y < grid2 && x > grid3) {
                    area = Area.Nine_Three;
                } else if (y < grid2 && x < grid1) {
                    area = Area.Nine_One;
                } else if (y > grid4 && x > grid3) {
                    area = Area.Nine_Nine;
                } else if (y > grid4 && x < grid1) {
                    area = Area.Nine_Seven;
                } else if (y < grid2) {
                    area = Area.Nine_Two;
                } else if (y > grid4) {
                    area = Area.Nine_Eight;
                } else {
                    if (x < grid1) {
                        area = Area.Nine_Four;
                    } else if (x > grid3) {
                        area = Area.Nine_Six;
                    } else {
                        area = Area.Nine_Five;
                    }
                }
                break;
            }
            case Four: {
                int grid1 = width / 2;
                int grid2 = height / 2;
                // All tests are strict, so a point with x == width/2 or y == height/2, such as x =
                // 450 for width 900, matches no branch and returns Unknow.
                if (y < grid2 && x < grid1) {
                    area = Area.Four_One;
                } else if (y < grid2 && x > grid1) {
                    area = Area.Four_Two;
                } else if (y > grid2 && x < grid1) {
                    area = Area.Four_Three;
                } else if (y > grid2 && x > grid1) {
                    area = Area.Four_Four;
                }
                break;
            }
            case Two_LR: {
                int grid1 = width / 2;
                // A point exactly at width/2 counts as the second (right) half; the Two_TB split
                // below treats height/2 the same way.
                if (x < grid1) {
                    area = Area.Two_LR_One;
                } else {
                    area = Area.Two_LR_Two;
                }
                break;
            }
            case Two_TB: {
                int grid = height / 2;
                if (y < grid) {
                    area = Area.Two_TB_One;
                } else {
                    area = Area.Two_TB_Two;
                }
                break;
            }
            default:
                break;
        }
        return area;
    }
}
