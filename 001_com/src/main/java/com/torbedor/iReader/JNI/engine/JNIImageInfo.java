package com.torbedor.iReader.JNI.engine;

/**
 * An image of the page, by the path of its file.
 */
public class JNIImageInfo {
    public String imagePath;
}
