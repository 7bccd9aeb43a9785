package com.torbedor.iReader.DB;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.ui.ShelfItemBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/******************************************************************************/
/**
 a DB of my application.<br>            
 **/
/******************************************************************************/

public class DBAdapter extends DBBase
{
	public static class ColumnDef {
		public String columnName;
		public String columnType;

		public ColumnDef(String name, String type) {
			this.columnName = name;
			this.columnType = type;
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	/** the shared adapter instance **/
	private static DBAdapter sInstance;
	private static int sFirstCachedIndex = -1;
	private static int sSecondCachedIndex = -1;

	/** get all BookItems from booklist Table. **/
	public ArrayList<BookItem> queryALLBook()
	{
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		DBBase dbBase = DBAdapter.getInstance();
		Cursor cursor = null;
		try
		{
			cursor = dbBase.execRawQuery("select * from booklist");
			if (cursor != null && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					BookItem bookItem = new BookItem("");
					this.fillBookItem(bookItem, cursor);
					books.add(bookItem);
				}
			}
		} catch (Exception ex)
		{
			LOG.E("log", ex.getMessage());
		} finally
		{
			// The cursor is closed on every path, including errors.
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return books;
	}


	/** update HighLight Table. **/

	public void updateHighLightTable()
	{
		try
		{

			StringBuilder command = new StringBuilder();
			// Keeps only the row with the largest id in each (bookid, positionstart, positionend)
			// group. This must run before the update below, so every row left gets a distinct
			// uniquecheck.
			command.append("delete from highlight where id not in(select maxid from (select max(id) as maxid,bookid,positionstart,positionend from highlight ");
			command.append("group by bookid,positionstart,positionend) b)");
			this.execSQL(command.toString());

			command.setLength(0);
			// uniquecheck joins the three values as text, so 12, 30, 45 gives "123045". Only rows
			// still NULL are touched, so a rerun leaves filled rows alone.
			command.append("update highlight set uniquecheck = bookid || positionstart || positionend ");
			command.append(",style = ");
			command.append(System.currentTimeMillis());
			command.append(" where uniquecheck is NULL");
			this.execSQL(command.toString());
		} catch (Exception e)
		{
			// A failure in either statement ends silently, and the delete may already have taken
			// effect.
			return;
		}

	}

	/**
	 * These are shelfitem column indexes, resolved on first use in queryShelfItemById and reused
	 * after that. -1 means not yet resolved, and reuse assumes the column layout never changes
	 * while the process runs.
	 */
	public static int STATIC_KEY_SHELF_ITEM_ID = -1;
	public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;
	public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;
	public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;
	public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;

	/**
	 * With "if not exists", running this again against an existing table changes nothing.
	 */
	public static String getSQLCreateShelfItem() {
		ArrayList<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
		columnDefs.add(new ColumnDef("shelfItemId", "integer "));
		columnDefs.add(new ColumnDef("shelfItemType", "integer"));
		columnDefs.add(new ColumnDef("shelfItemOrder", "integer"));
		columnDefs.add(new ColumnDef("shelfItemOrderInFolder", "integer"));
		columnDefs.add(new ColumnDef("shelfItemClass", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt1", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt2", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt3", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt4", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt5", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt6", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt7", "text"));

		StringBuilder command = new StringBuilder();
		command.append("create table if not exists ");
		command.append("shelfitem");
		command.append(" (");
		int count = columnDefs.size();
		for (int i = 0; i < count; i++) {
			ColumnDef columnDef = columnDefs.get(i);
			if (columnDef != null) {
				command.append(columnDef.columnName).append(" ").append(columnDef.columnType);
				// The comma goes after every column except the last.
				if (i != count - 1) {
					command.append(",");
				}
			}
		}
		command.append(");");
		return command.toString();
	}



	public Cursor queryShelfItemBooks(String className, String type, String[] fileType) {
		Cursor c = rawQuery(QUERY_SHELFITEM_BOOKS, new String[] { className});
		return c;
	}

	public List<BookItem> queryBooksPercent(List<Integer> booksInList) {
		// Null or empty input returns null. When no row matches or the query fails, an empty list
		// comes back instead.
		if (booksInList == null || booksInList.isEmpty()) {
			return null;
		}
		List<BookItem> books = new ArrayList<BookItem>();
		StringBuilder strIDs = new StringBuilder();
		for (int i = 0; i < booksInList.size(); i++) {
			if (i == booksInList.size() - 1) {
				// The closing parenthesis rides on the last id, so [3, 7] becomes "3,7)" and
				// completes the "in (" opened in the select.
				strIDs.append(booksInList.get(i)).append(")");
			} else {
				strIDs.append(booksInList.get(i)).append(",");
			}
		}
		
		StringBuilder SQL = new StringBuilder("select id AS _id,name,bookid,readpercent,readposition from booklist where bookid in (");
		SQL.append(strIDs.toString());
		// Grouping by id collapses duplicate rows for the same book.
		SQL.append(" group by id");
		DBBase dbBase = DBAdapter.getInstance();
		Cursor cursor = null;
       try {
           cursor = dbBase.execRawQuery(SQL.toString());
           if (cursor != null && cursor.getCount() > 0) {
               while (cursor.moveToNext()) {
                   BookItem bookItem = new BookItem("");

                   bookItem.mName = cursor.getString(cursor.getColumnIndex("name"));
                   bookItem.mBookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                   bookItem.mReadPosition = cursor.getString(cursor.getColumnIndex("readposition"));
                   bookItem.mReadPercent = cursor.getFloat(cursor.getColumnIndex("readpercent"));
                   books.add(bookItem);
               }
           }
       } catch (Exception ex) {
           LOG.E("log", ex.getMessage());
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
		return books;
	}

	public Cursor queryShelfFolderBooks(String SQL, String[] folderName) {
		Cursor c  = this.rawQuery(SQL, folderName);
		return c ;
	}

	/**
	 * This returns null if the query throws. The caller owns and closes the cursor.
	 */
	public Cursor queryAllShelfFolder() {
		Cursor c = null;
		try {
			c = this.rawQuery("select  * from shelfitem where shelfItemType == 2" , null);
		}catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		
		return c;
	}

	public Cursor queryShelfAllBooks() {
		// The caller owns and must close the returned cursor.
		return this.rawQuery("select * from shelfitem where shelfItemType == 1 order by shelfItemOrder", null);
	}

	public Cursor queryShelfInFolderItemsByClass(String className) {
		return this.rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3", new String[] {className});
	}

	public String[] queryStoreBookIdsByClass(String className) {
		String strings[] = new String[0];

		// Only books inside the folder (type 3) with a positive bookid are listed, joined through
		// shelfItemId.
		Cursor cursor = this.rawQuery("select bookid from booklist x,shelfitem y where class== ? and shelfItemType == 3 and x.id = y.shelfItemId and bookid > 0", new String[] { className });
		if (cursor != null && cursor.getCount() > 0) {
			try {
				// The array is sized from getCount, so each row fills exactly one slot. The result
				// is an empty array when nothing matches.
				strings = new String[cursor.getCount()];
				int c, bookID;
				c = 0;
				while (cursor.moveToNext()) {
					bookID = cursor.getInt(0);
					strings[c] = String.valueOf(bookID);
					c++;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
			}

		}
		return strings;
	}

	public Cursor queryItemsByClassOrderByInFolderOrder(String className) {
		return this.rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3 order by shelfItemOrderInFolder", new String[] {className});
	}

	public boolean queryIfExisClassNameFolder(String className) {
		boolean result = false;
		Cursor c = null;
		try {
			c =  this.rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 2" , new String[] {className});
			// The first row proves a folder exists. A null cursor throws into the catch, and the
			// method then returns false.
			while (c.moveToNext()) { // exist
				result = true;
				return result;
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}finally {
			Util.close(c);
		}

		return result;
	}

	public LinkedList<String> queryAllClassfy() {
		LinkedList<String> strings = new LinkedList<String>();

		Cursor cursor = this.rawQuery("select shelfItemClass from shelfitem where shelfItemType == 2", null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					strings.add(cursor.getString(0));
				}
			} catch (Exception e) {

			}
			finally {
				Util.close(cursor);
			}
		}
		return strings;
	}

	public Cursor queryAllBookWithoutCategory() {
		String shelf = "全部图书";
		String  folder = "书架";
		String item = "全部分类";
		// The six values bind in order to the placeholders of QUERY_ALL_BOOK_WITHOUT_CATEGORY, so
		// reordering them changes the query.
		Cursor cursor = this.rawQuery(QUERY_ALL_BOOK_WITHOUT_CATEGORY, new String[] {
				shelf, folder, item, "", "-1", "0" });
		return cursor;
	}

	public int queryShelfOrderById(long shelfItemId) {
		// The first row's order comes back, or -1 when none matches or the query fails.
		String SQL ="select shelfItemOrder from shelfitem where shelfItemId==" + shelfItemId;
		Cursor c = null;

		try {
			c = this.rawQuery(SQL, null);
			while (c.moveToNext()) {
				return c.getInt(0);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}
		finally {
			Util.close(c);
		}
		return -1;
	}

	/**
	 * 清空booklist、shelfitem、book_ext表
	 */
	public void clearBookShelfTable() {
		delete("booklist", null, null);
		delete("shelfitem", null, null);
		delete("book_ext", null, null);
	}

	public int queryFirstOrder() {
		// This is the smallest order among top-level books and folders, taken from the first row
		// of the ascending sort.
		String SQL = "select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2 order by shelfItemOrder";
		Cursor cursor= null;
		try {
			cursor = this.rawQuery(SQL, null);
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
			// 1000000 means no books (type 1) or folders (type 2) exist, which callers can tell
			// apart from -1 on error.
			return 1000000;
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}finally {
			Util.close(cursor);
		}
		return -1;
	}

	public int queryLastOrder() {
		// This is the largest top-level order, and -1 covers both an empty shelf and an error.
		String SQL = "select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2 order by shelfItemOrder desc ";
		Cursor cursor= null;
		try {
			cursor = this.rawQuery(SQL, null);
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}finally {
			Util.close(cursor);
		}
		return -1;
	}

	/**
	 * This is the smallest in-folder order for the class, or -1 when the folder is empty.
	 */
	public int queryFirstInFolderOrder(String className) {
		String SQL = "select shelfItemOrderInFolder from shelfitem where shelfItemClass == ? and shelfItemType == 3 order by shelfItemOrderInFolder";
		Cursor cursor= null;
		try {
			cursor = this.rawQuery(SQL,new String[] {className});
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cursor);
		}
		return -1;
	}

	/**
	 * This returns null when no row matches or the query fails.
	 */
	public ShelfItemBean queryShelfItemById(long shelfItemId) {
		String SQL ="select * from shelfitem where shelfItemId==" + shelfItemId;
		Cursor c = null;
		ShelfItemBean shelfItemBean = null;
		try {
			c = this.rawQuery(SQL, null);

			if (c != null && c.moveToNext()) {
				shelfItemBean = new ShelfItemBean();
				if (STATIC_KEY_SHELF_ITEM_ID == -1) {
					STATIC_KEY_SHELF_ITEM_ID = c.getColumnIndex("shelfItemId");
				}
				if (STATIC_KEY_SHELF_ITEM_TYPE == -1) {
					STATIC_KEY_SHELF_ITEM_TYPE = c.getColumnIndex("shelfItemType");
				}
				if (STATIC_KEY_SHELF_ITEM_ORDER == -1) {
					STATIC_KEY_SHELF_ITEM_ORDER = c.getColumnIndex("shelfItemOrder");
				}
				if (STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER == -1) {
					STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = c.getColumnIndex("shelfItemOrderInFolder");
				}
				if (STATIC_KEY_SHELF_ITEM_CLASS == -1) {
					STATIC_KEY_SHELF_ITEM_CLASS = c.getColumnIndex("shelfItemClass");
				}
				shelfItemBean.type = c.getInt(STATIC_KEY_SHELF_ITEM_ID);
				shelfItemBean.type = c.getInt(STATIC_KEY_SHELF_ITEM_TYPE);
				shelfItemBean.progress = c.getInt(STATIC_KEY_SHELF_ITEM_ORDER);
				shelfItemBean.sortOrder = c.getInt(STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER);
				shelfItemBean.title = c.getString(STATIC_KEY_SHELF_ITEM_CLASS);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return shelfItemBean;
	}

	/**
	 * This is true as soon as one row with the id exists.
	 */
	public boolean queryShelfItemIsExistById(long shelfItemId) {
		String SQL ="select * from shelfitem where shelfItemId==" + shelfItemId;
		boolean ret = false;
		Cursor c = null;
		try {
			c = this.rawQuery(SQL, null);
			if (c != null) {
				while (c.moveToNext()) {
					return true;
				}
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return ret;
	}

	/**
	 * This returns null when no row matches or the query fails.
	 */
	public String queryShelfItemClassById(long shelfItemId) {
		String SQL ="select * from shelfitem where shelfItemId==" + shelfItemId;
		String className = null;
		Cursor c = null;
		try {
			c = this.rawQuery(SQL, null);
			if (c != null && c.moveToNext()) {
				int key =c.getColumnIndex("shelfItemClass");
				className = c.getString(key);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return className;
	}

	/**
	 * Folder class names come back in shelf order. The list is empty when none exist or the query
	 * fails.
	 */
	public ArrayList<String> queryShelfItemAllClass() {
		ArrayList<String> classNames = new ArrayList<String>();
		Cursor c = null;
		String sql = "select shelfItemClass , shelfItemOrder from shelfitem where shelfItemType = 2 order by shelfItemOrder";
		try {
			c = rawQuery(sql, null);
			while (c != null && c.moveToNext()) {
				classNames.add(c.getString(0));
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return classNames;
	}

	/**
	 * The argument is compared against path. This returns "" when no row matches.
	 */
	public String queryBookListClassById(String bookId) {
		Cursor cursor = null;
		String className = "";
		String sql = "select class from booklist where path=?";
		try {
			cursor = rawQuery(sql, new String[] {bookId});
			if (cursor.moveToNext()) {
				className = cursor.getString(0);
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cursor);
		}
		return className;
	}


}
