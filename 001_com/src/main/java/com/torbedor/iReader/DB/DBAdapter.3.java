package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.manager.BookFlagManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import java.util.Iterator;
import java.util.LinkedList;

    /*+------------------------------------------------------------------------+
     | 描述: 数据库
     +------------------------------------------------------------------------+*/
public class DBAdapter extends BaseDBAdapter {
    private static int cachedColumnIndexE = -1;
    private static int bookIdColumn = -1;
    private static int cachedBookListIndex = -1;
    private static DBAdapter instance;

    public static class ColumnDef {
        public String columnName = null;
        public String columnType = null;

        public ColumnDef(String colName, String colType) {
            columnName = colName;
            columnType = colType;
            // Boolean.FALSE unboxes to false, so this print never runs; the line only references
            // Predicate.class.
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public int updateBookQuanPin(BookItem book) {
        ContentValues values = new ContentValues();
        values.put("ext_txt3", book.getPinYinALL());
        // Returns the number of rows updated, which is 0 when no row has this id.
        return update("booklist", values, "id=" + book.mID, null);
    }

    public void updateClass(String oldClass, String newClass) {
        // Arguments follow the placeholder order: the new class first, then the old one to match.
        execSQL("update booklist set class = ? where class = ?", new Object[]{newClass, oldClass});
    }

    public boolean deleteBook(long id) {
        boolean success = false;
        // The row is read before deletion because its path, class and bookid are needed for the
        // cleanup steps after it is gone. PDF bookmarks and drawings are removed even if the row
        // delete then fails.
        BookItem item = queryBook(id);
        if (item != null) {
            deletePdfBook(item.mFile);
        }
        LinkedList<String> cs = new LinkedList<String>();
        success = delete("booklist", "id=" + id, null) > 0;
        if (success) {
            deleteShelfItemBookById(id);
            deleteMagazineByLineId(id);
            if (!TextUtils.isEmpty(item.mClass)) {
                cs.add(item.mClass);
                clearInvalidClass(cs);
            }
            deleteBookExtraInfoByBookId(item.mBookID);
            BookFlagManager.getInstance().removeFreeLimit(String.valueOf(item.mBookID));
            PriceRemindCache.getInstance().removeBook(item.mBookID + "");
            TempAssetManager.getInstance().remove(String.valueOf(item.mBookID));
        }
        return success;
    }

    public boolean deleteBookByBookId(int id) {
        boolean success = false;
        // Only the first row with this bookid supplies the shelf id and class, but the delete
        // removes every row with that bookid. A failing delete is swallowed and reported as false.
        Cursor c = query("booklist", null, "bookid=" + id, null, null, null, null);
        long dbid = -1;
        LinkedList<String> cs = new LinkedList<String>();
        if (c != null && c.moveToNext()) {
            dbid = c.getInt(c.getColumnIndex("id"));
            String cls = c.getString(c.getColumnIndex("class"));
            if (!TextUtils.isEmpty(cls)) {
                cs.add(cls);
            }
        }
        Util.close(c);
        try {
            success = delete("booklist", "bookid=" + id, null) > 0;
        } catch (Exception e) {

        }
        if (success) {
            deleteShelfItemBookById(dbid);
            deleteMagazineByLineId(dbid);
            clearInvalidClass(cs);
            deleteBookExtraInfoByBookId(id);
            BookFlagManager.getInstance().removeFreeLimit(String.valueOf(id));
            PriceRemindCache.getInstance().removeBook(String.valueOf(id));
            TempAssetManager.getInstance().remove(String.valueOf(id));
        }
        return success;
    }

    public boolean deleteBook(String bookPath) {
        boolean ret = false;
        Cursor c = query("booklist", null, "path =?", new String[]{bookPath}, null, null, null);
        int bookId = 0;
        long shelfId = -1;
        LinkedList<String> cs = new LinkedList<String>();
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    shelfId = c.getInt(c.getColumnIndex("id"));

                    bookId = c.getInt(c.getColumnIndex("bookid"));
                    BookShelfCache.getInstance().removeBookById(Long.valueOf(shelfId));
                    String cls = c.getString(c.getColumnIndex("class"));
                    if (!TextUtils.isEmpty(cls)) {
                        cs.add(cls);
                    }
                }
            } catch (Exception e) {
            } finally {
                Util.close(c);
            }
        }

