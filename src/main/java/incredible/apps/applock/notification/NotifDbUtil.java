/*
 * Maps NotificationBean records to and from the rows of one SQLite table. Every read goes through
 * query, which opens NotificationHandler's readable database and turns each cursor row into a
 * bean. Every write takes the writable database and the bean's own ContentValues. Rows are matched
 * on the logicId column against the bean's _id.
 */
package incredible.apps.applock.notification;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import incredible.apps.applock.bean.NotificationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the hidden notifications in NotificationInfoTable. A bean's _id is the column
 * logicId. The databases come from NotificationHandler, which must be initialised first.
 */
public class NotifDbUtil {

    private static final String TABLE = "NotificationInfoTable";

    /* All hidden notifications, newest first */
    public static ArrayList<NotificationBean> getAllNotificationInGroup() {
        // postTime is cast so the order is numeric even when the value is stored as text; as text,
        // "900" would sort above "1000".
        return query(null, null, "CAST(postTime AS INTEGER) DESC");
    }

    public static List<NotificationBean> getAllNotification() {
        return query(null, null, null);
    }

    public static NotificationBean getNotificationById(String id) {
        ArrayList<NotificationBean> beans = query("logicId=?", new String[]{id}, null);
        // Only the first matching row is returned, and null when no row matches.
        return beans.isEmpty() ? null : beans.get(0);
    }

    public static void insertNotification(NotificationBean bean) {
        NotificationHandler.getInstance().getWritableDb().insert(TABLE, null, bean.getValues());
    }

    public static void updateNotification(NotificationBean bean) {
        NotificationHandler.getInstance().getWritableDb()
                .update(TABLE, bean.getValues(), "logicId=?", new String[]{bean._id});
    }

    public static void deleteNotificationById(String id) {
        NotificationHandler.getInstance().getWritableDb().delete(TABLE, "logicId=?", new String[]{id});
    }

    public static void clearNotifications() {
        // A null where clause deletes every row of the table.
        NotificationHandler.getInstance().getWritableDb().delete(TABLE, null, null);
    }

    private static ArrayList<NotificationBean> query(String selection, String[] args, String orderBy) {
        ArrayList<NotificationBean> beans = new ArrayList<>();
        SQLiteDatabase db = NotificationHandler.getInstance().getReadableDb();
        Cursor cursor = db.query(TABLE, null, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                beans.add(new NotificationBean(cursor));
            }
        } finally {
            // Closed in finally so the cursor is released even when building a bean throws.
            cursor.close();
        }
        return beans;
    }
}
