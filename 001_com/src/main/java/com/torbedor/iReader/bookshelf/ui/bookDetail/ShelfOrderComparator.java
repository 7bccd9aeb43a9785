/*
 * Orders books by ascending rankScore and breaks ties by ascending expireTime. A null on either
 * side returns -1, and the raw compare casts both arguments to BookItem2.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import com.torbedor.iReader.bookshelf.item.BookItem2;

import java.util.Comparator;

public class ShelfOrderComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		return compareByOrder((BookItem2) object1, (BookItem2) object2);
	}

	public int compareByOrder(BookItem2 lBook1, BookItem2 lBook2) {
		if (lBook1 == null || lBook2 == null)
			return -1;
		int rt = 0;
		if (lBook1.rankScore < lBook2.rankScore)
			rt = -1;
		else if (lBook1.rankScore > lBook2.rankScore)
			rt = 1;
		else
			rt = 0;
		if (rt == 0) {
			if (lBook1.expireTime < lBook2.expireTime)
				rt = -1;
			else if (lBook1.expireTime > lBook2.expireTime)
				rt = 1;
		}
		return rt;
	}

}
