/*
 * Manages the local cloud-book table in cloud.db through a process-wide singleton that delegates
 * to CloudDatabase. initDatabase should run before searching: it backs up a cloud.db lacking the
 * current user's table, restores that user's own backup, drops stale books, and switches search
 * results to newest-update-first. Rows whose status is 1 are excluded from counting and searching.
 * Most list readers return null instead of an empty list.
 */
package cloud.dalvetec;

import android.content.Context;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import app.browser.FileUtils;
import app.evtaren.CloudDatabase;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookDbManager {

    /**
     * Reset to null by close, which makes the next getInstance construct a manager with the
     * unordered searchSql until initDatabase is called again.
     */
    private static BookDbManager instance;

    /**
     * Five %s slots inside LIKE wildcards, written as %% so String.format leaves a literal %.
     * Slots one to four get the escaped key and slot five gets its first character. For key "xy",
     * a row matches on author, name or pinyin containing "xy", or on pinyinall containing "xy"
     * together with pinyin containing "x".
     */
    private String searchSql = "select * from " + CloudDatabase.getTableName()
            + " where status <> 1"
            + " and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%'))";

    private BookDbManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static BookDbManager getInstance() {
        if (instance == null) {
            synchronized (BookDbManager.class) {
                // The repeated null check under the class lock stops a thread that queued on the
                // lock from overwriting an instance created meanwhile.
                if (instance == null) {
                    instance = new BookDbManager();
                }
            }
        }

        return BookDbManager.instance;
    }

    public void close() {
        // Closes CloudDatabase and forgets the singleton.
        CloudDatabase.getInstance().close();
        instance = null;
    }

    /**
     * Gives 0 if the query throws or returns no cursor or row; the cursor is closed in finally
     * either way.
     */
    public int countBooks() {
        int count = 0;
        Cursor cursor = null;
        try {
            String countSql = "select count(*) from " + CloudDatabase.getTableName() + " where status <> 1";
            cursor = CloudDatabase.getInstance().execRawQuery(countSql);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return count;
    }

    public void saveBooks(List<CloudBook> books) {
        CloudDatabase.getInstance().saveBooks(books);
    }

    /**
     * If cloud.db exists and already has the current user's table, nothing is copied. If it exists
     * without the table, it is backed up under the tables' user name, deleted, then replaced by
     * the current user's backup. If it is absent, only the restore runs. deleteStaleBooks runs
     * afterwards in all cases, and searchSql is rebuilt with the table name read at this call,
     * sorted by updatetime descending.
     */
    public void initDatabase() {
        String pt = PATH.getDataBaseDir() + "cloud.db";
        File f = new File(pt);
        if (f.exists()) {
            if (!CloudDatabase.getInstance().isTableExists(CloudDatabase.getTableName())) {
                backupDatabase(f);
                restoreDatabase(f);
            }
        } else {
            restoreDatabase(f);
        }

        CloudDatabase.getInstance().deleteStaleBooks();

        // 搜索结果按更新时间倒序
        searchSql = "select * from " + CloudDatabase.getTableName()
                + " where status <> 1"
                + " and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%')) "
                + "order by updatetime desc";
    }

    public List<CloudBook> getBookPage(int page, int size) {
        // page and size pass unchecked to getBooksPage.
        return CloudDatabase.getInstance().getBooksPage(page, size);
    }

    public Cursor getAllCursor() {
        // Returned open; the caller is responsible for closing it.
        return CloudDatabase.getInstance().queryVisibleCursor();
    }

    public List<CloudBook> getAllBooks() {
        List<CloudBook> list = null;
        // Yields null when the cursor is null or empty, otherwise one CloudBook per row in cursor
        // order; the cursor is closed afterwards.
        Cursor c = CloudDatabase.getInstance().queryVisibleCursor();
        if (c != null && c.getCount() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
            Date tempDate = new Date();
            list = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                CloudBook book = CloudDatabase.cursorToBook(c);
                tempDate.setTime(book.mUpdateTime);
                list.add(book);
            }
        }
        Util.close(c);

        return list;
    }

    public List<CloudBook> getDownloadedBooks() {
        return CloudDatabase.getInstance().getBooksSortedByPinyin();
    }

    public List<CloudBook> getBooks(boolean asc) {
        // Ordering comes from queryCursorByFlag according to asc; each index from 0 to count-1 is
        // visited with moveToPosition.
        Cursor c = CloudDatabase.getInstance().queryCursorByFlag(asc);
        int size = c != null ? c.getCount() : 0;
        List<CloudBook> list = null;
        if (size > 0) {
            list = new ArrayList<CloudBook>(c.getCount());
            for (int i = 0; i < size; i++) {
                c.moveToPosition(i);
                CloudBook book = CloudDatabase.cursorToBook(c);
                list.add(book);
            }
        }
        Util.close(c);

        return list;
    }
    
    public List<CloudBook> searchBooks(String key) {
        // Null comes back for a null or empty key, a failed query or no matches.
        if (key == null || "".equals(key))
            return null;

        Cursor searchC = null;
        List<CloudBook> list = null;
        try {
            // 转义单引号，避免拼接到 SQL 中出错
            String safeKey = key.replace("'", "''");
            // charAt(0) is safe because an empty key already returned. Quotes are doubled in both
            // the key and its first character; a % in the key passes through format untouched and
            // acts as a LIKE wildcard.
            String safeFirst = String.valueOf(key.charAt(0)).replace("'", "''");
            String sql = String.format(searchSql, safeKey, safeKey, safeKey, safeKey, safeFirst);
            searchC = CloudDatabase.getInstance().execRawQuery(sql);
            list = CloudDatabase.cursorToBooks(searchC);
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(searchC);
        }
        return null;
    }

    /**
     * 返回所有不在本地书单的云图书列表
     */
    public List<CloudBook> getBooksNotInBookList() {
        Cursor c = null;
        List<CloudBook> allList = null;
        List<CloudBook> columnList = null;

        try {
            // Starts from all visible books and strips those whose id is listed in booklist of the
            // main database. The probe CloudBook objects set only mBookId, so removeAll removes a
            // book only if CloudBook equality matches on that field. With no booklist rows the
            // full list is returned, and with no visible books the result is null.
            allList = BookDbManager.getInstance().getAllBooks();
            c = DBAdapter.getInstance().execRawQuery("select bookid from booklist");
            if (c != null && c.getCount() > 0) {
                columnList = new ArrayList<CloudBook>();
                while (c.moveToNext()) {
                    CloudBook book = new CloudBook();
                    book.mBookId = c.getInt(c.getColumnIndex("bookid"));

                    columnList.add(book);
                }

                if (allList != null && columnList != null) {
                    allList.removeAll(columnList);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }

        return allList;
    }
    
    public boolean containsBook(String fileName) {
        // Hands back whatever markBooksImported returns for this file name, so each call also runs
        // that update.
        return CloudDatabase.getInstance().markBooksImported(fileName); 
    }

    private void backupDatabase(File source) {
        // The backup file name comes from the table name found in the current cloud.db.
        // CloudDatabase is closed first so the copy and deleteDatabase act on a file it no longer
        // holds open.
        File backupFile = new File(PATH.getBackupDir() + CloudDatabase.getDbPath(CloudDatabase.getInstance().findCloudTableName()));
        CloudDatabase.getInstance().close();
        FileUtils fu = new FileUtils();
        fu.copyTree(source, backupFile);
        Context context = APP.getAppContext();
        context.deleteDatabase("cloud.db");
    }

    private void restoreDatabase(File source) {
        // Copies the backup named after the signed-in user over source. If the copy works but the
        // table is still absent, cloud.db and the backup are both deleted. Without a backup, or
        // when the copy fails, nothing changes.
        String curName = Account.getInstance().getUserName();
        File backupFile = new File(PATH.getBackupDir() + CloudDatabase.getDbPath(curName));
        if (backupFile.exists()) {
            FileUtils fu = new FileUtils();
            if (fu.copyTree(backupFile, source)) {
                if (!CloudDatabase.getInstance().isTableExists(CloudDatabase.getTableName())) {
                    CloudDatabase.getInstance().close();
                    Context context = APP.getAppContext();
                    context.deleteDatabase("cloud.db");
                    backupFile.delete();
                }
            }
        }
    }
}
