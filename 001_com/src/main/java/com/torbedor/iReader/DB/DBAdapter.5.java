package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.online.HistoryItem;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter extends DBBase {
    private static DBAdapter instance;
    private static int cachedBookIdIndex = -1;
    private static int cachedColumnIndex = -1;
    private static int bookIdColumn = -1;

    public static class ColumnDef{
        public String columnName = null;
        public String columnType = null;

        public ColumnDef(String pColumnName, String pColumnType) {
            columnName = pColumnName;
            columnType = pColumnType;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public boolean deleteDownload(String pPath) {
        int id = delete("download", "path =?", new String[] { pPath });
        return id > 0;
    }

    /** 
     * -------------------------batch-donwload------------------------- 
     */
    public static String getSQLCreateBatchDownloadList() {
        // List order decides the column order of the table. For the history table, the loop
        // produces "create table if not exists history (_id integer primary key autoincrement,info
        // text);".
        ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();

        list.add(new ColumnDef("id", "integer primary key autoincrement"));
        list.add(new ColumnDef("type", "integer"));
        list.add(new ColumnDef("bookId", "integer"));
        list.add(new ColumnDef("bookName", "text"));
        list.add(new ColumnDef("chapterId", "integer"));
        list.add(new ColumnDef("chapterName", "text"));
        list.add(new ColumnDef("status", "integer"));
        list.add(new ColumnDef("progress", "integer"));
        list.add(new ColumnDef("mediaFilePath", "text"));
        list.add(new ColumnDef("mediaUrl", "text"));
        list.add(new ColumnDef("mediaToken", "text"));
        list.add(new ColumnDef("tokenFilePath", "text"));
        list.add(new ColumnDef("fileSize", "integer"));
        
        // 连接成create sql 语句
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("batchdownload");
        sb.append(" (");

        int size = list.size();
        ColumnDef columnDef;
        for (int i = 0; i < size; i++) {
            columnDef = list.get(i);
            if (columnDef != null) {
                sb.append(columnDef.columnName);
                sb.append(" ");
                sb.append(columnDef.columnType);
                // A comma is appended after every column except the last one.
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            columnDef = null;
        }
        sb.append(");");
        return sb.toString();
    }
    
    public boolean deleteBatchDownload(int bookId, int chapterId) {
        // Both ids must match. True means at least one row was removed.
        int id = delete("batchdownload", "bookId =? AND chapterId = ?", new String[] { String.valueOf(bookId), String.valueOf(chapterId) });
        return id > 0;
    }
    
    /** 
     * -------------------------history------------------------- 
     */
    public static String getSQLCreateHistoryList() {
        ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();
        list.add(new ColumnDef("_id", "integer primary key autoincrement"));
        list.add(new ColumnDef("info", "text"));
        // 连接成create sql 语句
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("history");
        sb.append(" (");

        int size = list.size();
        ColumnDef columnDef;
        for (int i = 0; i < size; i++) {
            columnDef = list.get(i);
            if (columnDef != null) {
                sb.append(columnDef.columnName);
                sb.append(" ");
                sb.append(columnDef.columnType);
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            columnDef = null;
        }
        sb.append(");");
        return sb.toString();
    }
    
    private void fillHistoryValues(ContentValues values, HistoryItem item)
    {
        // Only info is written, and _id is assigned by autoincrement.
        values.put("info", item.info);
    }

    public long insertHistory(HistoryItem item) {
        ContentValues values = new ContentValues();
        fillHistoryValues(values, item);
        return insert("history", null, values);
    }

    public boolean deleteHistory(long id) {
        int ret = delete("history", "_id=" + id, null);
        return ret > 0;
    }

    public boolean deleteHistory(String url) {
        // The url is compared against the whole info column, so a row is deleted only on an exact
        // match.
        int ret = delete("history", "info =?", new String[]{url});
        return ret > 0;
    }

    public Cursor queryHistory(String pSelection, String pOrderBy) {
        // When no order is given, the newest history rows come first.
        if(pOrderBy == null) pOrderBy = "_id desc";
        return query("history", new String[] { "_id", "info" }, pSelection, null, null, null, pOrderBy);
    }

    public String getSQLCreateExtraTable() {
        
            StringBuilder sb = new StringBuilder();
            // The publisher column is spelled "pubisher", and every read and write in this class
            // uses that same spelling. Renaming it means changing all of them together.
            sb.append("CREATE TABLE IF NOT EXISTS ").append("extra").append(" (")
                    .append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("bookid").append(" Integer,")
                    .append("name").append(" varchar(300),")
                    .append("publisherId").append(" Integer,")
                    .append("pubisher").append(" varchar(300),")
                    .append("categoryId").append(" Integer,")
                    .append("categoryName").append(" varchar(300),")
                    .append("author").append(" varchar(300),")
                    .append("item_ext_txt1").append(" text,")
                    .append("item_ext_txt2").append(" text,")
                    .append("item_ext_txt3").append(" text,")
                    .append("item_ext_txt4").append(" text").append(" );");
            return sb.toString();
    }

    public ArrayList<Integer> getAllBookid() {
        Cursor c = null;
        try {
            c = query("booklist", null, null, null, null, null, null);
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }

            ArrayList<Integer> infoList = new ArrayList<Integer>();
            int nameIndex = c.getColumnIndex("bookid");
            // When the query succeeds but has no rows, this returns an empty list. It returns null
            // only when the query fails or throws.
            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                infoList.add(c.getInt(nameIndex));
            }
            return infoList;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public ArrayList<Integer> getAllExtraBookid() {
        Cursor c = null;
        try {
            c = query("extra", null, null, null, null, null, null);
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }

            ArrayList<Integer> infoList = new ArrayList<Integer>();
            int bookidIndex = c.getColumnIndex("bookid"); //获取book_id列的index

            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                infoList.add(c.getInt(bookidIndex));
            }
            return infoList;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * the given book id is exist or not
     */
    public boolean hasBookIdExist(int bookid){

        Cursor c = null;
        try {
            c = query("extra", null, "bookid=" + bookid, null, null, null, null);
            if (c == null) {
                return false;
            }
            // Any matching row counts as existing. A failed query is also reported as false.
            if(c.moveToNext()){
                return true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }
    /**
     * delete book extra info by bookid
     */
    public boolean deleteBookExtraInfoByBookId(int bookid){
        boolean flag = false;
        // A bookid of zero or below never reaches the database, and the method returns false.
        if(bookid > 0){
            try {
                int ret = delete("extra", "bookid=" + bookid, null);
                flag = ret > 0;
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        return flag;
    }

    /**
     * get book extra info by fuzzy search key
     * @param key
     */
    public ArrayList<BookExtraInfo> getBookExtraInfos(String key, String publishers, String categoryName) {
        Cursor c = null;
        try {
            boolean isKeyEmpty = StringUtil.isEmpty(key);
            boolean ispublishersEmpty = StringUtil.isEmpty(publishers);
            boolean isCategoryNameEmpty = StringUtil.isEmpty(categoryName);
            // single quotes are doubled so that the values stay inside their SQL literals
            String safeKey = String.valueOf(key).replace("'", "''");
            StringBuilder builder = new StringBuilder();
            builder.append("select * from extra");
            builder.append(" WHERE ");
            // Each condition adds " AND " only when a later condition is present, so no connector
            // is left dangling. For publishers "A", an empty category and key "x" this gives WHERE
            // pubisher = 'A' AND (name like '%x%' OR author like '%x%' ).
            builder.append(ispublishersEmpty ? "" : "pubisher = '" + String.valueOf(publishers).replace("'", "''") + "'"
                    + ((isCategoryNameEmpty && isKeyEmpty) ? "" : " AND "));
            builder.append(isCategoryNameEmpty ? "" : "categoryName = '" + String.valueOf(categoryName).replace("'", "''") + "'"
                    + (isKeyEmpty ? "" : " AND "));
            builder.append(isKeyEmpty ? "" : "(name like '%" + safeKey + "%' OR author like '%" + safeKey + "%' )");
            c = execRawQuery(builder.toString());
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }

            ArrayList<BookExtraInfo> infoList = new ArrayList<BookExtraInfo>();

            int bookidIndex = c.getColumnIndex("bookid"); //获取book_id列的index

            int nameIndex = c.getColumnIndex("name"); //获取name列的index
            int publisherIdIndex = c.getColumnIndex("publisherId"); //获取publisherId列的index
            int pubisherIndex = c.getColumnIndex("pubisher"); //获取pubisher列的index
            int categoryIdIndex = c.getColumnIndex("categoryId"); //获取categoryId列的index
            int categoryNameIndex = c.getColumnIndex("categoryName"); //获取categoryName列的index
            int authorIndex = c.getColumnIndex("author"); //获取author列的index
            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                int bookid = c.getInt(bookidIndex);
                String name = c.getString(nameIndex);
                int publisherid = c.getInt(publisherIdIndex);
                String publisher = c.getString(pubisherIndex);
                int categoryid = c.getInt(categoryIdIndex);
                String categoryname = c.getString(categoryNameIndex);
                String author = c.getString(authorIndex);

                infoList.add(new BookExtraInfo(bookid, name, publisherid, publisher, categoryid, categoryname, author));
            }
            return infoList;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * 根据模糊查询的key，获取相关的所有出版商和所有的分类名，以json字符串方式返回
     * @param key
     * @return
     */
    public String getBookExtraSortInfosByFuzzyKey(String key){
        Cursor c = null;
        try {
            boolean iskeyEmpty = StringUtil.isEmpty(key);
            // single quotes are doubled so that the key stays inside its SQL literal
            String safeKey = String.valueOf(key).replace("'", "''");
            StringBuilder builder = new StringBuilder();
            builder.append("select * from extra");
            builder.append(iskeyEmpty?"":" WHERE (name like '%"+safeKey+"%' OR author like '%" + safeKey + "%' )");
            c = execRawQuery(builder.toString());
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }
            StringBuilder categoryNames = new StringBuilder();
            StringBuilder publishers = new StringBuilder();
            int publisherIndex = c.getColumnIndex("pubisher"); //获取pubisher列的index
            int categoryNameIndex = c.getColumnIndex("categoryName"); //获取categoryName列的index

            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                String publisher = c.getString(publisherIndex);
                String category = c.getString(categoryNameIndex);
                if(!StringUtil.isEmpty(publisher)){
                    // The comma is left out only after the cursor's last row. Values are not
                    // deduplicated, so publishers A, A and B give "A,A,B". Categories work the
                    // same way.
                    if(c.isLast()){
                        publishers.append(publisher);
                    } else {
                        publishers.append(publisher);
                        publishers.append(",");
                    }
                }
                if(!StringUtil.isEmpty(category)){
                    if(c.isLast()){
                        categoryNames.append(category);
                    } else {
                        categoryNames.append(category);
                        categoryNames.append(",");
                    }
                }
            }
            // With publishers A and B and category C, this returns
            // {'publishers':'A,B','categorys':'C'}.
            String data = "{'publishers':'" + publishers.toString() +"','categorys':'"+categoryNames.toString()+"'}";
            return data;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public void updateOrinsertExtraTable(BookExtraInfo info){
        try {
            BookItem item = queryBookID(info.bookId);
            // Extra info is stored only for books in booklist whose file exists or whose cartoon
            // is downloaded. Other books are skipped without any error.
            if (item == null || (!FILE.isExist(item.mFile) && !CartoonUtils.isBookDownloaded(item))) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("bookid", info.bookId);
            values.put("name", info.bookName);
            values.put("publisherId", info.publisherId);
            values.put("pubisher", info.publisher);
            values.put("categoryId", info.categoryId);
            values.put("categoryName", info.categoryName);
            values.put("author", info.authorJson);

            // The row is updated first and inserted only when no row matched, so repeated calls
            // for the same bookid reuse one row instead of adding another.
            int result = update("extra", values, "bookid =" + info.bookId, null);
            if (result <= 0){
                result = (int)insert("extra", null, values);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 批量更新book extra table
     * @param booklist
     */
    public void batchExtraTable(List<BookExtraInfo> booklist){
        // A null or empty list does nothing. Each book is handled separately, and a failure on one
        // is logged inside updateOrinsertExtraTable, so the rest of the list still gets processed.
        if(booklist != null && booklist.size() > 0){
            for(BookExtraInfo book:booklist){
                updateOrinsertExtraTable(book);
            }
        }
    }

    /**
     * 检查某表是否存在
     * @param tableName
     * @return
     */
    public boolean tableIsExist(String tableName) {
        if (tableName == null) {
            return false;
        }
        boolean flag = false;
        Cursor c = null;
        try {
            // The name is trimmed and then matched against table entries in sqlite_master. A count
            // above zero means the table exists.
            c = execRawQuery("select count(*) as c from sqlite_master where type ='table' and name ='"
                    + tableName.trim() + "' ");
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return false;
            }
            if (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return flag;
    }

    public String getSQLCreateTxtUploadTable() {

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append("txtupload").append(" (")
                    .append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("bookname").append(" varchar(300),")
                    .append("username").append(" varchar(300));");
            return sb.toString();
    }

    public boolean haveUploaded(String userName, String bookName){
        Cursor c = null;
        try {
            // single quotes are doubled so that the values stay inside their SQL literals
            String safeBookName = String.valueOf(bookName).replace("'", "''");
            String safeUserName = String.valueOf(userName).replace("'", "''");
            // Returns true only when a row matches both this book name and this user name.
            c = execRawQuery("select * from txtupload WHERE bookname = '"+safeBookName +"' AND username = '" + safeUserName +"'");
            if (c == null) {
                return false;
            }
            if(c.moveToNext()){
                return true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public void insertTxtUploadTable(String name, String bookName){
        try {
            ContentValues values = new ContentValues();
            values.put("bookname", bookName);
            values.put("username", name);
            insert("txtupload", null, values);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /********************************************************************************* 
     *-----------------------------------下载状态数据库更新
     *********************************************************************************
     */
    public Cursor queryDownload(String pSelection, String pOrderBy) {
        // When no order is given, download rows come back in _id order.
        if(pOrderBy == null) pOrderBy = "_id";
        return query("download", new String[] { "_id", "type", "path", "name", "url", "image_url", "file_size", "status", "size_str" }, pSelection, null, null, null, pOrderBy);
    }

    /**
     * Exceptions are logged and swallowed, so false is the caller's only sign that the statement
     * failed.
     */
    @Override
    public synchronized boolean execSQL(String sql) {
        boolean result = false;
        try {
            mDB.execSQL(sql);
            result = true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return result;
    }
    /**
     * This variant swallows failures too, and it gives the caller no result to check.
     */
    @Override
    public synchronized void execSQL(String sql, Object[] bindArgs) {
        try {
            mDB.execSQL(sql,bindArgs);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }
    /**
     * Returns null when the query throws, after logging it. That is why every caller checks the
     * cursor for null before reading it.
     */
    @Override
    public Cursor execRawQuery(String sql) {
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return cursor;
    }

    public void tryUpdateBookSortField()
    {
        SPHelper sph = SPHelper.getInstance();
        String lastVer = sph.getString("iReader_version", "");
        // The booklist is rewritten through updateBook only when the stored "iReader_version"
        // differs from the current version. This method compares the version but never stores it.
        if(lastVer.equals(Device.APP_UPDATE_VERSION)) return;
        
        BookItem bookItem;
        Cursor cursor = query("booklist", null, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            bookItem = new BookItem("");
            fillBookItem(bookItem, cursor);
            updateBook(bookItem);
        }
        if(cursor != null) cursor.close();
    }
    
    public Cursor queryAllBooks(String pSelection, String pOrderBy, String[] args) {
        
        // When no order is given, the most recently read books come first.
        if(pOrderBy == null) pOrderBy = "readlasttime desc";
        // The id is aliased to _id because Android's CursorAdapter requires a column with that
        // name.
        return query("booklist", new String[] { "id AS _id", "name", "bookid",
                "path", "coverpath", "type", "coverusedef",
                "readposition", "readpercent" }, pSelection, args, null, null,
                pOrderBy);
    }
}
