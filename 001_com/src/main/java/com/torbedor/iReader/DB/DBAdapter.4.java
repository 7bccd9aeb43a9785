package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.idea.cache.ParagraphIdeaDao;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeas;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database access for the booklist, highlight, paragrahIdea and download tables.
 */
public class DBAdapter extends DBBase
{
    private static DBAdapter instance;

    /**
     * One column of a table definition: its name and its SQL type clause.
     */
    public static class ColumnDef
    {
        public String columnName;
        public String columnType;

        public ColumnDef(String columnName, String columnType)
        {
            this.columnName = columnName;
            this.columnType = columnType;
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }
    }

    @Deprecated
    public BookItem queryBookID(int nBookID)
    {
        // Every lookup first purges booklist rows that have no path. This makes it a write even
        // when called as a query.
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        Cursor cursor = null;
        BookItem bookItem = null;
        try
        {
            // Returns null when no row matches or the query fails.
            cursor = query("booklist", null, "bookid=" + nBookID, null, null, null, null);
            if (cursor.moveToFirst())
            {
                bookItem = new BookItem("");
                fillBookItem(bookItem, cursor);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return bookItem;
    }

    public BookItem queryBookID(int nBookID, int nType)
    {
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        Cursor cursor = null;
        BookItem bookItem = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + nBookID + " and type=" + nType, null, null, null, null);
            if (cursor.moveToFirst())
            {
                bookItem = new BookItem("");
                fillBookItem(bookItem, cursor);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return bookItem;
    }

    public boolean queryBookIDIsExist(int nBookID)
    {
        // Also false when the query fails.
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        boolean result = false;
        Cursor cursor = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + nBookID, null, null, null, null);
            if (cursor.moveToFirst())
            {
                result = true;
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }

    @VersionCode(780)
    public boolean queryBookIDIsExist(int nBookID, int type)
    {
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        boolean result = false;
        Cursor cursor = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + nBookID + " and type=" + type, null, null, null, null);
            if (cursor.moveToFirst())
            {
                result = true;
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }

    private static int cachedColumnIndexE = -1;

    private static int bookIdColumn = -1;

    private static int cachedColumnIndex = -1;

    public Cursor queryBooks(String selection, String orderBy, String[] selectionArgs)
    {
        // The id is aliased to _id, which Android's CursorAdapter requires.
        String[] columns = {
                                "id AS _id", "name", "path", "coverpath",
                                "bookid", "coverusedef", "type", "downstatus",
                                "downurl", "downtotalsize",
                                "shelfweight", "shelfcandel", "shelfhide",
                                "newchapcount", "autoorder",
                                "readlasttime", "readpercent",
                                "class", "bookstatus", "author",
                                "readsummary", "pinyin", "readposition",
                                "ext_txt3",
                                "ext_int1",
                                "isbn"
                            };

        // By default the most recently read books come first.
        if (orderBy == null)
        {
            orderBy = "readlasttime desc";
        }

        Cursor cursor = null;
        try
        {
            // The caller owns the cursor and must close it. Null is returned on failure.
            cursor = query("booklist", columns, selection, selectionArgs, null, null, orderBy);
            return cursor;
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Insert a new note into the highlight database.
     *
     * @param note is the new note to insert.
     * @return the row ID of the newly inserted note, or -1 if an error occurred
     */

    public long insertHighLight(final BookHighLight note)
    {
        // style holds a timestamp. Insert keeps a non-zero value and fills 0 with the current
        // time. Color 0 is replaced by the default color.
        note.style = (note.style == 0L) ? System.currentTimeMillis() : note.style;
        note.color = note.color == 0 ? 0xFFFF7200 : note.color;
        long id = -1;
        // Serialised on this adapter together with the update in updateHighLight.
        synchronized (this)
        {
            id = insert("highlight", null, toContentValues(note));
        }

        // The idea is linked to the new row through notesId before it is stored. A failed insert
        // (-1) stores no idea.
        if (id != -1 && note != null && note.mIdea != null)
        {
            note.mIdea.notesId = id;
            ParagraphIdeaDao.getInstance().insert2(note.mIdea);
        }
        return id;
    }

    /**
     * Update the given highlight.
     *
     * @param note is the notes to update. It must exist with a valid row ID in the
     *             highlight database.
     * @return the number of rows affected. 0 if not found in database.
     */
    public int updateHighLight(final BookHighLight note)
    {
        // Every update stamps the current time, unlike insert.
        note.style = System.currentTimeMillis();
        note.color = note.color == 0 ? 0xFFFF7200 : note.color;
        int row = 0;
        try
        {
            synchronized (this)
            {
                row = update("highlight", toContentValues(note), "id=" + note.id, null);
            }
            if (note.mIdea != null)
            {
                // Ideas are keyed by the highlight's row id.
                note.mIdea.notesId = note.id;
                ParagraphIdeaDao.getInstance().insert2(note.mIdea);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return row;
    }

    public int updateHighLightByPostion(final BookHighLight note)
    {
        return updateHighLightByPostion(note, true);
    }

    public int updateHighLightByPostion(final BookHighLight note, boolean changeTime)
    {
        if (changeTime)
        {
            note.style = System.currentTimeMillis();
        }
        note.color = note.color == 0 ? 0xFFFF7200 : note.color;
        int row = 0;
        try
        {
            // Matches on the two position strings alone, so every highlight row with those
            // positions is updated. The idea is updated as it stands, and notesId is not set here.
            row = update("highlight", toContentValues(note), "positionstart= ? and positionend = ?", new String[]{note.positionS, note.positionE});
            if (note.mIdea != null)
            {
                ParagraphIdeaDao.getInstance().update4(note.mIdea);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return row;
    }

    /**
     * Maps a highlight to the column values of the highlight table.
     */
    private ContentValues toContentValues(final BookHighLight note)
    {
        ContentValues args = new ContentValues();
        args.put("summary", note.summary);
        args.put("remark", note.remark);
        args.put("style", note.style);
        args.put("color", note.color);
        args.put("bookid", note.bookId);
        args.put("positionstart", note.positionS);
        args.put("positionend", note.positionE);
        args.put("positionstartL", note.positionSL);
        args.put("positionendL", note.positionEL);
        // Concatenates with no separator. bookId 5 with positions "10" and "20" stores "51020".
        args.put("uniquecheck", note.bookId + note.positionS + note.positionE);
        return args;
    }

    public boolean deleteHighLight(long rowId)
    {
        // The result reflects only the highlight delete. A failure while deleting the idea is
        // swallowed.
        boolean result = delete("highlight", "id=" + rowId, null) > 0;
        //删除idea
        try
        {
            ParagraphIdeaDao.getInstance().deleteWhere("noteid=?", new String[]{String.valueOf(rowId)});
        } catch (Exception e)
        {

        }
        return result;
    }

    public boolean deleteHighLightByBookId(long bookId)
    {
        boolean result = delete("highlight", "bookid=" + bookId, null) > 0;
        try
        {
            // Ideas for the book are removed by ideaBookId, not by noteid.
            delete("paragrahIdea", "ideaBookId=" + bookId, null);
        } catch (Exception e)
        {

        }
        return result;
    }

    public boolean deleteHighLightAll()
    {
        // Only the highlight table is cleared, and idea rows stay.
        return delete("highlight", null, null) > 0;
    }

    /**
     * Null on failure. Otherwise the caller closes the cursor.
     */
    public Cursor queryHighLights(long bookId)
    {
        Cursor cursor = null;
        try
        {
            cursor = query("highlight", null, "bookid=" + bookId, null, null, null, null);
        } catch (Exception e)
        {

        }
        return cursor;
    }

    public BookHighLight queryHighLightByKeyID(long id)
    {
        return queryHighLightByKeyID(id, true);
    }

    public BookHighLight queryHighLightByKeyID(long id, boolean isJoinBook)
    {
        boolean isExistTable = isTBExist("paragrahIdea");
        String selection = "id=" + id;
        Cursor cursor;
        // Ideas are joined only when their table exists and joining is requested. Otherwise the
        // newest style comes first.
        if (isExistTable && isJoinBook)
        {
            cursor = rawQuery("select * from (select * from highlight where id=" + id + ") a left join paragrahIdea b on a.id=b.noteid", null);
        } else
        {
            cursor = query("highlight", null, selection, null, null, null, "style DESC");
        }

        BookHighLight highLight = null;
        // Returns null when no row matches.
        if (cursor.moveToFirst())
        {
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }

        return highLight;
    }

    public long queryNoteIdByUnique(String positionS, String positionE)
    {
        String sql = "select * from (select * from highlight where positionstart = ? and positionend = ?) a left join paragrahIdea b on a.id=b.noteid";
        Cursor cursor = rawQuery(sql, new String[]{String.valueOf(positionS), String.valueOf(positionE)});
        BookHighLight highLight = null;
        if (cursor.moveToFirst())
        {
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        // Returns 0 when no highlight matches or it has no idea.
        return (highLight != null && highLight.mIdea != null) ? highLight.mIdea.notesId : 0;
    }

    public BookHighLight queryHighLightByUnique(int bookId, String positionUnique)
    {
        String first = bookId + "_";
        // Matches positionUnique against bookId, "_", positionstart and positionend joined
        // together. For example, bookId 12 with positions "s" and "e" matches "12_se". The
        // booklist join takes bookId from booklist.bookid and links highlight.bookid to
        // booklist.id.
        String sql = "select * from highlight x, booklist y  where y.bookid=" + bookId + " and x.bookid=y.id and ?||positionstart||positionend=?";
        String[] args = new String[]{first, String.valueOf(positionUnique)};

        Cursor cursor;
        if (isTBExist("paragrahIdea"))
        {
            cursor = rawQuery("select * from (" + sql + ")  a left join paragrahIdea b  on a.id=b.noteid", args);
        } else
        {
            cursor = rawQuery(sql, args);
        }

        BookHighLight highLight = null;
        if (cursor.moveToFirst())
        {
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return highLight;
    }

    /**
     * Builds an id list, for example {1, 2, 3} gives "(1,2,3)". The caller owns the returned
     * cursor and must close it.
     */
    public Cursor queryHighLightByKeyIds(long[] bIds)
    {
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("(");
        boolean m = true;
        for (int i = 0; i < bIds.length; i++)
        {
            if (m)
            {
                m = false;
            } else
            {
                sbSql.append(",");
            }
            sbSql.append(bIds[i]);
        }
        sbSql.append(")");

        String selection = "id in " + sbSql.toString();
        return query("highlight", null, selection, null, null, null, null);
    }

    /**
     * Only the highlight row is removed. Idea rows keyed by noteid stay.
     */
    public boolean deleteHighLight(long bookId, String positionStart, String positionEnd)
    {
        String selection = "bookid=" + bookId + " and positionstart = ? and positionend = ?";
        return delete("highlight", selection, new String[]{positionStart, positionEnd}) > 0;
    }

    public ArrayList<BookHighLight> queryHighLightsList(long bookId)
    {
        return queryHighLightsList(" where bookid=" + bookId, null);
    }

    public ArrayList<BookHighLight> queryHighLightsList(long bookId, boolean isNotes, int chapterId, int paragraphId)
    {
        // With isNotes set, only highlights with a non-empty remark are returned.
        String selectionH = " where bookid=" + bookId + (isNotes ? " and remark!=\"\"" : "");
        String selectionIdea = " where chapterId=" + chapterId + " and paragraphId=" + paragraphId;
        return queryHighLightsList(selectionH, selectionIdea);
    }

    public ArrayList<BookHighLight> queryHighLightsList(String selectionH, String selectionIdea)
    {
        // Null or empty filters become "" so the SQL does not contain "null". A non-empty
        // selectionH must begin with " where", because it is appended directly.
        if (TextUtils.isEmpty(selectionH))
        {
            selectionH = "";
        }
        if (TextUtils.isEmpty(selectionIdea))
        {
            selectionIdea = "";
        }
        ArrayList<BookHighLight> highLightList = new ArrayList<BookHighLight>();
        Cursor cursor = null;
        try
        {
            boolean isExistTable = isTBExist("paragrahIdea");
            if (isExistTable)
            {
                // selectionIdea filters after the left join. Highlights without a matching idea
                // then have null idea columns and are dropped by a chapterId/paragraphId filter.
                cursor = rawQuery("select * from (select * from highlight " + selectionH + ") a left join paragrahIdea b on a.id=b.noteid" + selectionIdea, null);
            } else
            {
                cursor = rawQuery("select * from highlight " + selectionH, null);
            }

            // On an error the rows collected so far are returned. The list is never null.
            while (cursor.moveToNext())
            {
                BookHighLight highLight = new BookHighLight();
                queryHighLight(highLight, cursor);
                highLightList.add(highLight);
            }
        } catch (Throwable e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return highLightList;

    }

    public ArrayList<BookHighLight> queryOldHighLightList(long bookId)
    {
        String selection = " where bookid=" + bookId;
        ArrayList<BookHighLight> highLightList = null;
        Cursor cursor = null;
        try
        {
            boolean isExistTable = isTBExist("paragrahIdea");

            if (isExistTable)
            {
                // Old highlights are those with no joined idea (null chapterId) or with an idea in
                // chapter 0.
                cursor = rawQuery("select * from (select * from highlight " + selection + ") a left join paragrahIdea b on a.id=b.noteid where chapterId is null or chapterId=0 order by chapterId,paragraphId", null);
            } else
            {
                cursor = rawQuery("select * from highlight " + selection, null);
            }

            // Null is returned only if an error occurs before this line.
            highLightList = new ArrayList<BookHighLight>();
            while (cursor.moveToNext())
            {
                BookHighLight highLight = new BookHighLight();
                queryHighLight(highLight, cursor);
                highLightList.add(highLight);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return highLightList;
    }

    /**
     * @return 返回的多层map加快查询书籍的想法
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, HashMap<Double, ParagraphIdeas>> queryHighLightMap(long bookId)
    {
        String selection = " where bookid=" + bookId;
        ArrayList<BookHighLight> highLightList = new ArrayList<BookHighLight>();
        Cursor cursor = null;
        HashMap<Integer, HashMap<Double, ParagraphIdeas>> ideaMap = null;
        try
        {
            boolean isExistTable = isTBExist("paragrahIdea");
            if (!isExistTable)
            {
                // Returns null, not an empty map, when the idea table is missing. An exception
                // before the map is built also gives null, so callers must handle null.
                return null;
            }
            // Rows whose highlight has no idea have a null chapterId, so they fail "chapterId !=
            // 0" and are left out, as are ideas with chapterId 0.
            cursor = rawQuery("select * from (select * from highlight " + selection + ") a left join paragrahIdea b on a.id=b.noteid where chapterId !=0  order by chapterId,paragraphId", null);

            ideaMap = new HashMap<Integer, HashMap<Double, ParagraphIdeas>>();
            // The grouping depends on the rows arriving ordered by chapterId, then paragraphId. A
            // chapter or paragraph that came back non-contiguously would replace its earlier map
            // entry.
            int lastChapterId = -1;
            double lastParagraphId = 0;
            HashMap<Double, ParagraphIdeas> paragraphMap = null;
            ParagraphIdeas paragraphBeans = null;
            while (cursor.moveToNext())
            {
                BookHighLight highLight = new BookHighLight();
                queryHighLight(highLight, cursor);
                if (highLight.mIdea != null && highLight.mIdea.chapterId != 0)
                {
                    if (lastChapterId != highLight.mIdea.chapterId)
                    {
                        lastChapterId = highLight.mIdea.chapterId;
                        paragraphMap = new HashMap<Double, ParagraphIdeas>();
                        ideaMap.put(lastChapterId, paragraphMap);
                        // a new chapter starts with its own paragraph entries
                        paragraphBeans = null;
                    }
                    if (lastParagraphId != highLight.mIdea.paragraphId)
                    {
                        lastParagraphId = highLight.mIdea.paragraphId;
                        paragraphBeans = new ParagraphIdeas();
                        paragraphMap.put(lastParagraphId, paragraphBeans);
                    }

                    // Reached when a new chapter opens on the same paragraphId as the last
                    // paragraph of the previous chapter. lastParagraphId is not reset per chapter,
                    // so the check above does not fire. For example, chapter 1 paragraph 3
                    // followed by chapter 2 paragraph 3 gets its entry here.
                    if (paragraphBeans == null)
                    {
                        paragraphBeans = new ParagraphIdeas();
                        paragraphMap.put(highLight.mIdea.paragraphId, paragraphBeans);
                    }
                    paragraphBeans.add(highLight);
                }
            }
        } catch (Throwable e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return ideaMap;
    }

    /**
     * The cursor must be positioned on a row holding all these highlight columns. Defaults are
     * applied on read, as on write.
     */
    public void queryHighLight(BookHighLight highLight, Cursor cursor)
    {
        int index;
        index = cursor.getColumnIndex("id");
        highLight.id = cursor.getLong(index);

        index = cursor.getColumnIndex("bookid");
        highLight.bookId = cursor.getLong(index);

        index = cursor.getColumnIndex("style");
        highLight.style = cursor.getLong(index);

        index = cursor.getColumnIndex("color");
        highLight.color = cursor.getInt(index);

        index = cursor.getColumnIndex("positionstartL");
        highLight.positionSL = cursor.getLong(index);

        index = cursor.getColumnIndex("positionendL");
        highLight.positionEL = cursor.getLong(index);

        index = cursor.getColumnIndex("summary");
        highLight.summary = cursor.getString(index);

        index = cursor.getColumnIndex("remark");
        highLight.remark = cursor.getString(index);

        index = cursor.getColumnIndex("positionstart");
        highLight.positionS = cursor.getString(index);

        index = cursor.getColumnIndex("positionend");
        highLight.positionE = cursor.getString(index);

        if (highLight.style == 0L)
        {
            highLight.style = System.currentTimeMillis();
        }
        if (highLight.color == 0)
        {
            highLight.color = 0xFFFF7200;
        }
        // The idea fields are read from the same row, so joined queries fill mIdea.
        highLight.mIdea = ParagraphIdeaDao.getInstance().readBean(cursor);
    }

    public static String getSQLCreateDownloadList()
    {
        ArrayList<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
        columnDefs.add(new ColumnDef("_id", "integer primary key autoincrement"));
        columnDefs.add(new ColumnDef("type", "integer"));
        columnDefs.add(new ColumnDef("path", "text UNIQUE"));
        columnDefs.add(new ColumnDef("name", "text"));
        columnDefs.add(new ColumnDef("url", "text"));
        columnDefs.add(new ColumnDef("image_url", "text"));
        columnDefs.add(new ColumnDef("file_size", "integer"));
        columnDefs.add(new ColumnDef("status", "integer"));
        columnDefs.add(new ColumnDef("size_str", "text"));

        // Produces "create table if not exists download (_id integer primary key
        // autoincrement,type integer,...);". The path column is UNIQUE, so a second row with the
        // same path is rejected.
        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append("download");
        builder.append(" (");
        int size = columnDefs.size();
        for (int i = 0; i < size; i++)
        {
            ColumnDef column = columnDefs.get(i);
            if (column == null)
                continue;
            builder.append(column.columnName);
            builder.append(" ");
            builder.append(column.columnType);
            // A comma goes only between entries, never after the last one.
            if (i != size - 1)
            {
                builder.append(",");
            }
        }
        builder.append(");");
        return builder.toString();
    }
}
