/*
 * A plain holder with public fields for that opening position.
 */
package com.torbedor.iReader.read.Core.Class;

/**
 * Where an HTML book opens: the page's position (its URL) and the horizontal and vertical
 * scroll, each a fraction of the page.
 */
public class PageLoadResult {
    public String position;
    public float offsetX;
    public float offsetY;
}
