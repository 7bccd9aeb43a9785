/*
 * Stores PDF bookmarks in a local SQLite table and turns rows back into Bookmark objects. One
 * lazily built helper, created from the app context, serves all callers, and most write methods
 * are synchronized on it. Queries and deletes match rows by file identity and, for single
 * bookmarks, page index, so callers must pass the same identity string when adding, finding and
 * removing. queryBookmarks hands back a raw Cursor that the caller walks with readBookmark and
 * then closes. It also removes a file's drawing-data directory on a background thread and resets
 * rows of a status table.
 */
package com.torbedor.iReader.PDF.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class BookmarkDatabase extends SQLiteOpenHelper
{
	/**
	 * Names and SQL for the bookmark table; because _id autoincrements, the table itself allows
	 * several rows with the same file identity and page index.
	 */
	public class BookmarkTableSchema
	{

		public static final String DATABASE_NAME = "db_local_bookmarks";
		/**
		 * Version handed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on
		 * databases that already exist.
		 */
		static final int DATABASE_VERSION = 1;

		/**
		 * "if not exists" keeps the statement harmless when the table is already present.
		 */
		static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists t_local_bookmarks " +
				"(_id integer primary key autoincrement, fileidentity text, pageindex integer, addedtime integer, extfield text);";

		static final String TABLE_NAME = "t_local_bookmarks";

		static final String COLUMN_ADDED_TIME = "addedtime";
		static final String COLUMN_TAG = "tag";
		static final String COLUMN_FILE_IDENTITY = "fileidentity";
		static final String COLUMN_PAGE_INDEX = "pageindex";
		static final String COLUMN_EXT_FIELD = "extfield";

	}

	private static BookmarkDatabase instance = null;

	/**
	 * Builds the helper on the first call; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static BookmarkDatabase getInstance()
	{
		if (null == instance)
		{
			synchronized (BookmarkDatabase.class)
			{
				if (null == instance)
					instance = new BookmarkDatabase(APP.getAppContext());
			}
		}

		return instance;
	}

	/**
	 * Private so getInstance is the only way to get a helper; SQLiteOpenHelper opens or creates
	 * the file only on the first getWritableDatabase call.
	 */
	private BookmarkDatabase(Context context)
	{
		super(context, BookmarkTableSchema.DATABASE_NAME, null, BookmarkTableSchema.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(BookmarkTableSchema.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Returns all columns of every row for the file, newest addedtime first; the open cursor
	 * belongs to the caller, and each row can be turned into a Bookmark with readBookmark.
	 */
	public Cursor queryBookmarks(String fileIdentity)
	{
		SQLiteDatabase db = super.getWritableDatabase();

		String[] args = { fileIdentity };

		return db.query(BookmarkTableSchema.TABLE_NAME, null, BookmarkTableSchema.COLUMN_FILE_IDENTITY + "=?", args, null,
				null, BookmarkTableSchema.COLUMN_ADDED_TIME + " desc");
	}

	/**
	 * Inserts a new row on every call without looking for an existing one, so adding the same page
	 * twice stores two rows; extfield stays null.
	 */
	public synchronized void insertBookmark(Bookmark bookmark)
	{
		SQLiteDatabase db = super.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(BookmarkTableSchema.COLUMN_ADDED_TIME, bookmark.getAddedTime());
		values.put(BookmarkTableSchema.COLUMN_FILE_IDENTITY, bookmark.getFileIdentity());
		values.put(BookmarkTableSchema.COLUMN_PAGE_INDEX, bookmark.getPageIndex());

		db.insert(BookmarkTableSchema.TABLE_NAME, null, values);
	}

	/**
	 * Removes every bookmark row for all files.
	 */
	public synchronized void clearBookmarks()
	{
		SQLiteDatabase db = super.getWritableDatabase();

		db.delete(BookmarkTableSchema.TABLE_NAME, null, null);
	}

	public synchronized void deleteBookmarksByFile(String fileidentity)
	{
		SQLiteDatabase db = super.getWritableDatabase();

		db.delete(BookmarkTableSchema.TABLE_NAME, BookmarkTableSchema.COLUMN_FILE_IDENTITY + "=?", new String[] { fileidentity });
	}

	/**
	 * Matches only file identity and page index, so it removes every row for that page, duplicates
	 * included, whatever their added time. The page index goes in as text, e.g. 12 becomes "12".
	 */
	public synchronized void deleteBookmark(Bookmark bookmark)
	{
		SQLiteDatabase db = super.getWritableDatabase();

		db.delete(BookmarkTableSchema.TABLE_NAME, BookmarkTableSchema.COLUMN_FILE_IDENTITY + "=? and " +
				BookmarkTableSchema.COLUMN_PAGE_INDEX + "=?", new String[] { bookmark.getFileIdentity(),
				"" + bookmark.getPageIndex() });
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position it first; columns
	 * are found by name, so any query that selects these three columns works.
	 */
	public synchronized Bookmark readBookmark(Cursor cursor)
	{
		Bookmark bookmark = new Bookmark();
		int addedTimeColumnIndex = cursor.getColumnIndex(BookmarkTableSchema.COLUMN_ADDED_TIME);
		int fileIdentityColumnIndex = cursor.getColumnIndex(BookmarkTableSchema.COLUMN_FILE_IDENTITY);
		int pageIndexColumnIndex = cursor.getColumnIndex(BookmarkTableSchema.COLUMN_PAGE_INDEX);

		long addedTime = cursor.getLong(addedTimeColumnIndex);
		String fileIdentity = cursor.getString(fileIdentityColumnIndex);
		int pageIndex = cursor.getInt(pageIndexColumnIndex);

		bookmark.setAddedTime(addedTime);
		bookmark.setFileIdentity(fileIdentity);
		bookmark.setPageIndex(pageIndex);

		return bookmark;
	}

	@Override
	public synchronized void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	/**
	 * Returns the first matching row, or null when there is none or reading fails; the query has
	 * no ordering, so with duplicate rows for one page the one returned is not fixed.
	 */
	public synchronized Bookmark findBookmark(String fileIdentity, int pageIndex)
	{
		SQLiteDatabase db = super.getWritableDatabase();
		String selStr = BookmarkTableSchema.COLUMN_FILE_IDENTITY + "=? and " +
				BookmarkTableSchema.COLUMN_PAGE_INDEX + "=?";
		Cursor localCursor = db.query(BookmarkTableSchema.TABLE_NAME, null, selStr, new String[] { fileIdentity,
				"" + pageIndex }, null, null, null);

		try
		{
			if (localCursor.getCount() == 0)
				return null;
			// A fresh cursor sits before the first row, so it must be moved before reading.
			localCursor.moveToFirst();
			return readBookmark(localCursor);
		}
		catch (Exception e)
		{

			LOG.E("spy", e.toString());
		}
		finally
		{
			// Runs on every path, including the early null return, so the cursor is always closed.
			if (null != localCursor)
			{
				localCursor.close();
			}
		}
		return null;
	}

	/**
	 * Runs on a new thread and returns at once. The name is lower-cased and the title brackets and
	 * ".pdf" are removed, so "《Book》.PDF" becomes "book". Every directory whose name equals that
	 * text is deleted. Any exception is printed and dropped.
	 */
	public void deleteDrawingData(final String filePath)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String fileName = new File(filePath).getName().toLowerCase().replace("《", "")
							.replace("》", "").replace(".pdf", "");
					String annotationDir = PATH.getAnnotationDrawingDataBaseDir();
					File file = new File(annotationDir);
					File[] files = file.listFiles();
					// listFiles gives null when the directory is missing; iterating over it then
					// throws, and the catch below swallows that.
					for(File child:files){
						if(child.isDirectory() && child.getName().equals(fileName)){
							FILE.deleteDirectory(child);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sets isportrait to 0, formatflip to FLIP_MODE_5 (3) and reflowflip to FLIP_MODE_1 (1) in
	 * every row of the status table. Returns true only if at least one row changed, and false when
	 * any exception is logged.
	 */
	public boolean resetStatus()
	{
		ContentValues values = new ContentValues();
		values.put(BookmarkDatabase.IS_PORTRAIT_COLUMN, 0);
		values.put(BookmarkDatabase.FORMAT_FLIP_COLUMN, FLIP_MODE_5);
		values.put(BookmarkDatabase.REFLOW_FLIP_COLUMN, FLIP_MODE_1);
		int updateNum = 0;
		try
		{
			SQLiteDatabase db = super.getWritableDatabase();
			updateNum = db.update("status", values, null, null);
		} catch (Exception e)
		{
			LOG.e(e);
		}
		return updateNum > 0 ? true:false;
	}
	
	
	/**
	 * Several modes share values: FLIP_MODE_0 and FLIP_MODE_2 are both 0, and FLIP_MODE_1 and
	 * FLIP_MODE_3 are both 1, so a stored value cannot tell them apart.
	 */
	public static final int FLIP_MODE_0 = 0;
	public static final int FLIP_MODE_1 = 1;
	public static final int FLIP_MODE_2 = 0;
	public static final int FLIP_MODE_3 = 1;
	public static final int FLIP_MODE_4 = 2;
	public static final int FLIP_MODE_5 = 3;
	public static final int FLIP_MODE_6 = 4;
	
	/**
	 * Same table name that resetStatus writes to as a literal.
	 */
	public static final String STATUS_TABLE = "status";
	public static final String FORMAT_FLIP_COLUMN = "formatflip";
	public static final String REFLOW_FLIP_COLUMN = "reflowflip";
	public static final String IS_PORTRAIT_COLUMN = "isportrait";

}
