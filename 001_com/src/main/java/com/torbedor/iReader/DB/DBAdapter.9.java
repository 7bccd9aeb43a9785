package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.cartoon.CartoonPaintInfo;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter extends DBBase {
	private ReaderDbHelper dbHelper;
	private static int bookIdColumn = -1;
	private static int cachedColumnIndexE = -1;
	private static int cachedBookListIndex = -1;
	private static int cachedOpenModeIndex = -1;

	/**
	 * Gives books in book_ext that have no shelfitem row a place on the shelf, each right after a
	 * shelf item sharing its resource_id. The first query only allows an early return when there
	 * are no such orphans; if it throws, the second pass still runs.
	 */
	public void addOtherMagazine() {
		Cursor cursor = null;
		try {
			cursor = rawQuery("select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null", null);
			if (cursor.getCount() == 0) {
				return;
			}

		} catch (Throwable e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cursor);
		}

		cursor = null;
		try {
			cursor = rawQuery("select * from shelfitem,book_ext where shelfItemId=book_list_id order by shelfItemOrder desc", null);
			while (cursor.moveToNext()) {
				Cursor resource_idCursor = null;
				try {
					resource_idCursor = rawQuery("select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null and b.resource_id="
							+ cursor.getInt(cursor.getColumnIndex("resource_id")), null);
					if (resource_idCursor.getCount() > 0) {
						String shelfItemClass = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
						int shelfItemOrder = 0;
						// When isFolderTypeBookShelf holds for the class, the shelf-wide order is
						// shifted and used. Otherwise only shelfItemOrderInFolder inside that same
						// class is.
						if (isFolderTypeBookShelf(shelfItemClass)) {
							// Makes room before inserting. For example, with shelfItemOrder 5 and
							// two orphans, orders 6 up to 99999999 move up by 2, and the orphans
							// take 6 and 7.
							updateShelfOrderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrder")) + 1, 100000000, resource_idCursor.getCount());
							shelfItemOrder = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
						} else {
							updateShelfOrderInFolderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder")) + 1, 100000000, shelfItemClass, resource_idCursor.getCount());
							shelfItemOrder = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
						}

						int i = 1;
						while (resource_idCursor.moveToNext()) {
							long bookId = resource_idCursor.getLong(resource_idCursor.getColumnIndex("book_list_id"));
							if (isFolderTypeBookShelf(shelfItemClass)) {
								insertShelfItem(bookId, 1, shelfItemOrder + i, -1, shelfItemClass);
							} else {
								insertShelfItem(bookId, 3, -1, shelfItemOrder + i, shelfItemClass);
							}
							// Puts the inserted book in the same class as the shelf item it was
							// placed after.
							updateBookClass(bookId, shelfItemClass);
							i++;
						}

					}
				} catch (Throwable e) {
					LOG.E("SQL", e.getMessage());
				}finally{
					Util.close(resource_idCursor);
				}

			}
		} catch (Throwable e) {
			LOG.E("SQL", e.getMessage());
		}finally{
			Util.close(cursor);
		}
	}
	
	
	/**
	 * Adds add to every shelfItemOrder in the half-open range [startInclude, endExclude). add is
	 * put into the SQL text, while the bounds are bound as arguments.
	 */
	public void updateShelfOrderPlusNFromTo(int startInclude, int endExclude,int add) {
		
		execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + " + add + " where shelfItemOrder >= ? and shelfItemOrder < ? ",
				new Object[] { startInclude, endExclude });
	}

	/**
	 * Same shift for shelfItemOrderInFolder, limited to rows whose shelfItemClass equals
	 * class_name.
	 */
	public void updateShelfOrderInFolderPlusNFromTo(int startInclude, int endExclude, String class_name,int add) {
		execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + " + add + " where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
		new Object[] { startInclude, endExclude,class_name });
	}

	public void createTB(String SQLCreateStatmentString) {
		execSQL(SQLCreateStatmentString);
	}


	public static class ColumnDef {
		public String columnName;
		public String columnType;

		public ColumnDef(String name, String type) {
			columnName = name;
			columnType = type;
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	/**
	 * 签到表
	 */
	public static String getSQLCreateSign() {
		List<ColumnDef> list = new ArrayList<ColumnDef>();
		list.add(new ColumnDef("id", "integer primary key autoincrement "));
		list.add(new ColumnDef("userid", "text"));// 用户ID
		list.add(new ColumnDef("signdate", "text")); // 签到日期
		list.add(new ColumnDef("signurl", "text")); // 签到URL
		list.add(new ColumnDef("accumulate_times", "integer"));// 累积签到次数
		list.add(new ColumnDef("consec_times", "integer"));// 连续签到次数
		list.add(new ColumnDef("resignable_times", "integer"));// 可补签天数
		list.add(new ColumnDef("current_ts", "integer"));// 签到时间
		list.add(new ColumnDef("expired", "text")); // 签到过期时间
		list.add(new ColumnDef("text", "text"));
		list.add(new ColumnDef("today_gift", "integer")); //今日签到的奖励数
		list.add(new ColumnDef("is_signed", "integer"));// 签到成功
		list.add(new ColumnDef("ext1", "text"));
		list.add(new ColumnDef("ext2", "text"));
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ");
		builder.append("sign").append(" (");

		int size = list.size();
		for (int i = 0; i < size; ++i) {
			ColumnDef df = list.get(i);
			if (df != null) {
				builder.append(df.columnName);
				builder.append(" ");
				builder.append(df.columnType);
				if (i != size - 1) {
					builder.append(",");
				}
			}
		}
		builder.append(");");
		return builder.toString();
	}
	
	public void createOpenModeTB() {
		execSQL(getSQLCreateOpenMode());
	}

	public static String getSQLCreateOpenMode() {
		List<ColumnDef> list = new ArrayList<ColumnDef>();
		list.add(new ColumnDef("id", "integer primary key autoincrement "));
		list.add(new ColumnDef("bookId", "integer"));
		list.add(new ColumnDef("initialOpenType", "integer"));
		list.add(new ColumnDef("customOpenType", "integer")); 
		list.add(new ColumnDef("readType", "integer"));
		list.add(new ColumnDef("screenMode", "integer"));
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ");
		builder.append("openmode").append(" (");

		int size = list.size();
		for (int i = 0; i < size; ++i) {
			ColumnDef df = list.get(i);
			if (df != null) {
				builder.append(df.columnName);
				builder.append(" ");
				builder.append(df.columnType);
				if (i != size - 1) {
					builder.append(",");
				}
			}
		}
		builder.append(");");
		return builder.toString();
	}

	@Override
	public boolean isTBExist(String tb) {
		boolean r = false;
		Cursor cur = null;
		int count = -1;
		try {
			cur = rawQuery(
					"select count(*) from sqlite_master where type == ? and name == ?",
					new String[] { "table", tb });

			if (cur.moveToNext()) {
				count = cur.getInt(0);
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cur);
		}
		if (count > 0) {
			r = true;
		}
		return r;
	}
	
	
	/**
	 * 写入签到缓存
	 * @param signData
	 */
	
	public void insertSignData(SignData signData) {
		if(signData == null)
			return;
		ContentValues values = new ContentValues();
		values.put("userid", signData.userId);
		// Stored inverted: 0 means signed and 1 means not signed. querySignData reads 0 back as
		// true, so both sides must change together.
		values.put("is_signed", signData.is_signed ? 0 : 1);
		values.put("signdate", signData.formatDate);
		try {
			// Deleting first keeps at most one sign row per userid.
			delete("sign","userid=?",new String[]{signData.userId});
			insert("sign", null, values);
		} catch (Exception ex) {
			LOG.E("log", ex.getMessage());
		}
	}

	/**
	 * 获取签到缓存
	 * @param userId
	 * @return
	 */
	public  SignData querySignData(String userId,String formatDate){
		Cursor cursor = null;
		SignData data = null;
		try {
			// Matches both user and date. It returns null when no row matches or the query fails.
			cursor = query("sign", null, "userid=? and signdate=?", new String[]{userId,formatDate}, null, null, null);
			if (cursor.moveToFirst()) {
				data = new SignData();
				data.userId = cursor.getString(cursor.getColumnIndex("userid"));
				data.is_signed = cursor.getInt(cursor.getColumnIndex("is_signed")) == 0 ? true: false;
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * 删除签到缓存
	 */
	public void clearSignData() {
		try {
			delete("sign",null,null);
		} catch (Exception ex) {
			LOG.E("DB", ex.toString());
		}
	}
	
	public void insertOpenModeAC(CartoonPaintInfo paintInfo){
		// Keeps one row per bookId and screenMode pair by deleting before inserting.
		try{
			delete("openmode", "bookId= ? and screenMode = ?", new String[]{paintInfo.name + "" , paintInfo.paintId + ""});
			
			ContentValues values = new ContentValues();
			// The CartoonPaintInfo fields are reused as storage: name goes to bookId, paintSize to
			// initialOpenType, price to customOpenType, isFreeFlag to readType and paintId to
			// screenMode. queryCartoonOpenType reads them back the same way.
			values.put("bookId", paintInfo.name);
			values.put("initialOpenType", paintInfo.paintSize);
			values.put("customOpenType", paintInfo.price);
			values.put("readType", paintInfo.isFreeFlag);
			values.put("screenMode", paintInfo.paintId);
			
			insert("openmode", null, values);
		}catch(Exception ex){
			LOG.E("DB", ex.toString());
		}
	}
	
	

	/**
	 * 删除开页效果缓存
	 */
	public void clearOpenModeAC() {
		try {
			delete("openmode",null,null);
		} catch (Exception ex) {
			LOG.E("DB", ex.toString());
		}
	}
	 

	/*
	 * 删除某本书的开页效果缓存
	 */
	public  void  deleteOpenType(String  id){		
		try {
			delete("openmode","bookId=?", new String[]{id});
		} catch (Exception e) {
			LOG.E("DB", e.toString());
		}
	}

	public CartoonPaintInfo queryCartoonOpenType(String bookid, boolean isLand) {
		CartoonPaintInfo paintInfo = null;
		Cursor cursor = null;
		try {
			String sql = "select * from openmode where bookId = ? and screenMode = ?";
			
			// Landscape is screenMode 1 and anything else is 2. These must match the paintId
			// values written by insertOpenModeAC.
			cursor = rawQuery(sql, new String[] { bookid, isLand ? "1" : "2" });
			if (cursor.moveToFirst()) {
				paintInfo = new CartoonPaintInfo();
				paintInfo.name = cursor.getString(cursor.getColumnIndex("bookId"));
				paintInfo.paintSize = cursor.getInt(cursor.getColumnIndex("initialOpenType"));
				paintInfo.price = cursor.getInt(cursor.getColumnIndex("customOpenType"));
				paintInfo.isFreeFlag = cursor.getInt(cursor.getColumnIndex("readType"));
				paintInfo.paintId = cursor.getInt(cursor.getColumnIndex("screenMode"));
			}
		} catch (Exception e) {
			LOG.E("DB", e.toString());
		} finally {
			Util.close(cursor);
		}	
		return paintInfo;
	}
	
	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		long result = 0;
		try {
			result = super.insert(table, nullColumnHack, values);
			// Only books with a positive bookid are added to the price reminder cache.
			if (TextUtils.equals(table, "booklist")) {
				int bookId = values.getAsInteger("bookid");
				if (bookId > 0) {
					PriceRemindCache.getInstance().addBookToShelfCache(
							String.valueOf(bookId), false);
				}
			}
		} catch (Throwable e) {
			if (e != null) {
				LOG.E("log", e.getMessage());
			}
		} finally {
			// Marks the cloud bookshelf stale for these three tables even when the write threw, so
			// a failed change still triggers a sync check.
			if ("booklist".equals(table)
					|| "shelfitem".equals(table)
					|| "book_ext".equals(table)) {
				CloudBookshelfSync.getInstance().markDataStale();
			}
		}

		return result;
	}
	
	@Override
	public int update(String table, ContentValues values, String whereClause,String[] whereArgs) {
		int result = 0;
		try {
			result = super.update(table, values, whereClause, whereArgs);
			if (TextUtils.equals(table, "booklist")) {
				int bookId = values.getAsInteger("bookid");
			}
		} catch (Throwable e) {
			if (e != null) {
				LOG.E("log", e.getMessage());
			}
		} finally {
			if ("booklist".equals(table)
					|| "shelfitem".equals(table)
					|| "book_ext".equals(table)) {
				CloudBookshelfSync.getInstance().markDataStale();
			}
		}
		return result;
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		int result = 0;
		try {
			result = super.delete(table, whereClause, whereArgs);
		} catch (Throwable e) {
			if (e != null) {
				LOG.E("log", e.getMessage());
			}
		} finally {
			if ("booklist".equals(table)
					|| "shelfitem".equals(table)
					|| "book_ext".equals(table)) {
				CloudBookshelfSync.getInstance().markDataStale();
			}
		}
		return result;
	}

	/**
	 * 得到当前书架上的IDs
	 */
	public String getBookShelfIds() {
		Cursor c = null;
		try {
			c = query("booklist", null, null, null, null, null, null);
			if (c == null)
				return null;
			StringBuffer b = new StringBuffer();

			int bookidEn = c.getColumnIndex("bookid");
			while (c.moveToNext()) {
				int bookid = c.getInt(bookidEn);
				if (bookid > 0)
					b.append(bookid + ",");
			}
			// Drops the trailing comma left by the loop.
			return b.length() > 0 ? b.substring(0, b.length() - 1) : "";
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return "";
	}
}
