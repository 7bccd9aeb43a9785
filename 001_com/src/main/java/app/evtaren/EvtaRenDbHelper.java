/*
 * Opens the app's SQLite database through the application context and, on first creation, builds
 * its table from the SQL that EvtaRenDb supplies.
 */
package app.evtaren;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;

public class EvtaRenDbHelper extends SQLiteOpenHelper {

    public EvtaRenDbHelper() {
        // The application-wide context lets this helper be built without an Activity.
        super(IreaderApplication.getInstance(), EvtaRenDb.getDbName(""), null, EvtaRenDb.DB_VERSION);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not yet exist, so the table
        // is created once.
        db.execSQL(EvtaRenDb.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
