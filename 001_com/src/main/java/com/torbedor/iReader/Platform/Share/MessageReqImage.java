/*
 * Share request that carries an image reference, which may be a web URL or a local path. getImage
 * loads it by downloading for strings starting with "http" and through VolleyLoader otherwise,
 * returning null on empty input or any exception. hasImage, isLocal and isNet classify the
 * reference without loading it.
 */
package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

public class MessageReqImage extends MessageReq {

    public String mImageURL;
    public String mLinkUrl;
    /**
     * Set to the same value as mImageURL in the image constructors, so later changes to mImageURL
     * leave it unchanged.
     */
    public String mImageURLTmp;

    public MessageReqImage(String title, String content, String summary, String pos, String type, String imageURL) {
        super(title, content, summary, pos, type);
        mImageURL = imageURL;
        mImageURLTmp = imageURL;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MessageReqImage() {
        super();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MessageReqImage(String title, String content, String summary, String pos, String type, String imageURL, String linkUrl) {
        super(title, content, summary, pos, type);
        mImageURL = imageURL;
        mImageURLTmp = imageURL;
        mLinkUrl = linkUrl;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns null for an empty reference and whenever loading throws, so callers must handle
     * null.
     */
    public Bitmap getImage() {

        try {
            if (StringUtil.isEmpty(mImageURL)) {
                return null;
            }

            // This prefix test is looser than isNet: any string starting with "http" is
            // downloaded, and everything else, including local paths, goes through VolleyLoader
            // with 0 and 0 as the size arguments.
            if (mImageURL.startsWith("http")) {
                return BitmapUtil2.downloadBitmap(mImageURL);
            } else {
                return VolleyLoader.getInstance().get(mImageURL, 0, 0);
            }
        } catch (Exception e) {

        }

        return null;
    }

    public boolean hasImage() {
        return isLocal() || isNet();
    }

    public boolean isLocal() {
        return !StringUtil.isEmpty(mImageURL) && FILE.isExist(mImageURL);
    }

    public boolean isNet() {
        // Checks only the scheme prefix; nothing is fetched, so a reachable image is not
        // guaranteed.
        return !StringUtil.isEmpty(mImageURL) && (mImageURL.startsWith("http://") || mImageURL.startsWith("https://"));
    }

}
