/*
 * Holds the shared fields of a book-list comment. It builds the display text from the content plus
 * the joined names of any attached books. Equality and hashing use commentId alone, so list code
 * can drop duplicates with contains().
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;

import java.util.ArrayList;

public class BaseComment {
	public String commentId;
	public String time;
	public String userId;
	public String userName;
	public String content;
	/**
	 * Books attached to the comment. The list starts empty rather than null, so getDisplayText has
	 * a list to join.
	 */
	public ArrayList<BeanReplenishBook> replenishBooks = new ArrayList<BeanReplenishBook>();

	public String getDisplayText() {
		StringBuilder builder = new StringBuilder(256);
		builder.append(content);
		builder.append(BookListUtils.joinBookNames(replenishBooks));
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((commentId == null) ? 0 : commentId.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseComment other = (BaseComment) obj;
		if (commentId == null) {
			if (other.commentId != null)
				return false;
		} else if (!commentId.equals(other.commentId))
			return false;
		return true;
	}

}
