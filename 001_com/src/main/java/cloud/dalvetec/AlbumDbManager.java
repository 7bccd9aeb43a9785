/*
 * Manages the local album table in evtaren.db through a process-wide singleton that hands storage
 * work to the EvtaRen database helper. initDatabase is meant to run before searching: it makes
 * sure the file holds a table for the current user, purges flagged rows, and switches the search
 * query to newest-download-first. Readers turn cursors into EvtaRen lists and treat rows whose
 * flagDel is 1 as hidden. Most list readers return null rather than an empty list when nothing is
 * found.
 */
package cloud.dalvetec;

import android.content.Context;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import app.browser.FileUtils;
import app.evtaren.EvtaRenDb;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 专辑数据库相关操作
 */
public class AlbumDbManager {

    /**
     * Created lazily by getInstance and cleared by close. A later getInstance therefore builds a
     * fresh manager whose searchSql is the unordered default again until initDatabase runs.
     */
    private static AlbumDbManager instance;

    /**
     * Format template with five %s slots, where each %% becomes a literal % so every slot sits
     * inside a LIKE wildcard pair. The first four slots take the whole key and the fifth takes
     * only its first character. For key "ab", a row matches if author, name or pinyin contains
     * "ab", or if pinyinall contains "ab" while pinyin contains "a".
     */
    private String searchSql = "select * from " + EvtaRenDb.getUserTableName()
            + " where flagDel <> 1"
            + " and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%'))";

    private AlbumDbManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static AlbumDbManager getInstance() {
        if (AlbumDbManager.instance == null) {
            synchronized (AlbumDbManager.class) {
                // The second null test inside the class lock keeps a thread that waited on the
                // lock from replacing a manager another thread has just built.
                if (AlbumDbManager.instance == null) {
                    AlbumDbManager.instance = new AlbumDbManager();
                }
            }
        }

        return AlbumDbManager.instance;
    }

    /**
     * Closes the shared helper and drops the singleton, so the next getInstance starts from a new
     * manager.
     */
    public void close() {
        EvtaRenDb.getInstance().close();
        instance = null;
    }

