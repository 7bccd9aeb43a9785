/*
 * Checks GestureArea.getArea for the nine-cell layout on a 900 x 300 area, where each cell is 300
 * x 100. The samples at x 10, 450 and 890 and y 10, 150 and 290 hit the inside of each cell,
 * numbered row by row from the top left.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.read.ui.GestureArea.Area;
import com.torbedor.iReader.read.ui.GestureArea.AreaType;

import org.junit.Test;

/** In the HTML/CHM reader only a tap in the middle of a 3 x 3 grid opens the menu. */
public class GestureAreaTest {

    private static Area nine(int x, int y) {
        return GestureArea.getArea(AreaType.Nine, 900, 300, x, y);
    }

    @Test
    public void tapFallsInItsCell() {
        assertEquals(Area.Nine_One, nine(10, 10));
        assertEquals(Area.Nine_Two, nine(450, 10));
        assertEquals(Area.Nine_Three, nine(890, 10));
        assertEquals(Area.Nine_Four, nine(10, 150));
        assertEquals(Area.Nine_Five, nine(450, 150));
        assertEquals(Area.Nine_Six, nine(890, 150));
        assertEquals(Area.Nine_Seven, nine(10, 290));
        assertEquals(Area.Nine_Eight, nine(450, 290));
        assertEquals(Area.Nine_Nine, nine(890, 290));
        // on a line between cells the tap goes to the middle
        assertEquals(Area.Nine_Five, nine(300, 100));
        assertEquals(Area.Nine_Five, nine(600, 200));
    }
}
