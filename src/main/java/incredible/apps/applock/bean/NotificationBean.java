/*
 * A notification of a locked app that NotificationService hid, as stored in the table
 * NotificationInfoTable (notification/NotificationDbHelper). _id is the notification key and lives in
 * the column logicId; the table's own _id column is only a row number. The icon is kept as a PNG file
 * named after the key.
 */
package incredible.apps.applock.bean;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class NotificationBean {

    public String _id;
    public String packageName;
    public String title;
    public String content;
    public long postTime;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public NotificationBean(StatusBarNotification sbn) {
        // From API 20 the system key is used. Before that, the key is built from package, id and
        // tag, so package "pkg", id 7 and no tag give "pkg|7|null".
        _id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? sbn.getKey()
                : sbn.getPackageName() + "|" + sbn.getId() + "|" + sbn.getTag();
        packageName = sbn.getPackageName();
        postTime = sbn.getPostTime();
        Notification notification = sbn.getNotification();
        Bundle extras = NotificationCompat.getExtras(notification);
        if (extras != null) {
            // Title and text come from the extras, and either one stays null when it is missing.
            title = toString(extras.getCharSequence(NotificationCompat.EXTRA_TITLE));
            content = toString(extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
        }
        // With no text in the extras, the ticker text is used, and it may itself be null.
        if (content == null) {
            content = toString(notification.tickerText);
        }
    }

    public NotificationBean(Cursor cursor) {
        _id = cursor.getString(cursor.getColumnIndex("logicId"));
        packageName = cursor.getString(cursor.getColumnIndex("packageName"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        content = cursor.getString(cursor.getColumnIndex("content"));
        // postTime is kept as text in the table. Text that is not a number, or null, reads as 0.
        String time = cursor.getString(cursor.getColumnIndex("postTime"));
        try {
            postTime = Long.parseLong(time);
        } catch (NumberFormatException e) {
            postTime = 0;
        }
    }

    private static String toString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("logicId", _id);
        values.put("packageName", packageName);
        values.put("postTime", String.valueOf(postTime));
        values.put("title", title);
        values.put("content", content);
        values.put("iconName", getIconName());
        return values;
    }

    public String getTime() {
        // Formatted as a short date and time in the device's default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(postTime));
    }

    private String getIconName() {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so the key "pkg|7|null" names the file "pkg_7_null.png".
        return _id.replaceAll("[^A-Za-z0-9._-]", "_") + ".png";
    }

    /**
     * Only builds the path under the app's files folder; nothing checks that the folder or the
     * file exists.
     */
    public File getFile(Context context) {
        return new File(new File(context.getFilesDir(), "notification_icons"), getIconName());
    }

    /**
     * Returns null when no icon was saved for this key.
     */
    public File getIconFile(Context context) {
        File file = getFile(context);
        return file.exists() ? file : null;
    }

    public Uri getUri(Context context) {
        return Uri.fromFile(getFile(context));
    }
}
