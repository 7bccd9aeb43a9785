/*
 * One mutable field that a badge view reads.
 */
package com.torbedor.iReader.point;

/**
 * What a UIPointFrameLayout shows without a count: status 0 a plain red dot, any other status none.
 */
public class PointStatus {
    /**
     * Starts at -1, so a new status shows no dot.
     */
    public int status = -1;
}
