/*
 * Serializable holder pairing a fee type with the HeadTask that requested a paint head and the
 * resulting CartoonPaintHead; all three public fields are set by the constructor.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonHeadManager.HeadTask;

import java.io.Serializable;

public class CartoonHeadResult implements Serializable{
	
	public HeadTask mHeader;
	public CartoonPaintHead mHead;
	public int mFeeType;
	  
	public CartoonHeadResult(int feeType, HeadTask header ,CartoonPaintHead head) {
        mFeeType = feeType;
        mHead = head;
        mHeader = header;
    }

}
