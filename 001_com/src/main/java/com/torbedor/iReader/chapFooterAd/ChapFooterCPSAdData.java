/*
 * Holds a chapter footer's text-link ad as public fields with getters; the ad and both of its
 * strings stay null until something fills them.
 */
package com.torbedor.iReader.chapFooterAd;

/**
 * The ad that a chapter's footer shows: a text link.
 */
public class ChapFooterCPSAdData {
    public ChapFooterAdText chapterAdText;

    /** The link's text and the page it opens. */
    public static class ChapFooterAdText {
        public String content;
        public String url;

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }
    }
}
