/*
 * Supplementary book variant with an integer like count, a source string, an id and a comment
 * object that is created with the bean.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

public class BeanReplenishBook2 extends AbsBeanDetail{
	//补充书籍
	public String	mCommentId;
	public String	mCoverUrl	= "";
	public String	mNickName;
	public int	mLikeNumber;
	public String mFrom = "";

	
	public String	mId			= "";
	public com.torbedor.iReader.online.ui.booklist.Comment.BookListComment	mBeanComment	= new com.torbedor.iReader.online.ui.booklist.Comment.BookListComment();
	
}