        ret = delete("booklist", "path =?", new String[]{bookPath}) > 0;
        // PDF data for the path is removed whether or not a booklist row existed, and the shelf
        // cache entry was already dropped before the delete. If no row matched, bookId stays 0 and
        // shelfId stays -1.
        deletePdfBook(bookPath);
        if (ret) {
            deleteShelfItemBookById(shelfId);
            deleteMagazineByLineId(shelfId);
            clearInvalidClass(cs);
            deleteBookExtraInfoByBookId(bookId);
            BookFlagManager.getInstance().removeFreeLimit(String.valueOf(bookId));
            TempAssetManager.getInstance().remove(String.valueOf(bookId));
        }
        return ret;
    }

    public static void deletePdfBook(String bookPath) {
        if (TextUtils.isEmpty(bookPath))
            return;
        // The extension check ignores case, so .PDF files also clear their bookmark and drawing
        // data.
        if (bookPath.toLowerCase().endsWith(".pdf")) {
            com.torbedor.iReader.PDF.ui.BookmarkDatabase.getInstance().deleteBookmarksByFile(bookPath);
            com.torbedor.iReader.PDF.ui.BookmarkDatabase.getInstance().deleteDrawingData(bookPath);
        }
    }

    private void updateShelfOrder(int itemType, long id, String className, int order) {
        // Type 2 rows are folders and are keyed by class name; every other type is keyed by its
        // shelf item id.
        if (itemType == 2) {
            updateShelfOrderByClass(className, order);
        } else {
            updateShelfOrderById(id, order);
        }
    }

    public boolean checkBookShelfTable() {
        Cursor c = null;
        Cursor b = null;
        Cursor item = null;
        boolean ret = true;
        try {
            c = rawQuery("select * from shelfitem order by shelfItemOrder", null);
            long id[] = null;
            int order[] = null;
            int orderInFolder[] = null;
            String classname[] = null;
            int itemtype[] = null;
            int line = 0;
            int totalCount = 0;
            // An empty shelfitem or booklist table makes the check return false with no changes.
            if (c != null && c.getCount() > 0) {
                totalCount = c.getCount();
                id = new long[totalCount];
                order = new int[totalCount];
                orderInFolder = new int[totalCount];
                classname = new String[totalCount];
                itemtype = new int[totalCount];
                while (c.moveToNext()) {
                    id[line] = c.getLong(c.getColumnIndex("shelfItemId"));
                    order[line] = c.getInt(c.getColumnIndex("shelfItemOrder"));
                    orderInFolder[line] = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
                    classname[line] = c.getString(c.getColumnIndex("shelfItemClass"));
                    itemtype[line] = c.getInt(c.getColumnIndex("shelfItemType"));
                    line++;
                }
            } else {
                ret = false;
                return false;
            }
            Util.close(c);
            c = null;

            LinkedList<Long> books = new LinkedList<Long>();
            b = rawQuery("select id from booklist", null);
            if (b != null && b.getCount() > 0) {
                while (b.moveToNext()) {
                    books.add(Long.valueOf(b.getInt(0)));
                }
            } else {
                ret = false;
                return false;
            }
            Util.close(b);
            b = null;

            // The shelf order is normalized in one pass over the rows sorted by shelfItemOrder. If
            // curr, the value queryFirstOrder returns, leaves no room above 10000 (curr - 1 <=
            // 10000), every counted row is renumbered from 1000000 upward. Otherwise existing
            // orders are kept while they strictly increase, and a row that does not exceed the
            // previous one is moved to previous + 1. Example: orders 20000, 20000, 25000 with curr
            // 20000 start at 19999, keep 20000, rewrite the second row to 20001, then keep 25000.
            int orderWeight = 1000000;
            int curr = queryFirstOrder();
            boolean needUpdateOrder = false;
            if ((curr - 1) <= 10000) {
                needUpdateOrder = true;
            } else {
                orderWeight = curr - 1;
            }
            String invalidShelfItem = "";
            // The last row is left out of this pass; it is checked below as the shelf entry with
            // order 100000000. Rows with shelfItemId -1 skip the booklist check, and rows with
            // order -1 are neither renumbered nor counted.
            for (int i = 0; i < totalCount - 1; i++) {
                if (id[i] != -1 && !books.contains(id[i])) { // 无效的书籍
                    invalidShelfItem += id[i] + ",";
                } else if (order[i] != -1) { // 调整顺序
                    if (needUpdateOrder) {
                        if (order[i] != orderWeight) {
                            updateShelfOrder(itemtype[i], id[i], classname[i], orderWeight);
                        }
                        orderWeight++;
                    } else {
                        if (order[i] > orderWeight) {
                            orderWeight = order[i];
                        } else {
                            orderWeight++;
                            updateShelfOrder(itemtype[i], id[i], classname[i], orderWeight);
                        }
                    }
                }
            }
            if (invalidShelfItem.length() > 0) {
                invalidShelfItem = invalidShelfItem.substring(0, invalidShelfItem.length() - 1);
                String sql = "delete from shelfitem where shelfItemId in (" + invalidShelfItem + ")";
                getInstance().execSQL(sql);
            }
            deleteEmptyClassShelfItems();

            // The last row by order must be type 5 with order 100000000 and class "书架". Otherwise
            // it is rebuilt from the booklist row of type 13. If there is not exactly one such
            // row, the check returns false.
            if (itemtype[itemtype.length - 1] != 5
                    || order[order.length - 1] != 100000000
                    || !"书架".equals(classname[classname.length - 1])) {
                long bookId = -1;
                item = rawQuery("select id from booklist where type == 13", null);
                if (item != null && item.getCount() == 1) {
                    while (item.moveToNext()) {
                        bookId = item.getInt(0);
                    }
                } else {
                    ret = false;
                    return false;
                }
                Util.close(item);
                item = null;

                if (bookId > 0) {
                    updateShelfItemAll(bookId, "书架", -1, 100000000, 5);
                }
            }

        } catch (Exception e) {
            ret = false;
        } finally {
            Util.close(item);
            Util.close(b);
            Util.close(c);
        }
        return ret;
    }

    private void updateShelfOrderInFolder2(Cursor c) {
        int totalCount = c.getCount();
        long[] id = new long[totalCount];
        int[] orderInFolder = new int[totalCount];
        int line = 0;
        while (c.moveToNext()) {
            id[line] = c.getLong(c.getColumnIndex("shelfItemId"));
            orderInFolder[line] = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
            line++;
        }

        int orderWeight = 1000000;
        // This uses the same renumbering as the shelf order in checkBookShelfTable, but seeded
        // from the first row's orderInFolder. The cursor must hold at least one row;
        // deleteEmptyClassShelfItems only calls this with a non-empty cursor.
        int curr = orderInFolder[0];
        boolean needUpdateOrder = false;
        if ((curr - 1) <= 10000) {
            needUpdateOrder = true;
        } else {
            orderWeight = curr - 1;
        }

        for (int i = 0; i < totalCount; i++) {
            if (orderInFolder[i] != -1) { // 调整顺序
                if (needUpdateOrder) {
                    if (orderInFolder[i] != orderWeight) {
                        updateShelfOrderInFolderById(id[i], orderWeight);
                    }
                    orderWeight++;
                } else {
                    if (orderInFolder[i] > orderWeight) {
                        orderWeight = orderInFolder[i];
                    } else {
                        orderWeight++;
                        updateShelfOrderInFolderById(id[i], orderWeight);
                    }
                }
            }
        }
    }

    /*
     * 删除没有书籍的分类文件夹，并调整其余文件夹内的顺序
     */
    private void deleteEmptyClassShelfItems() {
        LinkedList<String> classfyies = queryAllClassfy();
        if (classfyies == null || classfyies.isEmpty()) {
            return;
        }

        String invalidShelfItem2 = "";
        Iterator<String> iter = classfyies.iterator();
        while (iter.hasNext()) {
            String className = iter.next();
            Cursor c = queryItemsByClassOrderByInFolderOrder(className);
            if (c == null || c.getCount() == 0) {
                // Class names go straight into an SQL string literal, so single quotes are
                // doubled; for example O'Neil becomes 'O''Neil'.
                invalidShelfItem2 += "'" + className.replace("'", "''") + "',";
            } else {
                updateShelfOrderInFolder2(c);
            }
            Util.close(c);
        }
        if (invalidShelfItem2.length() > 0) {
            invalidShelfItem2 = invalidShelfItem2.substring(0, invalidShelfItem2.length() - 1);
            // Only folder rows (type 2) whose class has no items left are deleted.
            String sql = "delete from shelfitem where shelfItemType == 2 "
                    + "and shelfItemClass in (" + invalidShelfItem2 + ")";
            getInstance().execSQL(sql);
        }
    }


    private void fillBookItem(BookItem item, Cursor c) {
        item.mID = c.getInt(c.getColumnIndex("id"));
        item.mName = c.getString(c.getColumnIndex("name"));
        item.mFile = c.getString(c.getColumnIndex("path"));
        item.mType = c.getInt(c.getColumnIndex("type"));
        item.mCoverPath = c.getString(c.getColumnIndex("coverpath"));
        item.mIsUserDefCover = c.getInt(c.getColumnIndex("coverusedef")) > 0;
        item.mCharset = c.getString(c.getColumnIndex("charset"));
        item.mPinYin = c.getString(c.getColumnIndex("pinyin"));
        item.mReadPosition = c.getString(c.getColumnIndex("readposition"));
        item.mReadPercent = c.getFloat(c.getColumnIndex("readpercent"));
        item.mReadSumary = c.getString(c.getColumnIndex("readsummary"));
        item.mReadTime = c.getLong(c.getColumnIndex("readlasttime"));
        item.mReadTotalTime = c.getInt(c.getColumnIndex("readtotaltime"));
        item.mReadZoom = c.getInt(c.getColumnIndex("readzoom"));
        item.mReadOffsetX = c.getFloat(c.getColumnIndex("readoffsetx"));
        item.mReadOffsetY = c.getFloat(c.getColumnIndex("readoffsety"));
        item.mAuthor = c.getString(c.getColumnIndex("author"));
        item.mISBN = c.getString(c.getColumnIndex("isbn"));
        item.mBookID = c.getInt(c.getColumnIndex("bookid"));
        item.mPublisher = c.getString(c.getColumnIndex("pubisher"));
        // Column names are used as they stand in the schema; the DRM token is stored in the
        // publishdate column and the publisher in pubisher.
        item.mDRMToken = c.getString(c.getColumnIndex("publishdate"));
        item.mClass = c.getString(c.getColumnIndex("class"));
        item.mTags = c.getString(c.getColumnIndex("tags"));
        item.mDownStatus = c.getInt(c.getColumnIndex("downstatus"));
        item.mDownTotalSize = c.getInt(c.getColumnIndex("downtotalsize"));
        item.mDownUrl = c.getString(c.getColumnIndex("downurl"));
        item.mIsDeleteable = c.getInt(c.getColumnIndex("shelfcandel")) > 0;
        item.mShelfOrderWeight = c.getInt(c.getColumnIndex("shelfweight"));
        item.mShelfHide = c.getInt(c.getColumnIndex("shelfhide")) > 0;
        item.mNewChapCount = c.getInt(c.getColumnIndex("newchapcount"));
        item.mAutoOrder = c.getInt(c.getColumnIndex("autoorder"));
        item.mBookOverStatus = c.getInt(c.getColumnIndex("bookstatus"));
        // ext_txt3 holds the full pinyin written by updateBookQuanPin.
        item.mPinYinAll = c.getString(c.getColumnIndex("ext_txt3"));
        item.mBookSrc = c.getInt(c.getColumnIndex("ext_int1"));
        item.mPicUrl = c.getString(c.getColumnIndex("ext_txt2"));
    }

    public BookItem queryBook(long id) {
        // Every lookup first purges booklist rows with a null path, so a read also deletes data.
        // Only the first matching row is returned; the result is null when none matches or the
        // query throws.
        getInstance().execSQL("delete from booklist where path is null");

        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "id=" + id, null, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    public BookItem queryBook(String filePath) {
        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "path=?", new String[]{filePath}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    public BookItem queryBook(String filePath, String bookid) {
        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            // This matches either the path or the bookid; when the two hit different rows, only
            // the first row returned is used.
            c = query("booklist", null, "path=? or bookid=?", new String[]{filePath, bookid}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    public BookItem queryBookByISBN(String isbn) {
        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "isbn=?", new String[]{isbn}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    // 获取BookID相同，但FilePath不同的记录
    public BookItem queryBookIDWithoutPath(int BookID, String FilePath) {
        // A zero BookID or an empty path returns null before the purge of null-path rows runs.
        if ((BookID == 0) || TextUtils.isEmpty(FilePath)) {
            return null;
        }

        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "bookid=" + BookID + " and path!=?", new String[]{FilePath}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }
}
