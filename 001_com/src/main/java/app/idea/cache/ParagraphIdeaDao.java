/*
 * Stores paragraph-level idea records in the paragrahIdea table of the DBAdapter database, with
 * notesId as the key for update, delete and lookup. It plugs into DatabaseDao: getColumns defines
 * the schema, paragraphIdeaToValues and readBean map between a ParagraphIdeaBean and a row, and
 * update2 and delete2 forward to update4 and delete4. Because the inherited insert2 calls update2
 * first, writing a bean whose notesId already has a row overwrites that row instead of adding one.
 * A shared instance comes from getInstance.
 */
package app.idea.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ParagraphIdeaDao extends DatabaseDao<ParagraphIdeaBean> {

    /**
     * Used as written; delete4 repeats the same literal, so both must change together.
     */
    public final static String TABLE_NAME = "paragrahIdea";
    public static final String COLUMN_IDEA_ID = "ideaid";
    public static final String COLUMN_NOTE_ID = "noteid";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_CHAPTER_NAME = "chapterName";
    public static final String COLUMN_PARAGRAPH_ID = "paragraphId";
    public static final String COLUMN_PARAGRAPH_OFFSET = "paragraphOffset";
    public static final String COLUMN_NOTES_TYPE = "notesType";
    public static final String COLUMN_IDEA_BOOK_ID = "ideaBookId";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_EXT2 = "ext2";
    public static final String COLUMN_EXT3 = "ext3";

    /**
     * Created eagerly at class load; the constructor is public, so other instances can still be
     * made.
     */
    private static ParagraphIdeaDao INSTANCE = new ParagraphIdeaDao();

    public ParagraphIdeaDao() {
        // 永不执行，仅保留对Predicate的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static ParagraphIdeaDao getInstance() {
        return INSTANCE;
    }

    /**
     * Points at DBAdapter, not IdeaDatabase, so this table lives in the DBAdapter database.
     */
    @Override
    protected DBBase getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public long delete2(ParagraphIdeaBean paragraphIdeaBean) {
        return delete4(paragraphIdeaBean);
    }

    @Override
    public long update2(ParagraphIdeaBean paragraphIdeaBean) {
        return update4(paragraphIdeaBean);
    }


    @Override
    public ParagraphIdeaBean fromCursor(Cursor cursor) {
        return readBean(cursor);
    }

    @Override
    public ContentValues toContentValues(ParagraphIdeaBean event) {
        return paragraphIdeaToValues(event);
    }

    /**
     * List order sets the column order in the create statement built by buildCreateTableSql;
     * ideaid uses the autoincrement key type, so the database fills it.
     */
    @Override
    public ArrayList<DBAdapter.ColumnDef> getColumns() {
        ArrayList<DBAdapter.ColumnDef> columnList = new ArrayList<DBAdapter.ColumnDef>();
        columnList.add(new ColumnDef(COLUMN_IDEA_ID, ID_COLUMN_TYPE));
        columnList.add(new ColumnDef(COLUMN_NOTE_ID, "integer"));
        columnList.add(new ColumnDef(COLUMN_CHAPTER_ID, "integer"));
        columnList.add(new ColumnDef(COLUMN_CHAPTER_NAME, "text"));
        columnList.add(new ColumnDef(COLUMN_PARAGRAPH_ID, "integer"));
        columnList.add(new ColumnDef(COLUMN_PARAGRAPH_OFFSET, "integer"));
        columnList.add(new ColumnDef(COLUMN_NOTES_TYPE, "integer"));
        //该字段存放的是bookId 值
        columnList.add(new ColumnDef(COLUMN_IDEA_BOOK_ID, "text"));
        columnList.add(new ColumnDef(COLUMN_VERSION, "integer"));

        columnList.add(new ColumnDef(COLUMN_EXT2, "text"));

        columnList.add(new ColumnDef(COLUMN_EXT3, "text"));
        return columnList;
    }

    /**
     * ideaid and ext3 are not written, and floor is stored in ext2. Because notesId is
     * the update key, two beans with the same notesId end up in one row.
     */
    public ContentValues paragraphIdeaToValues(ParagraphIdeaBean paragraphIdeaBean) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTE_ID, paragraphIdeaBean.notesId);
        values.put(COLUMN_NOTES_TYPE, paragraphIdeaBean.noteType);
        values.put(COLUMN_CHAPTER_ID, paragraphIdeaBean.chapterId);
        values.put(COLUMN_CHAPTER_NAME, paragraphIdeaBean.chapterName);
        values.put(COLUMN_PARAGRAPH_ID, paragraphIdeaBean.paragraphId);
        values.put(COLUMN_PARAGRAPH_OFFSET, paragraphIdeaBean.paragraphOffset);
        values.put(COLUMN_VERSION, paragraphIdeaBean.versionId);
        values.put(COLUMN_EXT2, paragraphIdeaBean.floor);
        values.put(COLUMN_IDEA_BOOK_ID, paragraphIdeaBean.bookId);
        return values;

    }

    /**
     * Returns null on any read failure, for example a column missing from the cursor. bookId comes
     * from ideaBookId.
     */
    public ParagraphIdeaBean readBean(Cursor cursor) {
        // Stays null if construction itself fails, so a caller only checks for null.
        ParagraphIdeaBean paragraphIdeaBean = null;
        try {
            paragraphIdeaBean = new ParagraphIdeaBean();
            paragraphIdeaBean.bookId = cursor.getInt(cursor
                    .getColumnIndex(COLUMN_IDEA_BOOK_ID));
            paragraphIdeaBean.notesId = cursor.getLong(cursor.getColumnIndex(COLUMN_NOTE_ID));
            paragraphIdeaBean.noteType = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTES_TYPE));
            paragraphIdeaBean.chapterId = cursor.getInt(cursor
                    .getColumnIndex(COLUMN_CHAPTER_ID));
            paragraphIdeaBean.chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));

            paragraphIdeaBean.paragraphId = cursor.getDouble(cursor
                    .getColumnIndex(COLUMN_PARAGRAPH_ID));

            paragraphIdeaBean.paragraphOffset = cursor.getInt(cursor.getColumnIndex(COLUMN_PARAGRAPH_OFFSET));

            paragraphIdeaBean.versionId = cursor.getInt(cursor
                    .getColumnIndex(COLUMN_VERSION));
            paragraphIdeaBean.floor = cursor.getInt(cursor
                    .getColumnIndex(COLUMN_EXT2));

            LOG.I("ParagraphIdeaBean", "ParagraphIdeaBean idea.floor:" + paragraphIdeaBean.floor);
        } catch (Exception e) {
            LOG.e(e);
            paragraphIdeaBean = null;
        }
        return paragraphIdeaBean;

    }

    /**
     * Updates every row whose noteid equals the bean's notesId and returns the affected row count.
     * It returns 0 for a null bean, no match, or an exception, and insert2 treats that 0 as the
     * signal to insert.
     */
    public long update4(ParagraphIdeaBean paragraphIdeaBean) {
        long ret = 0;
        if (paragraphIdeaBean == null) {
            return ret;
        }
        try {
            ret = getDatabase().update(TABLE_NAME, paragraphIdeaToValues(paragraphIdeaBean), COLUMN_NOTE_ID + "=?", new String[]{String.valueOf(paragraphIdeaBean.notesId)});
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    /**
     * Returns the deleted row count, or -1 when the delete throws; a null bean, for example, fails
     * on notesId and returns -1 with nothing logged.
     */
    public long delete4(ParagraphIdeaBean paragraphIdeaBean) {
        long ret = -1;
        try {
            ret = getDatabase().delete("paragrahIdea", COLUMN_NOTE_ID + "=?", new String[]{String.valueOf(paragraphIdeaBean.notesId)});
        } catch (Exception e) {
        }

        return ret;
    }


    /**
     * 通过noteId获取想法
     */
    public ParagraphIdeaBean findByNoteId(long id) {
        // Result stays null when no row matches or anything fails.
        Cursor c = null;
        ParagraphIdeaBean idea = null;
        try {
            c = getDatabase().query(TABLE_NAME, null, COLUMN_NOTE_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null);
            // Only the first matching row is read; a failure in readBean also yields null, and the
            // cursor is released in finally on every path that reaches it.
            if (c.moveToFirst()) {
                idea = readBean(c);
            }
        } catch (Exception e) {
        } finally {
            Util.close(c);
        }

        return idea;
    }


}
