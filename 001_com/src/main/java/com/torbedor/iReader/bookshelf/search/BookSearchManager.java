/*
 * Keeps one shared list of shelf books found by a keyword search, and fills in the pinyin columns
 * that the search matches on. runSearch queries visible books, converts the rows with
 * SearchBookCursor and stores them in results. sortResults, removeResult and clearResults then
 * work on that list. The update methods fill in empty pinyin for books and shelf folders, then set
 * bits in a stored preference value. Those methods and the accessors are synchronized, but search
 * and runSearch are not.
 */
package com.torbedor.iReader.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class BookSearchManager {

	private static BookSearchManager instance;
	private SearchBookCursor searchBook;
    private ArrayList<BookItem2> results;
    private Cursor cursor;
    private BookSearchManager(){}
	/**
	 * The lock is on the class, so concurrent first calls still create a single instance.
	 */
	public static BookSearchManager getInstance() {
        synchronized(BookSearchManager.class){
            if(instance == null){
                instance = new BookSearchManager();
            }
        }
		return instance;
	}
	
	
	public void search(String key){
		runSearch(key);
	}
	
	
	public void  runSearch(String keyWord){
        // The old list is cleared in place, so a list taken earlier from getResults also empties.
        // This happens even for an empty keyword, where no query runs.
        if(results != null)
        	results.clear();
        if (results == null) {
			results = new ArrayList<BookItem2>();
		}

		String notSearch = "type <>26 and type <> 27";

	    String typeSel = notSearch + "  and ";
		String pinyinSel = "pinyin like  ? and " + notSearch + " or ";
		
        String quanPinSel = "( ext_txt3 like  ?  and pinyin like ?  and " + notSearch + " )";

		// An empty keyword matches nothing.
		if (TextUtils.isEmpty(keyWord))
			return;
		// Bound in order to name, pinyin, ext_txt3 and pinyin again. The last uses only the
		// keyword's first character: "ab" gives "%ab%" three times and "%a%".
		String[] args = { "%" + keyWord.toString() + "%",
				          "%" + keyWord.toString() + "%",
						  "%" + keyWord.toString() + "%",
				          "%"+keyWord.toString().charAt(0)+"%" };
		// AND binds tighter than OR, so the bracketed selection has three alternatives, each
		// excluding types 26 and 27. A row matches if its name contains the keyword, if its pinyin
		// contains it, or if ext_txt3 contains it while pinyin contains its first character.
		cursor = DBAdapter.getInstance().queryBooks("shelfhide <>1  and (" + typeSel + "name like ? or " + pinyinSel + quanPinSel + ")", null, args);
		searchBook = new SearchBookCursor(cursor);
		results = (ArrayList<BookItem2>) searchBook.buildBookItems(searchBook
				.getCount());
		
		// The cursor is closed once the items are built, so the SearchBookCursor kept in
		// searchBook wraps a closed cursor.
		if(cursor != null)
			cursor.close();
	}

	public synchronized void updateBookPinyin(boolean checkShowHint) {

		String sel = "shelfhide<>1";
		Cursor cursor = DBAdapter.getInstance().queryBooks(sel, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				int name = -1;
				int id = -1;
				while (cursor.moveToNext()) {
					if (name == -1) {
						name = cursor.getColumnIndex("ext_txt3");
					}
					// Rows whose ext_txt3 is already filled are skipped, as are books whose
					// mPinYinAll is set. Repeated runs therefore touch only books still missing
					// pinyin.
					if (!TextUtils.isEmpty(cursor.getString(name))) {
						continue;
					}

					if (id == -1) {
						id = cursor.getColumnIndex("_id");
					}
					int _id = cursor.getInt(id);
					BookItem bookItem = DBAdapter.getInstance().queryBook(_id);
					if (!TextUtils.isEmpty(bookItem.mPinYinAll)) {
						continue;
					}

					DBAdapter.getInstance().updateBookQuanPin(bookItem);
				}
			}
			if (checkShowHint) {
				// mark book pinyin as updated
				int curUpdateResult = SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_KEY, 0);
				// The bit is ORed in so that other bits in the stored value stay set. An exception
				// in the loop returns before this line, leaving the bit unset.
				SPHelperTemp.getInstance().setInt(BookSHUtil.UPDATE_RESULT_KEY, curUpdateResult | 0x10);
			}
		} catch (Exception e) {
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized void updateShelfFolderPinyin() {

		Cursor cursor = DBAdapter.getInstance().queryAllShelfFolder();
		try {
			if (cursor != null && cursor.getCount() > 0) {
				int name = -1;
				int id = -1;
				while (cursor.moveToNext()) {
					if (name == -1) {
						name = cursor.getColumnIndex("item_ext_txt1");
					}
					if (!TextUtils.isEmpty(cursor.getString(name))) {
						continue;
					}

					if (id == -1) {
						id = cursor.getColumnIndex("shelfItemClass");
					}
					String shelfName = cursor.getString(id);
					String pinyin = SearchLocalBookUtil.getPinYin(shelfName);
					if (!TextUtils.isEmpty(pinyin)) {
						DBAdapter.getInstance().updateShelfItemFolderQuanPin(shelfName, pinyin);
					}
				}
			}
			// mark folder pinyin as updated
			int curUpdateResult = SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_KEY, 0);
			SPHelperTemp.getInstance().setInt(BookSHUtil.UPDATE_RESULT_KEY, curUpdateResult | 1);
		} catch (Exception e) {
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}



	public synchronized SearchBookCursor getSearchBook(){
		return searchBook;
	}
	
	public synchronized ArrayList<BookItem2> getResults() {
		return results;
	}

	public synchronized ArrayList<BookItem2> sortResults(final String keyword){
		// results must be non-null, which holds only after runSearch and before clearResults.
		// Sorting a clone leaves results in query order.
		ArrayList<BookItem2> res = (ArrayList<BookItem2>) results.clone();
		Collections.sort(res, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareByKeyword((BookItem2)o1, (BookItem2)o2);
			}
			
			// A book's rank is the earliest match position of the keyword in bookName, in
			// pinYinName (checked against the upper-cased keyword) or in searchPinYin, and -1 when
			// nothing matches. For keyword "ab", a name "xab" ranks 1, but a pinyin "AB" ranks 0
			// and wins. Books with no match rank -1 and sort first.
			public int compareByKeyword(BookItem2 o1, BookItem2 o2){
				int v1=-1,v2=-1,v3=-1;
				int r1=-1,r2=-1;
				if (o1.bookName != null)
					v1 = o1.bookName.indexOf(keyword);
				if (o1.pinYinName != null)
					v2 = o1.pinYinName.indexOf(keyword.toUpperCase());
				if (o1.searchPinYin != null)
					v3 = o1.searchPinYin.indexOf(keyword);
				r1 = v1;
				if((v2 != -1 && v1 > v2) || v1 == -1) r1 = v2;
				if((r1 != -1 && v3 != -1 && r1 > v3) || r1 == -1) r1 = v3;
				
				v1 = -1; v2 = -1; v3 = -1;
				if (o2.bookName != null)
					v1 = o2.bookName.indexOf(keyword);
				if (o2.pinYinName != null)
					v2 = o2.pinYinName.indexOf(keyword.toUpperCase());
				if (o2.searchPinYin != null)
					v3 = o2.searchPinYin.indexOf(keyword);
				r2 = v1;
				if((v2 != -1 && v1 > v2) || v1 == -1) r2 = v2;
				if((r2 != -1 && v3 != -1 && r2 > v3) || r2 == -1) r2 = v3;
				
				return r1 - r2;
			}
		});
		return res;
	}
	
	/**
	 * Removes the first item whose uuid equals the argument. The loop stops right after the
	 * removal, so the shifted indexes never matter.
	 */
	public synchronized void removeResult(String uuid){
		int i = 0;
		int length = results == null ? 0:results.size();
		while(i < length){
			if(results.get(i).uuid.equals(uuid)){
				results.remove(i);
				break;
			}
			i++;
		}
	}
	
	public synchronized void clearResults(){
		// Drops the list rather than emptying it. The next runSearch creates a new one.
		results = null;
	}
}
