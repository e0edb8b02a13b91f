/*
 * Opens Intruder.db at schema version 1 and creates its single table on first open. onUpgrade does
 * nothing, since version 1 is the only schema.
 */
package incredible.apps.applock.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the intruder photos (table Intruder, rows of bean.Intruder).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final int SCHEMA_VERSION = 1;

	private static final String DATABASE_NAME = "Intruder.db";

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// These column names must match the ones Intruder reads and writes.
		db.execSQL("CREATE TABLE IF NOT EXISTS Intruder (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "time INTEGER," + "packageName TEXT," + "activity TEXT,"
				+ "passType INTEGER," + "picPath TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
