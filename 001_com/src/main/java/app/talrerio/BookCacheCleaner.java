/*
 * Static helpers over the shared vote database, which holds two tables: cached vote records for
 * each chapter, and votes whose upload failed. initTables opens the database and creates either
 * table if it is absent, so it must run before the other calls. Reads turn cursor rows into
 * TalreRioItem or FailVoteItem objects and close the cursor in a finally block. Writes go straight
 * to the database object.
 */
package app.talrerio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.TalreRioDatabase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 章节点赞本地缓存的读写
 * 
 * */
public class BookCacheCleaner {
	
	public BookCacheCleaner() {
		
	}
	/**
	 * 删除相应bookId下的所有点赞
	 * */
	public static void deleteBookVotes(String bookId){
		TalreRioDatabase.getInstance().deleteByBookId(bookId);
	}
	/**
	 * 读取指定章节的点赞内容
	 * */
	public static TalreRioItem getRecord(String bookId, String chapIndex) {
		Cursor cursor = TalreRioDatabase.getInstance().queryTalreRio(bookId, chapIndex);
		TalreRioItem item = null;
		try {
			// Only the first matching row is read, and with no row the result is null. If a column
			// read throws, the item is returned with the fields set up to that point.
			if (cursor.moveToFirst()) {
				item = new TalreRioItem();
				try {
					item.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
					item.chapIndex = cursor.getInt(cursor.getColumnIndex("chapIndex"));
					item.voteCount = cursor.getInt(cursor.getColumnIndex("voteCount"));
					item.expire = cursor.getInt(cursor.getColumnIndex("expire"));
					item.isShow = cursor.getInt(cursor.getColumnIndex("isShow"));
					// startTime is stored as text and parsed to a long. isVoted is true only for
					// the value 1.
					item.startTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("startTime")));
					item.isVoted = cursor.getInt(cursor.getColumnIndex("isVoted")) == 1;
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		} finally {
			Util.close(cursor);
		}
		return item;
	}
	public static void clearVotes(){
		// This only reopens the database connection; the writers in this package call it before
		// they save.
		TalreRioDatabase.getInstance().reopen();
	}
	/**
	 * 保存指定章节的点赞记录
	 * */
	public static void saveRecord(TalreRioItem talreRioItem){
		TalreRioDatabase.getInstance().saveTalreRio(talreRioItem);
	}
	
	/**
	 * 初始化所有表
	 */
	public static void initTables() {
		TalreRioDatabase.getInstance().open();
		if (!TalreRioDatabase.getInstance().isTBExist("talreRio")) {
			String sql = TalreRioDatabase.getInstance().createTalreRioTableSql();
			TalreRioDatabase.getInstance().execSQL(sql);
		}
		if (!TalreRioDatabase.getInstance().isTBExist("failvote")) {
			String sql = TalreRioDatabase.getInstance().createFailVoteTableSql();
			TalreRioDatabase.getInstance().execSQL(sql);
		}
	}
	/**检测相邻的章节是否有点赞*/
	public static boolean hasRecordNear(String bookId, int chapIndex) {
		// The window is two chapters on each side, clipped at chapter 1. Chapter 10 checks 8 to
		// 12, which needs 5 rows; chapter 1 checks 1 to 3, which needs 3.
		int left = Math.max(chapIndex - 2, 1);
		int right = chapIndex + 2;
		Cursor cursor = TalreRioDatabase.getInstance().countChapVotes(bookId, left, right);
		if (cursor == null) return false;
		try {
			if (!cursor.moveToFirst()) return false;
			// The result is true only when the count from the first column equals the window size,
			// that is, when every chapter in the window has a row.
			int count = cursor.getInt(0);
			// 没有拉取过最左右的边界，再拉取一次
			if (count != right - left + 1) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			Util.close(cursor);
		}
	}
	/**
	 *保存失败的点赞的章节 
	 * @param voteStr 是 1 ，否  -1
	 * */
	public static void saveVote(String bookId, String chapIndex, String voteStr) {
		TalreRioDatabase.getInstance().saveFailVote(bookId, chapIndex, voteStr);
	}

	public static void deleteVotes(final String bookId, List<String> chapIndex){
		TalreRioDatabase.getInstance().deleteFailVotes(bookId, chapIndex);
	}
	public static void updateVote(String bookId,String chapIndex){
		TalreRioDatabase.getInstance().deleteFailVote(bookId, chapIndex);
	}
	/**
	 * 获取所有用户未上传成功的点赞数据
	 */
	public static Map<String, List<FailVoteItem>> getAllVotes() {

		Map<String, List<FailVoteItem>> list = new ArrayMap<String, List<FailVoteItem>>();
		Cursor cursor = TalreRioDatabase.getInstance().queryAllFailVotes();
		// With no cursor an empty map is returned, never null.
		if (cursor == null) return list;

		try {
			while (cursor.moveToNext()) {
				FailVoteItem item = new FailVoteItem();
				item.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
				item.chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
				item.isVoted = cursor.getInt(cursor.getColumnIndex("isVoted"));

				List<FailVoteItem> temp;
				// Rows are grouped by bookId in the order they are read. If an exception occurs
				// mid-read, the groups built so far are returned.
				if (list.containsKey(item.bookId)) {
					temp = list.get(item.bookId);
				} else {
					temp = new ArrayList<>();
				}

				temp.add(item);
				list.put(item.bookId, temp);
			}
			return list;
		} catch (Exception e) {
		} finally {
			Util.close(cursor);
		}

		return list;
	}
	/**
	 * 读取相应的点赞记录
	 * */
	public static boolean isVoted(String bookId, int chapterIndex){
		return TalreRioDatabase.getInstance().isVoted(bookId, String.valueOf(chapterIndex));
	}
	/**
	 * 获取SQLite实例
	 * */
	public static SQLiteDatabase getDatabase(){
		return TalreRioDatabase.getInstance().getDatabase();
	}
}
