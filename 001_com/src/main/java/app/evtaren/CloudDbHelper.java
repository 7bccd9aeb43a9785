/*
 * Opens the app-wide "cloud.db" SQLite file through the application context at schema version 10,
 * and when the file is first created builds its table from the statement returned by
 * CloudDatabase.createTableSql().
 */
package app.evtaren;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;

public class CloudDbHelper extends SQLiteOpenHelper {

    public CloudDbHelper() {
        super(IreaderApplication.getInstance(), "cloud.db", null, 10);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CloudDatabase.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
