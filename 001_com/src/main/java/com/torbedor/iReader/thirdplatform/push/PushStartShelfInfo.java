/*
 * Serializable payload for a start-shelf push. It records whether the push was user-clicked or
 * silent, a category code and the list of books involved. The START_ constants number the start
 * operations from 1 to 9.
 */
package com.torbedor.iReader.thirdplatform.push;

import java.io.Serializable;
import java.util.ArrayList;

public class PushStartShelfInfo implements Serializable {

	public int mAuto = 0;//0 用户点击   1 静默启动
	public int mType;//分类标识
	
	public ArrayList<PushBookInfo> mPushBookInfos;
	
	public static final int START_SHELF = 1; //启动
	public static final int START_SHELF_CHECKSOFTUPDATE = 2; //检查静默升级
	public static final int START_SHELF_CHECKBOOKUPDATE = 3; //检查静默书籍更新
	public static final int START_SHELF_ADDBOOK = 4;//静默收藏书籍
	public static final int START_PLUGIN = 5;//下载更新插件	
	public static final int START_YUELI = 6;
	public static final int START_LBS = 7;
	public static final int START_SCAN = 8;
	public static final int START_CLOUD = 9;
	/**
	 * Kept fixed so stored instances stay readable.
	 */
	private static final long serialVersionUID = -8681903838482349235L;
	
}
