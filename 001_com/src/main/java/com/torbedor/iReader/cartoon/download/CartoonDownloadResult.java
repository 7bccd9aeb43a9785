/*
 * Serializable record of one cartoon paint download outcome, carrying the bitmap, ids, status,
 * code and error text. The second constructor also attaches a DOWNLOAD_INFO instead of a page id.
 * Each constructor fills only its own id fields; the remaining public fields are assigned directly
 * by callers.
 */
package com.torbedor.iReader.cartoon.download;

import android.graphics.Bitmap;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.io.Serializable;

public class CartoonDownloadResult implements Serializable{
	
    public Bitmap mBitmap;   
    public int mPaintId;
    public int mPageId;
    public int mStatus;
    public int mCode;
    public String mCartoonId;
    public String mErrorStr;
    public DOWNLOAD_INFO mDOWNLOAD_INFO;
    
    public CartoonDownloadResult(String cartoonId, int paintId, int pageId) {
        mCartoonId = cartoonId;
        mPaintId = paintId;
        mPageId = pageId;
    }
    
    public CartoonDownloadResult(String cartoonId, int paintId, DOWNLOAD_INFO download_info) {
        mCartoonId = cartoonId;
        mPaintId = paintId;
        mDOWNLOAD_INFO = download_info;
    }
}
