/*
 * A lazily created singleton that forwards open-mode records for cartoon books to DBAdapter. It
 * first creates the "openmode" table if DBAdapter reports that table absent. Each other method is
 * a single DBAdapter call.
 */
package com.torbedor.iReader.cartoon;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;

public class OpenModeManager {

    private static OpenModeManager instance;

    private OpenModeManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The first call builds the instance and runs ensureTable, so later calls skip the table
     * check.
     */
    public static OpenModeManager getInstance() {
        if (instance == null) {
            synchronized ((OpenModeManager.class)) {
                instance = new OpenModeManager();
                instance.ensureTable();
            }
        }
        return instance;
    }

    public void ensureTable() {
        if (!DBAdapter.getInstance().isTBExist("openmode")) {
            DBAdapter.getInstance().createOpenModeTB();
        }
    }

    public void insertOpenMode(CartoonPaintInfo info) {
        DBAdapter.getInstance().insertOpenModeAC(info);
    }

    public void deleteOpenType2(String bookid) {
        DBAdapter.getInstance().deleteOpenType(bookid);
    }

    public void clearOpenModes() {
        DBAdapter.getInstance().clearOpenModeAC();
    }

    /**
     * isPic is passed unchanged to queryCartoonOpenType.
     */
    public CartoonPaintInfo queryOpenType(String bookid, boolean isPic) {
        return DBAdapter.getInstance().queryCartoonOpenType(bookid, isPic);
    }
}
