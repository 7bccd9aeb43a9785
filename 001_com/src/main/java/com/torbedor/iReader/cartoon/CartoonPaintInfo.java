package com.torbedor.iReader.cartoon;

/**
 * 卡通章节信息
 * 
 */
public class CartoonPaintInfo {
	/** 章节下载ID */
	public int paintId;
	/** 章节大小 */
	public int paintSize;
	/**价格*/
	public int price;
	/**是否免费*/
	public int isFreeFlag;
	/**名称*/
	public String name;
}
