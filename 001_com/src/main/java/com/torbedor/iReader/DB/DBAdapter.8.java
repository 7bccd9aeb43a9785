package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Magazine queries that join book_ext (resource_id to book_list_id) with booklist and shelfitem.
 * Every method catches its errors and returns a default value instead of throwing.
 */
public class DBAdapter extends DBBase {
    private static DBAdapter instance;
    private static int cachedColumnIndexE = -1;
    private static int bookIdColumn = -1;
    private static int cachedOpenModeIndex = -1;

    public static class ColumnDef {
        public String columnName;
        public String columnType;

        public ColumnDef(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
            // Never runs; only keeps a reference to Predicate.
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * True only when at least one mapping row was deleted. Any throwable gives false.
     */
    public boolean deleteMagazineByLineId(long lineId) {
        boolean deleted;
        try {
            if (delete("book_ext", "book_list_id=" + lineId, null) > 0) {
                deleted = true;
            } else {
                deleted = false;
            }
            return deleted;
        } catch (Throwable t) {
            return false;
        }
    }

    public String queryMagazinePath(String bookId) {
        Cursor cursor = null;
        String path = "";
        String sql = "select b.path from book_ext a, booklist b where a.book_list_id = b.id and b.bookid=";
        try {
            cursor = rawQuery(sql + bookId, null);
            // At most one row is read. The result is the first matching path, or "" when none
            // matches or the query fails.
            while (true) {
                if (!cursor.moveToNext()) {
                    break;
                }
                path = cursor.getString(cursor.getColumnIndex("path"));
                break;
            }
            return path;
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return path;
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Returns the first linked shelf item's class, or null when none is linked or the query fails.
     */
    public String queryShelfItemMagazineClass(int resourceId) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select b.shelfItemClass from book_ext a, shelfitem b where a.book_list_id = b.shelfItemId and a.resource_id=" + resourceId, null);
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("shelfItemClass"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    /**
     * Re-points the shelf item linked to resourceId at shelfItemId. Returns false when no item is
     * linked, when it already has that id, or when the update changes no rows.
     */
    public boolean updateBookShelfItem(int resourceId, long shelfItemId, String shelfClass) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select a.shelfItemId from shelfitem a,book_ext b where b.resource_id=" + resourceId + " and a.shelfItemId=b.book_list_id", null);
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("shelfItemId"));
                if (id != shelfItemId) {
                    int code = -1;
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("shelfItemId", shelfItemId);

                        code = update("shelfitem", cv, "shelfItemId=" + id, null);
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                    return (code > 0);
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * The parameter is matched against book_list_id, so it is a book row id. That book's magazine
     * resource_id is found, then every booklist row sharing that resource_id is deleted and its
     * download task removed. For example, book 7 maps to resource 30, which links rows 7, 9 and
     * 12, so all three are deleted along with the book_ext rows for resource 30.
     */
    public boolean deleteAllMagazineById(long resourceId) {
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor = rawQuery("select resource_id from book_ext where book_list_id=" + resourceId, null);
            // Only the first magazine linked to this book is handled.
            if (!cursor.moveToNext()) {
                return false;
            }
            int magazineId = cursor.getInt(0);
            String sql = "select path,book_list_id from book_ext,booklist where resource_id=" + magazineId + " and id=book_list_id";
            cursor2 = rawQuery(sql, null);
            StringBuffer padingDely = new StringBuffer();
            padingDely.append("delete from booklist where id in (");
            boolean hasRow = false;
            while (cursor2.moveToNext()) {
                padingDely.append(cursor2.getInt(cursor2.getColumnIndex("book_list_id")) + ",");
                String filepath = cursor2.getString(cursor2.getColumnIndex("path"));
                DownloadManager.getInstance().removeTask(filepath);
                hasRow = true;
            }
            if (hasRow) {
                // Drops the trailing comma, turning "in (7,9,12," into "in (7,9,12)".
                padingDely.deleteCharAt(padingDely.length() - 1);
                padingDely.append(")");
            }
            String sql2 = "delete from book_ext where resource_id=" + magazineId;
            execSQL(padingDely.toString());
            execSQL(sql2);
            return (true);
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
            Util.close(cursor2);
        }
    }

    public boolean deleteInvalidMagazine(int resourceId, long excludedId) {
        Cursor resultCursor = null;
        Cursor magazineMapping = null;
        String queryClause = "select shelfItemId from shelfitem,book_ext where resource_id=" + resourceId + " and shelfItemId=book_list_id";
        try {
            resultCursor = rawQuery(queryClause, null);
            // With zero or one linked shelf item there is nothing to prune, so the method returns
            // false without deleting.
            if (resultCursor.getCount() <= 1) return false;
            Util.close(resultCursor);
            magazineMapping = rawQuery("select book_list_id from book_ext where resource_id=" + resourceId, null);
            StringBuffer padingDely = new StringBuffer();
            boolean hasRow = false;
            // The row with excludedId survives. For example, with linked ids 4, 8 and 11 and
            // excludedId 8, the statement ends "shelfItemId<>8 and shelfItemId in (4,8,11)" and
            // removes 4 and 11.
            padingDely.append("delete from shelfitem where shelfItemId<>" + excludedId + " and shelfItemId in (");
            while (magazineMapping.moveToNext()) {
                int id = magazineMapping.getInt(0);
                padingDely.append(id + ",");
                hasRow = true;
            }
            // With no mapping rows no delete runs, yet the method still returns true.
            if (hasRow) {
                padingDely.deleteCharAt(padingDely.length() - 1);
                padingDely.append(")");
                execSQL(padingDely.toString());
            }
            return (true);
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(magazineMapping);
            Util.close(resultCursor);
        }
    }

    /**
     * Returns every booklist row that shares the magazine resource of the given book, the book
     * itself included. The list is empty when nothing matches or the query fails.
     */
    public ArrayList<BookItem> selectAllMagazineById(long resourceId) {
        Cursor cursor = null;
        ArrayList<BookItem> magazines = new ArrayList<BookItem>();
        String sql = "select resource_id from book_ext where book_list_id=" + resourceId;
        try {
            cursor = rawQuery("select b.* from book_ext a,booklist b where a.resource_id=(" + sql + ") and a.book_list_id=b.id", null);
            BookItem item = null;
            while (cursor.moveToNext()) {
                item = new BookItem("");
                fillBookItem(item, cursor);
                magazines.add(item);
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return magazines;
    }

    /**
     * The row is read before it is deleted, so that its id and class are still known for cleanup
     * afterwards. The cache entry is dropped as soon as the row is found, whether or not the
     * delete then succeeds.
     */
    public boolean deleteMagazineByFilePath(String filePath) {
        long lineId = -1;
        Cursor cursor = query("booklist", null, "path =?", new String[]{filePath}, null, null, null);
        LinkedList<String> shelfItemClassList = new LinkedList<String>();
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int column = cursor.getColumnIndex("id");
                    lineId = cursor.getInt(column);
                    BookShelfCache.getInstance().removeBookById(lineId);
                    String magazineClass = cursor.getString(cursor.getColumnIndex("class"));
                    if (!TextUtils.isEmpty(magazineClass)) {
                        shelfItemClassList.add(magazineClass);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            Util.close(cursor);
        }
        boolean delOpResult = delete("booklist", "path =?", new String[]{filePath}) > 0;
        if (delOpResult) {
            // The book_ext mapping and the possibly empty class are cleaned up only when a
            // booklist row was actually removed.
            deleteMagazineByLineId(lineId);
            clearInvalidClass(shelfItemClassList);
        }
        return delOpResult;
    }

    /**
     * Updates the existing book_ext row for item.mID or inserts one. Returns the updated row
     * count; returns -1 after an insert, for a non-magazine item, or on error. The resource
     * version is written only on insert.
     */
    public int updateMagazineItem(BookItem item) {
        // Only magazine items (resource type 1) are stored in book_ext.
        if (item.mResourceType != 1) return -1;
        ContentValues cv = new ContentValues();
        cv.put("resource_id", item.mResourceId);
        cv.put("resource_type", item.mResourceType);
        cv.put("resource_name", item.mResourceName);
        String sql = "select resource_id from book_ext where book_list_id=" + item.mID;
        Cursor cursor = null;
        int coveredRows = -1;
        try {
            if ((cursor = rawQuery(sql, null)).moveToFirst()) {
                coveredRows = update("book_ext", cv, "book_list_id=" + item.mID, null);
            } else {
                this.insertMagazine(item.mID, item.mResourceId, item.mResourceVersion, item.mResourceType, item.mResourceName);
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return coveredRows;
    }

    /**
     * Moves the magazine's first linked shelf item to the front of the shelf order. The loop body
     * runs at most once.
     */
    public void updateMagazineOrder(int resourceId) {
        Cursor cursor = null;
        String sql = "select b.shelfItemId from book_ext a, shelfitem b where a.book_list_id = b.shelfItemId and a.resource_id=" + resourceId;
        try {
            cursor = rawQuery(sql, null);
            while (cursor.moveToFirst()) {
                pushBookToFirstOrder(cursor.getInt(cursor.getColumnIndex("shelfItemId")));
                return;
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    public String getShelfItemResourceClassByMagazineId(int resourceId) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select a.shelfItemClass from shelfitem a,book_ext b where b.book_list_id=a.shelfItemId and b.resource_id=" + resourceId, null);
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("shelfItemClass"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    public ArrayList<BookUpdateItem> queryMagazineUpdateBook(int num) {
        Cursor cursor = null;
        ArrayList<BookUpdateItem> bookItemList = new ArrayList<BookUpdateItem>();
        // The limit applies to shelfitem rows before the join. Shelf items without a matching
        // booklist and book_ext row drop out, so the list can hold fewer than num entries.
        String sql = "select b.bookid,c.resource_id from (select shelfItemId from shelfitem limit " + num + ") a,booklist b,book_ext c where a.shelfItemId=b.id and a.shelfItemId=c.book_list_id";
        try {
            cursor = rawQuery(sql, null);
            while (cursor.moveToNext()) {
                BookUpdateItem value = new BookUpdateItem();
                // chapterIndex carries the bookid value for this update type.
                value.chapterIndex = cursor.getInt(cursor.getColumnIndex("bookid"));
                value.putValue("magicId", cursor.getInt(cursor.getColumnIndex("resource_id")));
                value.updateType = BookUpdateItem.UpdateType.MAGIC;
                bookItemList.add(value);
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return bookItemList;
    }

    public String queryBookCoverPathByResourceId(int resourceId) {
        Cursor cursor = null;
        try {
            // The subquery yields a single shelfItemId. If several rows match, SQLite uses the
            // first one.
            cursor = rawQuery("select coverpath from booklist where id=" + "(select shelfItemId from shelfitem,book_ext where resource_id=" + resourceId + " and book_list_id=shelfItemId)", null);
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("coverpath"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }

    public String queryBookCoverPathByName(String name) {
        Cursor cursor = null;
        try {
            // A null name is bound as the text "null".
            cursor = rawQuery("select coverpath from booklist where name=?", new String[]{String.valueOf(name)});
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("coverpath"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }

    /**
     * Both arguments are compared with path. Of the two paths, the one whose shelf item has the
     * higher shelfItemOrder is returned. The result is null when neither path is on the shelf or
     * the query fails.
     */
    public String compareOrderByBookId(String id1, String id2) {
        String sql = "select path from booklist,shelfitem where id=shelfItemId and path in (?,?) order by shelfItemOrder desc limit 1";
        Cursor cursor = null;
        try {
            String path = null;
            cursor = rawQuery(sql, new String[]{String.valueOf(id1), String.valueOf(id2)});
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndex("path"));
            return path;
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }
}
