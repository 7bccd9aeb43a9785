/*
 * Plain holder of three strings: primary, secondary and extra.
 */
package com.torbedor.iReader.ui.fetcher;

public class TripleTextBean {
    public String primary;

    public String secondary;

    public String extra;
}
