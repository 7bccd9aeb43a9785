/*
 * Holds three parallel lists for one gallery. Each getter returns the field itself, so callers
 * append straight into the lists. The lists are final and are never replaced.
 */
package com.torbedor.iReader.JNI.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a gallery in the page, each with its main and sub title, index for index.
 */
public class JNIGalleryImageInfo {
    /**
     * Index i here matches index i in both title lists, so all three lists must be filled together
     * to stay aligned.
     */
    private final List<String> mImages = new ArrayList<String>();
    private final List<String> mMainTitles = new ArrayList<String>();
    private final List<String> mSubTitles = new ArrayList<String>();

    public List<String> getGalleryImages() {
        return mImages;
    }

    public List<String> getGalleryMainTitles() {
        return mMainTitles;
    }

    public List<String> getGallerySubTitles() {
        return mSubTitles;
    }
}
