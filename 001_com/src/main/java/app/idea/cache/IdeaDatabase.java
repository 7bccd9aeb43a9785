/*
 * Lazily created singleton that owns the idea database connection: open initializes the helper
 * when needed and then opens the database through it. initDatabase uses the idea directory on
 * external storage when it is available, otherwise the app database path, and deletes any copy
 * found at the other location. close drops the singleton, so the next getInstance builds a fresh
 * object with no helper.
 */
package app.idea.cache;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

public class IdeaDatabase extends DBBase {

    private static IdeaDatabase instance;

    private IdeaDatabase() {
        // 永不执行，仅保留对Predicate的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static IdeaDatabase getInstance() {
        if (instance == null) {
            synchronized (IdeaDatabase.class) {
                if (instance == null) {
                    instance = new IdeaDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public void init() {
        // The helper check makes initDatabase run once per instance; it passes true so the helper
        // is built even when the file already exists.
        if (helper == null) {
            initDatabase(true);
        }
    }


    @Override
    public void open() {
        if (!isOpen()) {
            init();
            mDB = helper.openDatabase();
        }
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    private IdeaDatabaseHelper helper;

    public void initDatabase(boolean createNew) {
        File dbFile = null;

        // Stays empty without external storage, so IdeaDatabaseHelper receives only the bare file
        // name.
        String sdcardName = "";
        File staleDbFile = null;
        if (StorageUtil.isSdcardAvailable(false)) {
            sdcardName = PATH.getIdeaDir();

            dbFile = new File(sdcardName + IdeaDatabaseHelper.DB_NAME);
            try {
                staleDbFile = IreaderApplication.getInstance().getDatabasePath(IdeaDatabaseHelper.DB_NAME);
            } catch (Exception e) {
                LOG.e(e);
            }
        } else {
            dbFile = IreaderApplication.getInstance().getDatabasePath(IdeaDatabaseHelper.DB_NAME);
            staleDbFile = new File(PATH.getIdeaDir() + IdeaDatabaseHelper.DB_NAME);
        }

        // 删除另一位置上的数据库文件
        if (staleDbFile != null && staleDbFile.exists()) {
            staleDbFile.delete();
        }
        synchronized (this) {
            // With createNew false, an existing file skips creation and helper keeps its previous
            // value.
            if (!(dbFile.exists()) || createNew) {
                try {
                    helper = new IdeaDatabaseHelper(sdcardName);
                    mDB = helper.openDatabase();
                } catch (Throwable e) {
                    if (e != null)
                        LOG.e(e);
                }
            }
        }

    }
}
