/*
 * Maps emoticon pack rows of the zyeditorpack table to and from EmotPackInfo objects through hooks
 * overridden from DatabaseDao: getColumns defines the schema, toContentValues builds values for
 * writes, and fromCursor builds an object from the current cursor row. update2 and delete2 both
 * match on the id column, and getAll reads every pack sorted by show_order and then id. All calls
 * go through DBAdapter.getInstance(), the same database the sticker DAO in this package uses. No
 * validity flag is kept here, so getAll returns every row without filtering.
 */
package emoticon;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import app.idea.cache.DatabaseDao;

import java.util.ArrayList;

/**
 * 表情包元数据表
 */
public class EmotPackInfoDao extends DatabaseDao<EmotPackInfo> {
	private static final String TABLE_NAME = "zyeditorpack";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String SUPPORT_ENTRACE = "support_entrace";
	public static final String TYPE = "type";
	public static final String PACK_URL = "pack_url";
	public static final String SHOW_WIDTH = "show_width";
	public static final String SHOW_HEIGHT = "show_height";
	public static final String EDIT_WIDTH = "edit_width";
	public static final String EDIT_HEIGHT = "edit_height";
	public static final String ROW = "row";
	public static final String COL = "col";
	public static final String SHOW_ORDER = "show_order";
	public static final String ICON = "icon";
	public static final String DESC1 = "desc1";
	public static final String DESC2 = "desc2";
	public static final String BASE_PRICE = "base_price";
	public static final String AMOUNT = "amount";
	public static final String IS_FREE = "is_free";
	public static final String OWN = "own";
	public static final String UPDATED_TIME = "updated_time";
	public static final String EXT1 = "ext1";
	public static final String EXT2 = "ext2";

	/**
	 * Built when the class loads; getInstance always returns this one object, though the public
	 * constructor can still create others.
	 */
	private static EmotPackInfoDao INSTANCE = new EmotPackInfoDao();

	public EmotPackInfoDao() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public static EmotPackInfoDao getInstance() {
		return INSTANCE;
	}