    /**
     * Counts rows not flagged deleted. Returns 0 when the query throws, gives no cursor or gives
     * no row, and the finally block closes the cursor on every path.
     */
    public int countAlbums() {
        int count = 0;
        Cursor cursor = null;
        try {
            String countSql = "select count(*) from " + EvtaRenDb.getUserTableName() + " where flagDel <> 1";
            cursor = EvtaRenDb.getInstance().execRawQuery(countSql);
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

    public void saveAlbums(List<EvtaRen> albums) {
        EvtaRenDb.getInstance().insertOrReplaceAll(albums);
    }

    /**
     * There are three cases. If the file exists and has the current user's table, it is left
     * alone. If the file exists without that table, it is backed up, deleted and replaced by the
     * current user's backup. If there is no file, only the restore is tried. Flagged rows are
     * purged in every case, and the rebuilt query reads the table name again at this call and
     * orders by downloadTime, newest first.
     */
    public void initDatabase() {
        String pt = PATH.getDataBaseDir() + "evtaren.db";
        File f = new File(pt);
        if (f.exists()) {
            // Table is not exist.
            if (!EvtaRenDb.getInstance().tableExists(EvtaRenDb.getUserTableName())) {
                backupDatabase(f);
                restoreDatabase(f);
            }
        } else {
            restoreDatabase(f);
        }

        EvtaRenDb.getInstance().deleteOldFlagged();

        // 搜索结果按下载时间倒序
        searchSql = "select * from " + EvtaRenDb.getUserTableName()
                + " where flagDel <> 1 "
                + "and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%')) order by downloadTime desc";
    }

    /**
     * Paging is left entirely to queryPage; page and size are not checked here.
     */
    public List<EvtaRen> getAlbumPage(int page, int size) {
        return EvtaRenDb.getInstance().queryPage(page, size);
    }

    /**
     * The cursor is returned open, so closing it is up to the caller.
     */
    public Cursor getAllCursor() {
        return EvtaRenDb.getInstance().queryVisible();
    }

    public List<EvtaRen> getAllAlbums() {
        List<EvtaRen> list = null;
        // Returns null, not an empty list, when the cursor is null or has no rows; the cursor is
        // closed on both paths.
        Cursor c = EvtaRenDb.getInstance().queryVisible();
        if (c != null && c.getCount() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
            Date tempDate = new Date();
            list = new ArrayList<>(c.getCount());
            // Starting before the first row, moveToNext visits each row once in the cursor's
            // order.
            while (c.moveToNext()) {
                EvtaRen album = EvtaRenDb.parseAlbum(c);
                tempDate.setTime(album.downloadTime);
                list.add(album);
            }
        }
        Util.close(c);

        return list;
    }

    public List<EvtaRen> getDownloadedAlbums() {
        return EvtaRenDb.getInstance().queryAllByPinyin();
    }

    public List<EvtaRen> getAlbums(boolean asc) {
        // The asc flag goes straight to queryByAsset, which decides ordering; rows are then read
        // by index from 0 to count-1.
        Cursor c = EvtaRenDb.getInstance().queryByAsset(asc);
        int size = c != null ? c.getCount() : 0;
        List<EvtaRen> list = null;
        if (size > 0) {
            list = new ArrayList<EvtaRen>(c.getCount());
            for (int i = 0; i < size; i++) {
                c.moveToPosition(i);
                EvtaRen book = EvtaRenDb.parseAlbum(c);
                list.add(book);
            }
        }
        Util.close(c);

        return list;
    }
    
    public List<EvtaRen> searchAlbums(String key) {
        // A null or empty key returns null, as do a query error and an empty result, so this
        // method never hands back an empty list.
        if (key == null || "".equals(key))
            return null;

        Cursor searchC = null;
        List<EvtaRen> list = null;
        try {
            // 转义单引号，避免拼接到 SQL 中出错
            String safeKey = key.replace("'", "''");
            // The key is non-empty here, so charAt(0) cannot fail. Escaping acts on format
            // arguments, so a % in the key becomes a LIKE wildcard rather than a format specifier.
            String safeFirst = String.valueOf(key.charAt(0)).replace("'", "''");
            String sql = String.format(searchSql, safeKey, safeKey, safeKey, safeKey, safeFirst);
            searchC = EvtaRenDb.getInstance().execRawQuery(sql);
            list = EvtaRenDb.parseAlbums(searchC);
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
     * 返回所有不在本地书单的专辑列表
     */
    public List<EvtaRen> getAlbumsNotInBookList() {
        Cursor c = null;
        List<EvtaRen> allList = null;
        List<EvtaRen> columnList = null;

        try {
            // Loads all visible albums, then removes those whose id appears in booklist in the
            // main database. removeAll compares by equals and the probe objects carry only an id,
            // so matching depends on how EvtaRen defines equality. An empty booklist leaves the
            // full list, and no visible albums gives null.
            allList = AlbumDbManager.getInstance().getAllAlbums();
            c = DBAdapter.getInstance().execRawQuery("select bookid from booklist");
            if (c != null && c.getCount() > 0) {
                columnList = new ArrayList<EvtaRen>();
                while (c.moveToNext()) {
                    EvtaRen book = new EvtaRen();
                    book.id = c.getInt(c.getColumnIndex("bookid"));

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
    
    public boolean containsAlbum(String fileName) {
        // Returns the result of markDeleted for this file name, so every call also performs that
        // database step.
        return EvtaRenDb.getInstance().markDeleted(fileName); 
    }

    private void backupDatabase(File source) {
        // The backup is named from the user name read out of the file's own tables. The helper is
        // closed before the copy and deleteDatabase, so both act on a file the helper no longer
        // holds open.
        File backupFile = new File(PATH.getBackupDir() + EvtaRenDb.getDbName(EvtaRenDb.getInstance().getUserNameFromTables()));
        EvtaRenDb.getInstance().close();
        FileUtils fu = new FileUtils();
        fu.copyTree(source, backupFile);
        Context context = APP.getAppContext();
        context.deleteDatabase("evtaren.db");
    }

    private void restoreDatabase(File source) {
        // Looks for a backup named from the current account's user name and copies it over source.
        // If the copy succeeds but the user table is still missing, the database and that backup
        // are both deleted. A missing backup or a failed copy leaves everything unchanged.
        String curName = Account.getInstance().getUserName();
        File backupFile = new File(PATH.getBackupDir() + EvtaRenDb.getDbName(curName));
        if (backupFile.exists()) {
            FileUtils fu = new FileUtils();
            if (fu.copyTree(backupFile, source)) {
                if (!EvtaRenDb.getInstance().tableExists(EvtaRenDb.getUserTableName())) {
                    EvtaRenDb.getInstance().close();
                    Context context = APP.getAppContext();
                    context.deleteDatabase("evtaren.db");
                    backupFile.delete();
                }
            }
        }
    }
}
