/*
 * Holds two points, both created at the origin, and measures the straight-line distance between
 * them.
 */
package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

/**
 * Two points, such as the two ends of a text selection.
 */
public class TwoPointF {
    public PointF mPoint1 = new PointF();
    public PointF mPoint2 = new PointF();

    /** The distance between the two points. */
    public float getDistance() {
        return getDistanceOf(mPoint1.x, mPoint1.y, mPoint2.x, mPoint2.y);
    }

    public static float getDistanceOf(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // Euclidean distance: from (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