	@Override
	protected DBBase getDatabase() {
		return DBAdapter.getInstance();
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getColumns() {
		ArrayList<DBAdapter.ColumnDef> array = new ArrayList<DBAdapter.ColumnDef>();
		// The id is an autoincrement key, yet toContentValues puts info.id, so writes built from
		// those values carry the object's own id.
		array.add(new DBAdapter.ColumnDef(ID, "integer primary key autoincrement"));
		array.add(new DBAdapter.ColumnDef(NAME, "text"));
		array.add(new DBAdapter.ColumnDef(SUPPORT_ENTRACE, "text"));
		// The type column is declared text while fromCursor reads it with getInt, so a stored
		// numeric text such as "3" comes back as 3.
		array.add(new DBAdapter.ColumnDef(TYPE, "text"));
		array.add(new DBAdapter.ColumnDef(PACK_URL, "text"));
		array.add(new DBAdapter.ColumnDef(SHOW_WIDTH, "integer"));
		array.add(new DBAdapter.ColumnDef(SHOW_HEIGHT, "integer"));
		array.add(new DBAdapter.ColumnDef(EDIT_WIDTH, "integer"));
		array.add(new DBAdapter.ColumnDef(EDIT_HEIGHT, "integer"));
		array.add(new DBAdapter.ColumnDef(ROW, "integer"));
		array.add(new DBAdapter.ColumnDef(COL, "integer"));
		array.add(new DBAdapter.ColumnDef(SHOW_ORDER, "integer"));
		array.add(new DBAdapter.ColumnDef(ICON, "text"));
		array.add(new DBAdapter.ColumnDef(DESC1, "text"));
		array.add(new DBAdapter.ColumnDef(DESC2, "text"));
		// Price and amount are kept as text and read back with getString, so no numeric conversion
		// or rounding happens in this class.
		array.add(new DBAdapter.ColumnDef(BASE_PRICE, "text"));
		array.add(new DBAdapter.ColumnDef(AMOUNT, "text"));
		// The is_free and own flags are stored as integers and read back unchanged as ints.
		array.add(new DBAdapter.ColumnDef(IS_FREE, "integer"));
		array.add(new DBAdapter.ColumnDef(OWN, "integer"));
		array.add(new DBAdapter.ColumnDef(UPDATED_TIME, "integer"));
		array.add(new DBAdapter.ColumnDef(EXT1, "text"));
		array.add(new DBAdapter.ColumnDef(EXT2, "text"));
		return array;
	}

	@Override
	protected ContentValues toContentValues(EmotPackInfo info) {
		ContentValues contentValues = new ContentValues();
		// Every column except ext1 and ext2 is filled. Those two stay out of the values, so an
		// update built from them leaves both columns as they were.
		contentValues.put(ID, info.id);
		contentValues.put(NAME, info.name);
		contentValues.put(SUPPORT_ENTRACE, info.support_entrace);
		contentValues.put(TYPE, info.type);
		contentValues.put(PACK_URL, info.pack_url);
		contentValues.put(SHOW_WIDTH, info.show_width);
		contentValues.put(SHOW_HEIGHT, info.show_height);
		contentValues.put(EDIT_WIDTH, info.edit_width);
		contentValues.put(EDIT_HEIGHT, info.edit_height);
		contentValues.put(ROW, info.row);
		contentValues.put(COL, info.col);
		contentValues.put(SHOW_ORDER, info.order);
		contentValues.put(ICON, info.icon);
		contentValues.put(DESC1, info.desc1);
		contentValues.put(DESC2, info.desc2);
		contentValues.put(BASE_PRICE, info.base_price);
		contentValues.put(AMOUNT, info.amount);
		contentValues.put(IS_FREE, info.is_free);
		contentValues.put(OWN, info.own);
		contentValues.put(UPDATED_TIME, info.updated_time);
		return contentValues;
	}

	@Override
	protected EmotPackInfo fromCursor(Cursor cursor) {
		try {
			EmotPackInfo info = new EmotPackInfo();
			// A missing column gives index -1; if the read throws, the catch below returns null
			// for the whole row.
			info.id = cursor.getInt(cursor.getColumnIndex(ID));
			info.name = cursor.getString(cursor.getColumnIndex(NAME));
			info.support_entrace = cursor.getString(cursor.getColumnIndex(SUPPORT_ENTRACE));
			// getInt on the text type column converts numeric text, for example "2" becomes 2.
			info.type = cursor.getInt(cursor.getColumnIndex(TYPE));
			info.pack_url = cursor.getString(cursor.getColumnIndex(PACK_URL));
			info.show_width = cursor.getInt(cursor.getColumnIndex(SHOW_WIDTH));
			info.show_height = cursor.getInt(cursor.getColumnIndex(SHOW_HEIGHT));
			info.edit_width = cursor.getInt(cursor.getColumnIndex(EDIT_WIDTH));
			info.edit_height = cursor.getInt(cursor.getColumnIndex(EDIT_HEIGHT));
			info.row = cursor.getInt(cursor.getColumnIndex(ROW));
			info.col = cursor.getInt(cursor.getColumnIndex(COL));
			info.order = cursor.getInt(cursor.getColumnIndex(SHOW_ORDER));
			info.icon = cursor.getString(cursor.getColumnIndex(ICON));
			info.desc1 = cursor.getString(cursor.getColumnIndex(DESC1));
			info.desc2 = cursor.getString(cursor.getColumnIndex(DESC2));
			info.base_price = cursor.getString(cursor.getColumnIndex(BASE_PRICE));
			info.amount = cursor.getString(cursor.getColumnIndex(AMOUNT));
			info.is_free = cursor.getInt(cursor.getColumnIndex(IS_FREE));
			info.own = cursor.getInt(cursor.getColumnIndex(OWN));
			// updated_time is read with getLong to keep the full integer value.
			info.updated_time = cursor.getLong(cursor.getColumnIndex(UPDATED_TIME));
			return info;
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		// Callers must handle null; getAll drops these rows.
		return null;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public long update2(EmotPackInfo info) {
		if (info == null) {
			// A null info updates nothing and returns 0, the same value a failed update returns.
			return 0;
		}
		long result = 0;
		try {
			ContentValues contentValue = toContentValues(info);
			// Matches the row by info.id and overwrites every column that toContentValues filled,
			// leaving ext1 and ext2 untouched.
			result = getDatabase().update(getTableName(), contentValue, ID + "=?", new String[] { String.valueOf(info.id) });
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		return result;
	}

	@Override
	public long delete2(EmotPackInfo info) {
		// -1 means failure; a null info throws inside the try and also returns -1, without
		// logging.
		long ret = -1;
		try {
			ret = getDatabase().delete(getTableName(), ID + "=?", new String[] { String.valueOf(info.id) });
		} catch (Exception e) {
		}
		return ret;
	}

	public ArrayList<EmotPackInfo> getAll() {
		ArrayList<EmotPackInfo> array = new ArrayList<EmotPackInfo>();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(TABLE_NAME);
		// Packs are sorted by show_order, and id breaks ties, so packs with equal order keep a
		// fixed sequence.
		sql.append(" order by ").append(SHOW_ORDER).append(" , ");
		sql.append(ID);
		Cursor cursor = null;
		try {
			cursor = getDatabase().execRawQuery(sql.toString());
			// A null or empty cursor leaves the list empty; the result is never null.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					EmotPackInfo info = fromCursor(cursor);
					if (info != null) {
						array.add(info);
					}
				}
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			// Closing in finally frees the cursor even if the query or a row read throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;
	}
}
