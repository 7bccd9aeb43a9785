/*
 * Supplementary book entry with comment id, cover, nickname and like count, all held as text.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

public class BeanReplenishBook extends AbsBeanDetail{
	//补充书籍
	public String	mCommentId;
	public String	mCoverUrl	= "";
	public String	mNickName;
	public String	mLikeNumber;
}
