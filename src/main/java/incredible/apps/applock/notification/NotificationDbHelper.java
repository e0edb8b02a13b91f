/*
 * Opens the SQLite file that stores protected notifications at schema version 1, and on the first
 * open creates its single notification table inside a transaction. Upgrades do nothing, so the
 * table stays as defined here.
 */
package incredible.apps.applock.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

	private static final int SCHEMA_VERSION = 1;

	private static final String DATABASE_NAME = "ProtectedNotification.db";

	public NotificationDbHelper(Context context) {
		// Passing a null cursor factory uses the default cursors, and the version number decides
		// whether onCreate or onUpgrade runs when the database is first opened.
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The transaction is committed only if execSQL succeeds; endTransaction in the finally
		// block rolls it back otherwise.
		db.beginTransaction();
		try {
			String sql = "CREATE TABLE IF NOT EXISTS NotificationInfoTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "logicId TEXT, " + "notificationId INTEGER, "
					+ "packageName TEXT, " + "postTime TEXT,"
					+ "title TEXT," + "content TEXT," + "iconName TEXT,"
					+ "ledARGB INTEGER," + "ledOnMS INTEGER,"
					+ "ledOffMS INTEGER," + "vibrateArray TEXT, "
					+ "jsonData TEXT," + "jsonContentIntent TEXT);";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
