/*
 * A single callback that hands a page's order json on to its receiver.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told when a window's page asks for a renewed order; jsonStr carries the order page "url".
 */
public interface ReOrderListener {
    void onCallback(String jsonStr);
}
