package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import ds.BookSyncManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class DBAdapter extends DBBase {

    private static DBAdapter instance;

    // Column indexes cached on first use by creatHolder
    private static int idColumnIndex = -1;
    private static int nameColumnIndex = -1;
    private static int typeColumnIndex = -1;
    private static int coverUseDefColumnIndex = -1;
    private static int coverPathColumnIndex = -1;
    private static int pathColumnIndex = -1;
    private static int bookIdColumnIndex = -1;
    private static int newChapCountColumnIndex = -1;
    private static int authorColumnIndex = -1;
    private static int readSummaryColumnIndex = -1;
    private static int readPositionColumnIndex = -1;
    private static int readPercentColumnIndex = -1;
    private static int classColumnIndex = -1;
    private static int shelfOrderColumnIndex = -1;
    private static int shelfOrderInFolderColumnIndex = -1;
    private static int downTotalSizeColumnIndex = -1;

    private DBHelper dbHelper;

    /**
     * This returns -1 when no row has this id or the query fails.
     */
    public int queryShelfOrderInFolderById(long localId) {
        String sql = "select shelfItemOrderInFolder from shelfitem where shelfItemId==" + localId;
        Cursor c = null;
        int orderInFolder = -1;
        try {
            c = rawQuery(sql, null);
            if (c.moveToNext()) {
                orderInFolder = c.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return orderInFolder;
    }

    /**
     * This returns the shelf order of the first folder row with this class, or -1 when none exists
     * or the query fails.
     */
    public int queryShelfOrderByClass(String className) {
        String sql = "select shelfItemOrder from shelfitem where shelfItemClass==? and shelfItemType == 2";
        Cursor c = null;
        int orderInFolder = -1;
        try {
            c = rawQuery(sql, new String[]{className});
            if (c.moveToNext()) {
                orderInFolder = c.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return orderInFolder;
    }

    /**
     * A null or empty list does nothing. Empty class names are skipped, so no folder with an empty
     * name is ever checked.
     */
    public void clearInvalidClass(LinkedList<String> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            String className = list.get(i);
            if (!TextUtils.isEmpty(className)) {
                deleteFolderIfIsEmpty(className);
            }
        }

        return;
    }

    /**
     * This returns null when no row matches or the query throws.
     */
    public BookItem2 queryBookWithHolder(long localId) {
        String sql = QUERY_BOOK_WITH_HOLDER + localId;
        Cursor c = null;
        BookItem2 holder = null;
        try {
            c = execRawQuery(sql);
            if (c.moveToNext()) {
                holder = creatHolder(c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }
        return holder;
    }

    /**
     *
     * @param shelfItemId
     * @param shelfItemType
     * @param shelfItemOrder
     * @param shelfItemOrderInFolder
     * @param shelfItemClass
     */
    public void insertShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder, int shelfItemOrderInFolder,
                                String shelfItemClass) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", shelfItemId);
        values.put("shelfItemType", shelfItemType);
        values.put("shelfItemOrder", shelfItemOrder);
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);

        values.put("shelfItemClass", shelfItemClass);
        insert("shelfitem", null, values);
    }

    public void insertUpdateShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder, int shelfItemOrderInFolder, String shelfItemClass) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", shelfItemId);
        values.put("shelfItemType", shelfItemType);
        values.put("shelfItemOrder", shelfItemOrder);
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        values.put("shelfItemClass", shelfItemClass);
        // This works as an upsert keyed by shelfItemId. A row is inserted only when the update
        // matched none.
        int update = update("shelfitem", values, "shelfItemId=?", new String[]{String.valueOf(shelfItemId)});
        if (update <= 0) {
            insert("shelfitem", null, values);
        }
    }

    /**
     * A folder row is identified by its class name with shelfItemType 2. It has no item id or
     * in-folder order, so both are stored as -1. The pinyin of the name goes into item_ext_txt1
     * for searching.
     */
    public long insertShelfItemFolder(String className, int folderItemOrder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", -1);
        values.put("shelfItemType", 2);
        values.put("shelfItemOrder", folderItemOrder);
        values.put("shelfItemOrderInFolder", -1);
        values.put("shelfItemClass", className);
        values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(className));

        return insert("shelfitem", null, values);
    }

    public int updateShelfOrderInFolder(long localId, int shelfOrderInFolder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrderInFolder", shelfOrderInFolder);

        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }

    public int updateBookClass(long id, String className) {
        ContentValues values = new ContentValues();
        values.put("class", className);

        return update("booklist", values, "id=" + id, null);
    }

    public int updateBookClassMagazine(int resourceId, String className) {
        int count = -1;
        // This collects the ids of booklist rows linked through book_ext to the resource and
        // builds an IN list from them. For example, ids 7 and 9 give "(7,9)". The method returns
        // -1 if anything throws.
        String query_book_magazine = "select id from booklist a,book_ext b where id=book_list_id and resource_id="
                + resourceId;
        Cursor c = null;
        try {
            c = rawQuery(query_book_magazine, null);
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            boolean hasResutl = false;
            while (c.moveToNext()) {
                hasResutl = true;
                long id = c.getLong(0);
                String str = id + ",";
                sb.append(str);
            }
            if (hasResutl) {
                // This drops the trailing comma left by the loop before closing the list.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")");
            }
            ContentValues values = new ContentValues();
            values.put("class", className);
            count = update("booklist", values, "id in " + sb.toString(), null);
        } catch (Exception e) {
        } finally {
            Util.close(c);
        }
        return count;
    }

    public int updateShelfItemAll(long localId, String shelfItemClass, int shelfItemOrderInFolder, int shelfItemOrder,
                                   int itemShelfType) {
        ContentValues values = new ContentValues();
        values.put("shelfItemClass", shelfItemClass);
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        values.put("shelfItemOrder", shelfItemOrder);
        values.put("shelfItemType", itemShelfType);

        // Only folder rows (type 2) get the class pinyin, since book rows are not searched by
        // folder name.
        if (itemShelfType == 2) {
            // 增加分类的全拼
            values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(shelfItemClass));
        }
        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }

    public int updateShelfItemFolderQuanPin(String itemClass,  String quanPin) {
        ContentValues values = new ContentValues();
        values.put("item_ext_txt1", quanPin);

        return update("shelfitem", values, "shelfItemClass = ?  and shelfItemType  = ? ", new String[]{itemClass, "2"});
    }

    public int updateShelfOrderById(long localId, int shelfOrder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrder", shelfOrder);

        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }

    /**
     * The row to reorder is found through booklist by its bookid, not by the local shelf item id.
     */
    public void updateShelfOrderByBookId(int bookId, int shelfOrder) {
        execSQL(
                "update shelfitem set shelfItemOrder = " + shelfOrder + " where shelfItemId =  ( select id from shelfitem,booklist where shelfItemId = id and bookid = ?)",
                new Object[]{bookId});
    }

    /**
     * This closes a gap after an item moves later on the shelf. Rows with from < order <= to move
     * down by one. For example, moving from 2 to 5 turns orders 3, 4, 5 into 2, 3, 4, and the
     * caller then writes 5 to the moved item. The moved item itself sits at fromOrder, outside the
     * range, so it is not shifted.
     */
    public void updateShelfOrderSubtract1FromTo(int fromOrder, int toOrder) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder - 1 where shelfItemOrder > ? and shelfItemOrder <= ? ",
                new Object[]{fromOrder, toOrder});
    }

    /**
     * This makes room when an item moves earlier. Rows with from <= order < to move up by one. For
     * example, moving from 5 to 2 turns orders 2, 3, 4 into 3, 4, 5. The moved item at toOrder is
     * excluded, so it can be given order 2 afterwards.
     */
    public void updateShelfOrderPlus1FromTo(int fromOrder, int toOrder) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder < ? ",
                new Object[]{fromOrder, toOrder});
    }

    /**
     * Unlike updateShelfOrderPlus1FromTo, both ends are inclusive here, so the row already at
     * toOrder is shifted too.
     */
    public void updateShelfOrderByFolderPlus1FromTo(int fromOrder, int toOrder) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder <= ? ",
                new Object[]{fromOrder, toOrder});
    }

    /**
     * This is the same shift as updateShelfOrderSubtract1FromTo, but on orders inside a folder and
     * limited to rows of one class, so other folders keep their numbering.
     */
    public void updateShelfOrderInFolderSubtract1FromTo(int fromOrder, int toOrder, String shelfItemClass) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder - 1 where shelfItemOrderInFolder > ? and shelfItemOrderInFolder <= ?  and shelfItemClass == ?",
                new Object[]{fromOrder, toOrder, shelfItemClass});
    }

    /**
     * This is the same shift as updateShelfOrderPlus1FromTo, on in-folder orders and only for the
     * given class.
     */
    public void updateShelfOrderInFolderPlus1FromTo(int fromOrder, int toOrder, String shelfItemClass) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + 1 where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
                new Object[]{fromOrder, toOrder, shelfItemClass});
    }

    public int updateShelfOrderInFolderById(long localId, int shelfOrderInFolder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrderInFolder", shelfOrderInFolder);

        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }


    public int updateShelfOrderByClass(String shelfClass, int shelfOrder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrder", shelfOrder);

        return update("shelfitem", values, "shelfItemType == 2 and shelfItemClass == ?", new String[]{shelfClass});
    }


    public int updateShelftype(long localId, int shelfType) {
        ContentValues values = new ContentValues();
        values.put("shelfItemType", shelfType);

        return update("shelfitem", values, "shelfItemId == " + localId, null);
    }

    /**
     * This renames the class on every shelfitem row carrying it, books and folder row alike, and
     * recomputes the pinyin for the new name.
     */
    public int updateShelfClassByClass(String shelfClass, String NewShelfClassName) {
        ContentValues values = new ContentValues();
        values.put("shelfItemClass", NewShelfClassName);
        // 增加分类的全拼
        values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(NewShelfClassName));
        return update("shelfitem", values, "shelfItemClass=?", new String[]{shelfClass});
    }

    /**
     * This is true only when at least one row was deleted. Errors are logged and give false.
     */
    public boolean deleteShelfItemBookById(long localId) {
        boolean result = false;
        try {
            int deleteCount = delete("shelfitem", "shelfItemId=" + localId, null);

            if (deleteCount > 0) {
                result = true;
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close((Cursor) null);
        }
        return result;
    }

    public boolean deleteShelfItemFolder(String shelfClass) {
        int deleteCount = delete("shelfitem", "shelfItemClass=? and shelfItemType == 2", new String[]{shelfClass});

        if (deleteCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The folder row is removed only when the query for items in that class returns no rows.
     * Errors are swallowed, so the folder then stays.
     */
    public void deleteFolderIfIsEmpty(String className) {
        Cursor c = null;
        try {
            c = getInstance().queryShelfInFolderItemsByClass(className);
            if (c.getCount() == 0) {
                deleteShelfItemFolder(className);
            }
        } catch (Exception e) {
        } finally {
            Util.close(c);
        }
    }

    /**
     * For each class, a first moveToNext that fails means the folder holds no items, and its
     * folder row is deleted.
     */
    public void deleteFolderIfIsEmpty(ArrayList<String> classSet) {
        Cursor c = null;
        try {
            Iterator<String> iterator = classSet.iterator();
            while (iterator.hasNext()) {
                String className = iterator.next();
                c = getInstance().queryShelfInFolderItemsByClass(className);
                if (!c.moveToNext()) {
                    getInstance().deleteShelfItemFolder(className);
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Column indexes are cached in statics on the first call and never reset, so every cursor
     * passed here must use the same column layout as the first one. A cursor with other columns
     * would read the wrong fields.
     */
    public BookItem2 creatHolder(Cursor c) {
        BookItem2 holder = null;
        try {
            holder = new BookItem2();
            if (idColumnIndex == -1) {
                idColumnIndex = c.getColumnIndex("_id");
            }
            if (nameColumnIndex == -1) {
                nameColumnIndex = c.getColumnIndex("name");
            }
            if (typeColumnIndex == -1) {
                typeColumnIndex = c.getColumnIndex("type");
            }
            if (coverUseDefColumnIndex == -1) {
                coverUseDefColumnIndex = c.getColumnIndex("coverusedef");
            }
            if (coverPathColumnIndex == -1) {
                coverPathColumnIndex = c.getColumnIndex("coverpath");
            }
            if (pathColumnIndex == -1) {
                pathColumnIndex = c.getColumnIndex("path");
            }
            if (bookIdColumnIndex == -1) {
                bookIdColumnIndex = c.getColumnIndex("bookid");
            }
            if (newChapCountColumnIndex == -1) {
                newChapCountColumnIndex = c.getColumnIndex("newchapcount");
            }
            if (authorColumnIndex == -1) {
                authorColumnIndex = c.getColumnIndex("author");
            }
            if (readSummaryColumnIndex == -1) {
                readSummaryColumnIndex = c.getColumnIndex("readsummary");
            }
            if (readPositionColumnIndex == -1) {
                readPositionColumnIndex = c.getColumnIndex("readposition");
            }
            if (readPercentColumnIndex == -1) {
                readPercentColumnIndex = c.getColumnIndex("readpercent");
            }
            if (classColumnIndex == -1) {
                classColumnIndex = c.getColumnIndex("class");
            }
            if (shelfOrderColumnIndex == -1) {
                shelfOrderColumnIndex = c.getColumnIndex("shelfItemOrder");
            }
            if (shelfOrderInFolderColumnIndex == -1) {
                shelfOrderInFolderColumnIndex = c.getColumnIndex("shelfItemOrderInFolder");
            }
            if (downTotalSizeColumnIndex == -1) {
                downTotalSizeColumnIndex = c.getColumnIndex("downtotalsize");
            }
            holder.id = c.getInt(idColumnIndex);
            holder.name = c.getString(nameColumnIndex);
            holder.type = c.getInt(typeColumnIndex);
            // A coverusedef value of 0 means the book has its own cover. Any other value means the
            // default cover.
            holder.coverNotDefault = (c.getInt(coverUseDefColumnIndex) == 0);
            holder.coverPath = c.getString(coverPathColumnIndex);
            holder.filePath = c.getString(pathColumnIndex);

            holder.bookId = c.getInt(bookIdColumnIndex);
            holder.hasNewChapter = false;
            // Only a positive count marks new chapters. Zero or negative counts leave the flag
            // false.
            if (c.getInt(newChapCountColumnIndex) > 0) {
                holder.hasNewChapter = true;
            }
            holder.author = c.getString(authorColumnIndex);
            holder.readSummary = c.getString(readSummaryColumnIndex);
            holder.readPosition = c.getString(readPositionColumnIndex);
            holder.readPercent = c.getString(readPercentColumnIndex);


            holder.bookClass = c.getString(classColumnIndex);
            holder.shelfOrder = c.getLong(shelfOrderColumnIndex);
            holder.shelfOrderInFolder = c.getLong(shelfOrderInFolderColumnIndex);
            holder.downTotalSize = c.getInt(downTotalSizeColumnIndex);
            // When no cover path is stored but the file path has a name part, the cover location
            // is derived from the file path.
            if (TextUtils.isEmpty(holder.coverPath) && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.filePath))) {
                holder.coverPath = PATH.getCoverPathName(holder.filePath);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // The status is set even when reading the cursor failed part way. Rows with a nonzero
        // bookId get download state keyed by file path, which must then be non-null because
        // initState hashes it. Other rows get an empty BookStatus.
        if (holder.bookId != 0) {
            holder.status = initState(holder.filePath);
        } else {
            holder.status = new BookStatus();
        }
        return holder;
    }

    /**
     * The status is keyed by the hash of keyFile. DownloadManager is asked first and
     * BookSyncManager second. If neither knows the file, the status carries only the key.
     */
    public BookStatus initState(String keyFile) {
        BookStatus state = new BookStatus(keyFile.hashCode());
        // 下载
        DOWNLOAD_INFO info = DownloadManager.getInstance().getDownloadInfo(keyFile);
        if (info == null) {
            info = BookSyncManager.getInstance().getDownloadInfo(keyFile);
            if (info == null) {
                return state;
            }
        }
        // A total size of 0 yields 0 progress instead of dividing by zero. Otherwise this is the
        // fraction done, for example 512 of 2048 bytes gives 0.25.
        state.downloadProgress = info.fileTotalSize == 0 ? 0f : (float) (info.fileCurrSize)
                / (float) info.fileTotalSize;
        state.downloadStatus = info.downloadStatus;

        return state;
    }

    /**
     * A null or empty class, or any of three fixed class names, counts as the top-level shelf
     * rather than a folder.
     */
    public static boolean isFolderTypeBookShelf(String ShelfItemClass) {
        boolean result = TextUtils.isEmpty(ShelfItemClass)
                || "\u5168\u90e8\u5206\u7c7b".equals(ShelfItemClass)
                || "\u5168\u90e8\u56fe\u4e66".equals(ShelfItemClass)
                || "\u4e66\u67b6".equals(ShelfItemClass);

        return result;
    }

    /**
     * This counts sqlite_master entries of type table named shelfitem. A failed query leaves -1,
     * which also reports false.
     */
    public boolean queryShelfItemTableExist( ) {
        String sql = "select count(*) from sqlite_master where type == ? and name == ?";
        Cursor c = null;
        int resultCount = -1;
        try {
            c = rawQuery(sql, new String[]{"table", "shelfitem"});
            if (c.moveToNext()) {
                resultCount = c.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return resultCount <= 0 ? false : true;
    }
    public boolean createShelfItem(){
       return execSQL(getSQLCreateShelfItem());
    }

    public void createMagazineTable(){
        execSQL(getSQLCreateMagazine());
    }

    public void insertMagazine(long id, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues values = new ContentValues();
        values.put("book_list_id", id);
        values.put("resource_id", resourceId);
        values.put("resource_version", resourceVersion);
        values.put("resource_type", resourceType);
        values.put("resource_name", resourceName);
        insert("book_ext", null, values);
    }
    public void insertUpdateMagazine(long id, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues values = new ContentValues();
        values.put("book_list_id", id);
        values.put("resource_id", resourceId);
        values.put("resource_version", resourceVersion);
        values.put("resource_type", resourceType);
        values.put("resource_name", resourceName);
        // This works as an upsert keyed by book_list_id. A row is inserted only when no existing
        // row was updated.
        int update = update("book_ext", values, "book_list_id=?", new String[]{String.valueOf(id)});
        if (update <= 0) {
            insert("book_ext", null, values);
        }
    }

    public Cursor queryCatalogItemById(long bookId) {
        return query("book_ext", new String[]{"book_list_id","resource_id","resource_type","resource_version","resource_name"}, "book_list_id=" + bookId, null, null, null, null);
    }

    public Cursor queryMagazineByMagazineId(int resourceId) {
        return query("book_ext", null, "resource_id=" + resourceId, null, null, null, null);
    }

    /**
     * This builds a "create table if not exists book_ext (...)" statement, so it can run on every
     * start without error. book_list_id is the primary key, which allows one row per booklist id.
     * The ten item_ext_txt columns are spare text fields.
     */
    public static String getSQLCreateMagazine(){
        ArrayList<ColumnDef> columns = new ArrayList<DBAdapter.ColumnDef>();
        columns.add(new ColumnDef("book_list_id", "integer primary key"));
        columns.add(new ColumnDef("resource_id", "integer"));
        columns.add(new ColumnDef("resource_type", "integer"));
        columns.add(new ColumnDef("resource_version", "integer"));
        columns.add(new ColumnDef("resource_name", "text"));

        columns.add(new ColumnDef("item_ext_txt1", "text"));
        columns.add(new ColumnDef("item_ext_txt2", "text"));
        columns.add(new ColumnDef("item_ext_txt3", "text"));
        columns.add(new ColumnDef("item_ext_txt4", "text"));
        columns.add(new ColumnDef("item_ext_txt5", "text"));
        columns.add(new ColumnDef("item_ext_txt6", "text"));
        columns.add(new ColumnDef("item_ext_txt7", "text"));
        columns.add(new ColumnDef("item_ext_txt8", "text"));
        columns.add(new ColumnDef("item_ext_txt9", "text"));
        columns.add(new ColumnDef("item_ext_txt10", "text"));

        StringBuilder response = new StringBuilder();
        // create
        response.append("create table if not exists ");
        response.append("book_ext");
        response.append(" (");

        // Each column becomes "name type", with commas between entries. For example, "book_list_id
        // integer primary key,resource_id integer,...".
        int size = columns.size();
        for (int i = 0; i < size; i++) {
            ColumnDef def = columns.get(i);
            if (def == null) {
                continue;
            }
            response.append(def.columnName);
            response.append(" ").append(def.columnType);

            if (i != (size - 1)) {
                response.append(",");
            }
        }
        response.append(");");
        return response.toString();
    }

    public static class ColumnDef {
        public String columnName;
        public String columnType;

        public ColumnDef(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
