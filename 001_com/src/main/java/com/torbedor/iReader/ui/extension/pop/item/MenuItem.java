/*
 * Plain data holder for one menu entry. Name, image id and id come from the constructor.
 * Visibility defaults to VISIBLE, enabled to true and the red point count to zero.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.view.View;

public class MenuItem {
    
	public String mName;
	public int mImageId;
	public int mId;
	public int mBgId;
	public int mVISIBLE = View.VISIBLE;//default VISIBLE
	public boolean mEnable = true;//default enable
	public int mLine;
	public int mLineIndex;
	public int mRedpointNum;
	
	public MenuItem(String name, int imageId, int id)
	{
		mName = name;
		mImageId = imageId;
		mId = id;
		mRedpointNum = 0;
	}
}
