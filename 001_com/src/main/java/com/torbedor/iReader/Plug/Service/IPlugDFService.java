/*
 * Contract for a feature maker: how many characters it wants, which way from the position it
 * reads, and the feature it makes of them.
 */
package com.torbedor.iReader.Plug.Service;

/**
 * Makes a feature string out of a piece of a book's text, for recommendations: how much text it
 * reads and in which direction.
 */
public interface IPlugDFService {
    int getDocStrLen();

    /** true to read forward from the position. */
    boolean getDocDirction();

    String getFeatureStr(String text);
}
