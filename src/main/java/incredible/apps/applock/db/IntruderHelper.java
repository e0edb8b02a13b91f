/*
 * Stores intruder records in the SQLite table Intruder and manages the picture files tied to them.
 * A caller sets lookMyPrivate and picPath, then sends mHandler a message whose what equals
 * LOOKMYPRIVATE_PICOK, and the handler attaches the path and inserts the record. Records are read
 * newest first, deleted singly with their picture, or cleared along with every file in the
 * intruders folder. Each method opens its own database and closes it before returning.
 */
package incredible.apps.applock.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.util.PreferenceSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntruderHelper {
	private Context context = null;

	public IntruderHelper(Context context) {
		this.context = context;
	}

	/**
	 * Save the intruder in database.
	 * 
	 * @param intruder
	 *            the intruder which you want to save
	 * @return true if successful save, otherwise false
	 */
	private boolean saveIntruder(Intruder intruder) {
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			long id = database.insert("Intruder",
					null, intruder.getInsertValues());

			PreferenceSettings.saveNewIntruder(true);

			// insert returns the new row id, or -1 on error, so only a positive id counts as
			// saved.
			return id > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.close();
		}
		return false;
	}

	/**
	 * Get all the intruders in database.
	 * 
	 * @return the list of all the intruders
	 */
	public List<Intruder> getAllLookMyPrivates() {
		List<Intruder> intruders = new ArrayList<Intruder>();

		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase database = helper.getReadableDatabase();

		Cursor cursor = database.rawQuery("SELECT * FROM Intruder ORDER BY time DESC", null);

		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				try {
					// Rows whose Intruder constructor throws are skipped, so the list can be
					// shorter than the cursor.
					intruders.add(new Intruder(cursor));
				} catch (Exception e) {
				}
			}

		}

		if (cursor != null)
			cursor.close();

		database.close();

		return intruders;
	}

	// implement lookMyPrivate saving
	public Intruder lookMyPrivate = null;
	public String picPath;
	public static final int LOOKMYPRIVATE_PICOK = 1;

	// Handler
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both fields are read when the message is handled, so they must be set before
			// sending; with lookMyPrivate null the message does nothing.
			if (msg.what == LOOKMYPRIVATE_PICOK)
				if (lookMyPrivate != null) {
					// save
					lookMyPrivate.setPicPath(picPath);
					saveIntruder(lookMyPrivate);
				}
		}
	};

	public boolean removeLookMyPrivate(Intruder intruder) {
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase database = helper.getWritableDatabase();

		long rows = database.delete("Intruder",
				"_id=" + intruder.getId(), null);
		database.close();

		if (rows > 0) {
			try {
				// The picture file is removed only after its row was deleted, and a failed file
				// delete does not change the result.
				new File(intruder.getPicPath()).delete();
			} catch (Exception e) {
			}
		}
		return rows > 0;
	}

	public boolean clearLookMyPrivate() {
		try {
			DataBaseHelper helper = new DataBaseHelper(context);
			SQLiteDatabase database = helper.getWritableDatabase();
			// A null where clause deletes every row.
			database.delete("Intruder", null, null);
			database.close();
			deleteGuests();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void deleteGuests() {
		File guestDir = new File(Environment.getExternalStorageDirectory(),
				"IncApplock/.intruders/");
		if (guestDir.exists() && guestDir.isDirectory()) {
			String[] files = guestDir.list();
			for (int i = 0; i < files.length; i++) {
				new File(guestDir, files[i]).delete();
			}
		}
	}
}
