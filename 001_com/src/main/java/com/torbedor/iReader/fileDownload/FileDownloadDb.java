/*
 * Persists download records in a local SQLite table, with one row per file path, and rebuilds
 * FileDownload objects from those rows. The outer class serialises callers with synchronized
 * methods and delegates SQL work to a single DbConnection. Only loadAll opens that connection.
 * Until it runs, and again after close2, save, lookup and delete calls find no open database and
 * return without doing anything. Rows are written either on every call through saveDownload or,
 * through saveIfChanged, only when a path's status differs from the last status this instance
 * saved.
 */
package com.torbedor.iReader.fileDownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class FileDownloadDb {
    private static final String COL_AUTO_STATUS = "AutoStatus";
    private static final String COL_BASE = "Base";
    private static final String COL_DOWNLOAD_FILE_NAME = "DownloadFileName";
    private static final String COL_DOWNLOAD_FILE_SIZE = "DownloadFileSize";
    private static final String COL_DOWNLOAD_STATUS = "DownloadStatus";
    private static final String COL_DOWNLOAD_URL = "DownloadURL";
    private static final String COL_EXT = "Ext";
    private static final String COL_EXT2 = "Ext2";
    private static final String COL_EXT3 = "Ext3";
    private static final String COL_EXT4 = "Ext4";
    private static final String COL_EXT5 = "Ext5";
    private static final String COL_EXT6 = "Ext6";
    private static final String COL_FILE_PATH = "FilePath";
    private static final String COL_ID = "id";
    private static final String COL_ROW_ID = "_id";
    protected static final int DB_VERSION = 1;
    protected static final String TABLE_NAME = "TBFileDownload";
    /**
     * Maps each file path to the last download status this instance wrote for it, so saveIfChanged
     * can skip writes when the status is unchanged. It lives only in memory and starts empty, so
     * the first save for each path always reaches the database.
     */
    private LinkedHashMap<String, Integer> downloadStatusMap = new LinkedHashMap();
    /**
     * This is the single connection shared by every method. It is created eagerly, but its
     * database stays null until open() runs.
     */
    private DbConnection dbConnection = new DbConnection();

    protected FileDownloadDb() {
    }

    /**
     * The database file takes the table name and version 1, and onCreate creates the table from
     * buildCreateTableSql.
     */
    private class DbOpenHelper extends SQLiteOpenHelper {
        private DbOpenHelper() {
            super(IreaderApplication.getInstance(), FileDownloadDb.TABLE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FileDownloadDb.buildCreateTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private class DbConnection {
        private SQLiteDatabase database;
        private DbOpenHelper helper;

        private DbConnection() {
        }

        /**
         * Lazily creates the helper and reuses an open database handle. Any failure while opening
         * is logged and swallowed, so callers must check isOpen rather than expect an exception.
         */
        public synchronized void open() {
            if (this.helper == null) {
                this.helper = new DbOpenHelper();
            }
            try {
                if (this.database == null || !this.database.isOpen()) {
                    this.database = this.helper.getWritableDatabase();
                }
                ensureOpen();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }

        /**
         * open calls this only after it has tried to obtain a database handle.
         */
        public synchronized void ensureOpen() {
            if (!isOpen()) {
                open();
            }
        }

        public synchronized void closeDatabase() {
            if (isOpen()) {
                this.database.close();
            }
        }

        public synchronized boolean isOpen() {
            boolean open;
            if (this.database == null || !this.database.isOpen()) {
                open = false;
            } else {
                open = true;
            }
            return open;
        }

        /**
         * Returns null when the database is not open. Otherwise the caller owns the returned
         * cursor and must close it.
         */
        private Cursor queryAll() {
            if (isOpen()) {
                return this.database.rawQuery("select * from TBFileDownload", null);
            }
            return null;
        }

        /**
         * Returns true only when the database is open and at least one row with this exact
         * FilePath was removed. An SQLiteException is reported as false.
         */
        private boolean deleteByPath(String path) {
            boolean deleted = false;
            try {
                if (!(this.database == null || !this.database.isOpen() || this.database.delete(FileDownloadDb.TABLE_NAME, "FilePath =?", new String[]{path}) <= 0)) {
                    deleted = true;
                }
                return deleted;
            } catch (SQLiteException e) {
                return false;
            }
        }

        /**
         * Upserts by FilePath. Null input, a closed database and any exception all end with
         * nothing written and nothing reported.
         */
        private void save(FileDownload fileDownload) {
            try {
                if (isOpen() && fileDownload != null) {
                    ContentValues values = new ContentValues();
                    String extJson;
                    // A missing extension object is stored as an empty string, which fromCursor
                    // reads back as an empty JSON object.
                    if (fileDownload.mFileProperty.mFileInforExt == null) {
                        extJson = "";
                    } else {
                        extJson = fileDownload.mFileProperty.mFileInforExt.toJson().toString();
                    }
                    // For an existing row, only Ext, AutoStatus, DownloadStatus and
                    // DownloadFileSize change. Base, name, URL and start time keep the values from
                    // the first insert.
                    if (exists(fileDownload.mDownloadInfo.filePathName)) {
                        values.put("Ext", extJson);
                        values.put("AutoStatus", Integer.valueOf(fileDownload.mFileProperty.mAutoDownload ? 1 : 0));
                        values.put("DownloadStatus", Integer.valueOf(fileDownload.mFileProperty.mDownload_INFO.downloadStatus));
                        values.put("DownloadFileSize", Integer.valueOf(fileDownload.mFileProperty.mDownload_INFO.fileTotalSize));
                        this.database.update(FileDownloadDb.TABLE_NAME, values, "FilePath= ?", new String[]{fileDownload.mDownloadInfo.filePathName});
                        return;
                    }
                    values.put("FilePath", fileDownload.mDownloadInfo.filePathName);
                    values.put("Base", fileDownload.mFileProperty.toBaseStr());
                    values.put("Ext", extJson);
                    values.put("AutoStatus", Integer.valueOf(fileDownload.mFileProperty.mAutoDownload ? 1 : 0));
                    // The start time goes into the generic Ext2 text column, and fromCursor parses
                    // it back with Long.parseLong.
                    values.put("Ext2", Long.valueOf(fileDownload.mFileProperty.mStartDownloadTime));
                    values.put("DownloadFileName", fileDownload.mFileProperty.mFileName);
                    values.put("DownloadStatus", Integer.valueOf(fileDownload.mFileProperty.mDownload_INFO.downloadStatus));
                    values.put("DownloadFileSize", Integer.valueOf(fileDownload.mFileProperty.mDownload_INFO.fileTotalSize));
                    values.put("DownloadURL", fileDownload.mFileProperty.mDownloadURL);
                    this.database.insert(FileDownloadDb.TABLE_NAME, null, values);
                }
            } catch (Exception e) {
            }
        }

        private boolean exists(String filePathName) {
            return findByPath(filePathName) != null;
        }

        /**
         * Builds a FileDownload from the first matching row, or returns null when the database is
         * closed, no row matches or an SQLException occurs. The cursor is closed on every exit
         * path.
         */
        private FileDownload findByPath(String filePathName) {
            Cursor cursor = null;
            if (!isOpen()) {
                return null;
            }
            try {
                cursor = this.database.query(FileDownloadDb.TABLE_NAME, null, "FilePath=?", new String[]{filePathName}, null, null, null);
                if (cursor.moveToFirst()) {
                    FileDownload fromCursor = FileDownloadDb.this.fromCursor(cursor);
                    if (cursor == null) {
                        return fromCursor;
                    }
                    cursor.close();
                    return fromCursor;
                } else if (cursor == null) {
                    return null;
                } else {
                    cursor.close();
                    return null;
                }
            } catch (SQLException e) {
                if (cursor == null) {
                    return null;
                }
                cursor.close();
                return null;
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
    }

    /**
     * Pairs a column name with its SQL type text for buildCreateTableSql.
     */
    private static final class ColumnDef {
        public String columnName;
        public String definition;

        public ColumnDef(String columnName, String definition) {
            this.columnName = columnName;
            this.definition = definition;
        }
    }

    /**
     * If status 3 was last saved for a path and the object still reports 3, nothing is written. A
     * change to 4 updates the map first and then saves the row.
     */
    public synchronized void saveIfChanged(FileDownload fileDownload) {
        if (fileDownload != null) {
            String path = fileDownload.mFileProperty.mDownload_INFO.filePathName;
            if (!this.downloadStatusMap.containsKey(path) || this.downloadStatusMap.get(path).intValue() != fileDownload.mFileProperty.mDownload_INFO.downloadStatus) {
                this.downloadStatusMap.put(path, Integer.valueOf(fileDownload.mFileProperty.mDownload_INFO.downloadStatus));
                this.dbConnection.save(fileDownload);
            }
        }
    }

    /**
     * After this call, saves, lookups and deletes become no-ops until loadAll reopens the
     * connection.
     */
    public synchronized void close2() {
        if (!(this.dbConnection == null || !this.dbConnection.isOpen())) {
            this.dbConnection.closeDatabase();
        }
    }

    /**
     * Unlike saveIfChanged, this always writes and leaves downloadStatusMap untouched.
     */
    protected synchronized void saveDownload(FileDownload fileDownload) {
        if (fileDownload != null) {
            if (this.dbConnection != null) {
                this.dbConnection.save(fileDownload);
            }
        }
    }

    /**
     * Deletes the row for the given path and returns whether a row was removed. Null or empty
     * paths return false without touching the database.
     */
    protected final synchronized boolean hasRecord(String filePathName) {
        boolean deleted = false;
        synchronized (this) {
            if (!StringUtil.isEmptyNull(filePathName) && this.dbConnection != null) {
                deleted = this.dbConnection.deleteByPath(filePathName);
            }
        }
        return deleted;
    }

    /**
     * Opens the connection and adds every row that fromCursor can rebuild into the caller's map.
     * Rows that fail to parse are skipped, and an error part-way through keeps the entries added
     * so far.
     */
    protected synchronized void loadAll(LinkedHashMap<String, FileDownload> list) {
        Cursor cursor = null;
        try {
            FileDownload fileDownload;
            this.dbConnection.open();
            cursor = this.dbConnection.queryAll();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    fileDownload = fromCursor(cursor);
                    if (fileDownload != null) {
                        // Entries are keyed by the rebuilt object's file path, so a later row with
                        // the same key replaces an earlier one.
                        list.put(fileDownload.mFileProperty.getFilePath(), fileDownload);
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable e) {
            LOG.e(e);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds a FileDownload from the Base JSON, the Ext JSON and the plain columns. Any
     * exception, such as malformed JSON or a non-numeric Ext2, makes it return null.
     */
    private final FileDownload fromCursor(Cursor cursor) {
        try {
            String Base = cursor.getString(cursor.getColumnIndex("Base"));
            String Ext = cursor.getString(cursor.getColumnIndex("Ext"));
            boolean autoDownload = cursor.getInt(cursor.getColumnIndex("AutoStatus")) == 1;
            String startTime = cursor.getString(cursor.getColumnIndex("Ext2"));
            FileDownloadInfor FileInforProperty = FileDownloadInfor.toBaseProperty(new JSONObject(Base));
            FileInforProperty.mAutoDownload = autoDownload;
            // An empty Ext value yields empty extras instead of a JSON parse error.
            JSONObject extInforJson = StringUtil.isEmpty(Ext) ? new JSONObject() : new JSONObject(Ext);
            FileInforProperty.mFileName = cursor.getString(cursor.getColumnIndex("DownloadFileName"));
            FileInforProperty.mDownloadURL = cursor.getString(cursor.getColumnIndex("DownloadURL"));
            int downloadFileSize = cursor.getInt(cursor.getColumnIndex("DownloadFileSize"));
            int downloadStatus = cursor.getInt(cursor.getColumnIndex("DownloadStatus"));
            String filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
            // A row without a stored path gets one derived from its file name. A stored path that
            // cannot be read resets the status to 0, unless it contains the fixed package-like
            // substring.
            if (StringUtil.isEmpty(filePath)) {
                filePath = FileDownloadConfig.getDownloadFullPath(FileInforProperty.mFileName);
            } else if (!filePath.contains("com.vellelor.xincao.likan") && !new File(filePath).canRead()) {
                downloadStatus = 0;
            }
            DownloadExtras fromJson = DownloadExtras.fromJson(extInforJson);
            FileInforProperty.mDownload_INFO = new DOWNLOAD_INFO(filePath, FileInforProperty.mDownloadURL, downloadFileSize, FileInforProperty.isRange, true);
            // A download that was running when stored is restored with status 2
            if (downloadStatus == 1) {
                downloadStatus = 2;
            }
            FileInforProperty.mDownload_INFO.downloadStatus = downloadStatus;
            FileInforProperty.mFileInforExt = fromJson;
            // With no stored start time, the time of loading is used as the start time.
            long startTimeLong = System.currentTimeMillis();
            if (startTime == null || startTime.equals("")) {
                FileInforProperty.mStartDownloadTime = startTimeLong;
            } else {
                FileInforProperty.mStartDownloadTime = Long.parseLong(startTime);
            }
            return new FileDownload(FileInforProperty);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces "create table if not exists TBFileDownload (id integer primary key
     * autoincrement,FilePath text UNIQUE,Base text,...,Ext6 text);". The UNIQUE constraint on
     * FilePath is what allows save to treat a path as a key.
     */
    public static final String buildCreateTableSql() {
        List<ColumnDef> cols = new ArrayList();
        cols.add(new ColumnDef(COL_ID, "integer primary key autoincrement"));
        cols.add(new ColumnDef(COL_FILE_PATH, "text UNIQUE"));
        cols.add(new ColumnDef(COL_BASE, "text"));
        cols.add(new ColumnDef(COL_EXT, "text"));
        cols.add(new ColumnDef(COL_DOWNLOAD_STATUS, "integer"));
        cols.add(new ColumnDef(COL_DOWNLOAD_FILE_NAME, "text"));
        cols.add(new ColumnDef(COL_DOWNLOAD_FILE_SIZE, "integer"));
        cols.add(new ColumnDef(COL_DOWNLOAD_URL, "text"));
        cols.add(new ColumnDef(COL_AUTO_STATUS, "integer"));
        cols.add(new ColumnDef(COL_EXT2, "text"));
        cols.add(new ColumnDef(COL_EXT3, "text"));
        cols.add(new ColumnDef(COL_EXT4, "text"));
        cols.add(new ColumnDef(COL_EXT5, "text"));
        cols.add(new ColumnDef(COL_EXT6, "text"));
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        int len = cols.size();
        for (int i = 0; i < len; i++) {
            ColumnDef def = cols.get(i);
            if (def != null) {
                sb.append(def.columnName).append(" ").append(def.definition);
                // A separator goes after every column except the last. With 14 columns, index 13
                // gets no trailing comma.
                if (i != len - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }
}
