/*
 * Maps sticker rows of the zyeditoremot table to and from EmotInfo objects through hooks
 * overridden from DatabaseDao: getColumns gives the schema, toContentValues builds values for
 * writes, and fromCursor builds an object from the current cursor row. The valid flag is written
 * into the ext1 column and read back as 0 or 1, and getAll uses the same column to leave out rows
 * flagged "0". update2 and delete2 both match rows on the id column, so an EmotInfo must carry the
 * id of the row it should change. Every call goes through DBAdapter.getInstance().
 */
package emoticon;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

import app.idea.cache.DatabaseDao;

import java.util.ArrayList;

/**
 * 表情贴纸信息表
 */
public class EmotInfoDao extends DatabaseDao<EmotInfo> {
	// 表名
	private static final String TABLE_NAME = "zyeditoremot";
	public static final String ID = "id";
	public static final String PACK_ID = "pack_id";
	public static final String NAME = "name";
	public static final String SHOW_ORDER = "show_order";
	public static final String STICKER_URL = "sticker_url";
	public static final String STYLE = "style";
	public static final String ROW = "row";
	public static final String STICKER_STR = "sticker_str";
	public static final String UPDATED_TIME = "updated_time";
	public static final String EXT1 = "ext1";
	public static final String EXT2 = "ext2";

	/**
	 * Created when the class loads; the constructor is public, so other instances can exist, and
	 * they all use the same DBAdapter database.
	 */
	private static EmotInfoDao INSTANCE = new EmotInfoDao();

	public EmotInfoDao() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public static EmotInfoDao getInstance() {
		return INSTANCE;
	}

	@Override
	protected DBBase getDatabase() {
		return DBAdapter.getInstance();
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getColumns() {
		ArrayList<DBAdapter.ColumnDef> array = new ArrayList<DBAdapter.ColumnDef>();
		// The id is an autoincrement key, but toContentValues still puts info.id, so any write
		// built from those values carries the object's own id.
		array.add(new DBAdapter.ColumnDef(ID, "integer primary key autoincrement"));
		array.add(new DBAdapter.ColumnDef(PACK_ID, "integer"));
		array.add(new DBAdapter.ColumnDef(NAME, "text"));
		array.add(new DBAdapter.ColumnDef(SHOW_ORDER, "integer"));
		array.add(new DBAdapter.ColumnDef(STICKER_URL, "text"));
		array.add(new DBAdapter.ColumnDef(STYLE, "integer"));
		array.add(new DBAdapter.ColumnDef(ROW, "integer"));
		array.add(new DBAdapter.ColumnDef(STICKER_STR, "text"));
		array.add(new DBAdapter.ColumnDef(UPDATED_TIME, "integer"));
		array.add(new DBAdapter.ColumnDef(EXT1, "text"));
		array.add(new DBAdapter.ColumnDef(EXT2, "text"));
		return array;
	}

	@Override
	protected ContentValues toContentValues(EmotInfo info) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ID, info.id);
		contentValues.put(PACK_ID, info.pack_id);
		contentValues.put(NAME, info.name);
		contentValues.put(SHOW_ORDER, info.order);
		contentValues.put(STICKER_URL, info.sticker_url);
		contentValues.put(STYLE, info.style);
		contentValues.put(ROW, info.row);
		contentValues.put(STICKER_STR, info.sticker_str);
		contentValues.put(UPDATED_TIME, info.updated_time);
		// The valid flag is stored in ext1; fromCursor and getAll treat only the value "0" as
		// invalid.
		contentValues.put(EXT1, info.valid);
		return contentValues;
	}

	@Override
	protected EmotInfo fromCursor(Cursor cursor) {
		try {
			EmotInfo info = new EmotInfo();
			// getColumnIndex gives -1 for a column the cursor lacks; if a read then throws, the
			// catch below turns the row into null.
			info.id = cursor.getInt(cursor.getColumnIndex(ID));
			info.pack_id = cursor.getInt(cursor.getColumnIndex(PACK_ID));
			info.name = cursor.getString(cursor.getColumnIndex(NAME));
			info.order = cursor.getInt(cursor.getColumnIndex(SHOW_ORDER));
			info.sticker_url = cursor.getString(cursor.getColumnIndex(STICKER_URL));
			info.style = cursor.getInt(cursor.getColumnIndex(STYLE));
			info.row = cursor.getInt(cursor.getColumnIndex(ROW));
			info.sticker_str = cursor.getString(cursor.getColumnIndex(STICKER_STR));
			info.updated_time = cursor.getLong(cursor.getColumnIndex(UPDATED_TIME));
			String valid = cursor.getString(cursor.getColumnIndex(EXT1));
			// Only the exact text "0" maps to 0, and null, empty or any other text maps to 1. For
			// example, ext1 "0" gives 0, ext1 null gives 1, and ext1 "1" gives 1.
			info.valid = (!StringUtil.isEmpty(valid) && "0".equals(valid) ? 0 : 1);
			return info;
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		// Callers must expect null here; getAll skips such rows.
		return null;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public long update2(EmotInfo info) {
		if (info == null) {
			// A null info changes nothing and returns 0, the same value a failed update returns.
			return 0;
		}
		long result = 0;
		try {
			ContentValues contentValue = toContentValues(info);
			// The row is chosen by info.id, and every mapped column, id included, is overwritten
			// with the object's values.
			result = getDatabase().update(getTableName(), contentValue, ID + "=?", new String[] { String.valueOf(info.id) });
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		return result;
	}

	@Override
	public long delete2(EmotInfo info) {
		// -1 means failure; a null info throws inside the try, so it also returns -1, and nothing
		// is logged.
		long ret = -1;
		try {
			ret = getDatabase().delete(getTableName(), ID + "=?", new String[] { String.valueOf(info.id) });
		} catch (Exception e) {
		}
		return ret;
	}

	public ArrayList<EmotInfo> getAll() {
		ArrayList<EmotInfo> array = new ArrayList<EmotInfo>();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(TABLE_NAME);
		// Keeps rows whose ext1 is null or anything but '0', the same rule fromCursor uses, so
		// stickers marked invalid never reach the caller.
		sql.append(" where ").append(EXT1).append(" is null or ").append(EXT1).append("!='0' ");
		// Rows are grouped by pack, then by display order inside each pack, and id settles ties so
		// the order is repeatable.
		sql.append(" order by ").append(PACK_ID).append(", ");
		sql.append(SHOW_ORDER).append(", ");
		sql.append(ID);
		Cursor cursor = null;
		try {
			cursor = getDatabase().execRawQuery(sql.toString());
			// A null or empty cursor leaves the list empty; the method never returns null.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					EmotInfo info = fromCursor(cursor);
					if (info != null) {
						array.add(info);
					}
				}
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			// Closing in finally frees the cursor even when a query or row read throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;
	}
}
