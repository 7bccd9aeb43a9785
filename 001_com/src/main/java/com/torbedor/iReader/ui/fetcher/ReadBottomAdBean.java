package com.torbedor.iReader.ui.fetcher;

import java.io.Serializable;

public class ReadBottomAdBean implements Serializable {
    public String adItemId;
    public String image;
    public String title;
    public String subtitle;
    public String button;
    public String adsenseId;
    public int beginChapter;
    public String jumpUrl;

    /**
     * Starts false for each new instance.
     */
    public boolean isShow = false;
}
