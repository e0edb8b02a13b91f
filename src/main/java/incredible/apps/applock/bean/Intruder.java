/*
 * Carries one caught intruder between the database and the rest of the app. The Cursor constructor
 * rebuilds a row read from the Intruder table. The empty constructor, the setters and
 * getInsertValues build a row to insert. The column names here match the CREATE TABLE in
 * DataBaseHelper.
 */
package incredible.apps.applock.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A wrong unlock attempt caught on camera, one row of the table Intruder (db/DataBaseHelper).
 * passType is the lock that was shown: 0 pattern, 1 passcode, 2 fingerprint.
 */
public class Intruder {

    /**
     * Set only when the bean is read from a cursor. A bean built for insert keeps 0.
     */
    private long id;
    private long time;
    private String packageName;
    private String activity;
    private int passType;
    private String picPath;

    public Intruder() {
    }

    /**
     * The cursor must sit on a row. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    public Intruder(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
        activity = cursor.getString(cursor.getColumnIndexOrThrow("activity"));
        passType = cursor.getInt(cursor.getColumnIndexOrThrow("passType"));
        picPath = cursor.getString(cursor.getColumnIndexOrThrow("picPath"));
    }

    /**
     * _id is left out so that SQLite's AUTOINCREMENT picks it. The returned values never carry
     * this bean's id.
     */
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("packageName", packageName);
        values.put("activity", activity);
        values.put("passType", passType);
        values.put("picPath", picPath);
        return values;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int getPassType() {
        return passType;
    }

    public void setPassType(int passType) {
        this.passType = passType;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
