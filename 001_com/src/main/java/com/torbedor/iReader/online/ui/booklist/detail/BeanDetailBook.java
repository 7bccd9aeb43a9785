/*
 * Book entry in a book list that adds a cover, recommender, introduction and like count to
 * AbsBeanDetail; its string flags are read through the helper methods.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

public class BeanDetailBook extends AbsBeanDetail {

	public String	mBookCoverUrl;
	public String	mReferee;// 推荐人
	public String	mBookIntruduce;
	public String	mIsISBN		= "false"; // true 表示通过ISBN号获取；false 通过bid获取
	public String	mCanAddShelf	= "true";
	public int		mLikeNumber;
	public boolean	mIsExpanded	= false;
	
	class BookTemp{
		public String value;
		public boolean checked;
	}
	public BookTemp temp = new BeanDetailBook.BookTemp();
	public boolean isISBN() {
		// Case-insensitive, so "TRUE" also counts; null or any other text gives false.
		return ("true".equalsIgnoreCase(mIsISBN)) ? true : false;
	}

	public String getISBNId() {
		// Prefixes the inherited mBookId, so id 9787 gives "ISBN:9787".
		return "ISBN:"+mBookId;
	}
	
	public boolean canAddToShelf() {
		// Exact, case-sensitive match; the "true" default allows shelf adding unless the field is
		// overwritten.
		return "true".equals(mCanAddShelf);
	}
}
