/*
 * Serializable editable header of a book list: title, description, id, public and can-add flags as
 * strings, and supplementary and total book counts.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

public class BeanUpdate implements Serializable {
	
	/**
	 * A fixed id keeps earlier serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 8440157263304885216L;

	public String		mDescription;	//描述

    public String		mName;			//标题
    public String		mId;			//booklist的id
    public String		mIsPublic;		//是否公开
	public String		mCanAdd;		//是否可以添加书籍
    public int			mTotalRepNum;	//总的补充书籍数	
    public int			mTotalBookCount;	//总的书籍数

	public int getTotalBookCount(){
		return mTotalBookCount;
	}
	

}
