/*
 * Opens talrerio.db at the path chosen by TalreRioDatabase and creates its vote and fail vote
 * tables from that class's SQL, both on first creation and on upgrade, while downgrades change
 * nothing.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.SqliteHelperBase;
import com.torbedor.iReader.tools.StringUtil;

public class TalreRioDbHelper extends SqliteHelperBase {

    public TalreRioDbHelper(String PATH) {
        // An empty PATH gives the bare name. Otherwise PATH is joined directly, so it must end
        // with a separator, e.g. "/dir/" + "talrerio.db".
        super(IreaderApplication.getInstance(), StringUtil.isEmpty(PATH) ? TalreRioDatabase.DB_NAME
                : PATH + TalreRioDatabase.DB_NAME, null, TalreRioDatabase.DB_VERSION);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void createDatabase(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Empty, so a lower version leaves the schema as it is.
     */
    @Override
    public void downgradeDatabase(SQLiteDatabase db, int arg1, int arg2) {

    }

    @Override
    public void upgradeDatabase(SQLiteDatabase db, int arg1, int arg2) {
        createTables(db);
    }

    /**
     * Creation and upgrade run the same two statements, vote table first.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(TalreRioDatabase.getInstance().createTalreRioTableSql());
        db.execSQL(TalreRioDatabase.getInstance().createFailVoteTableSql());
    }

}
