/*
 * Helpers for hidden notifications: saving and deleting their image files, and opening one.
 * Opening tries the Notification held by NotificationHandler first and falls back to the app's
 * launch intent.
 */
package incredible.apps.applock.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import incredible.apps.applock.bean.NotificationBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NotificationUtils {

    /* Saves the bitmap as a PNG; nothing is saved without a bitmap */
    public static void saveImage(File file, Bitmap bitmap) {
        if (file == null || bitmap == null) {
            return;
        }
        File parent = file.getParentFile();
        // Missing folders are created first, since FileOutputStream does not create them.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write failure is only logged; the caller is not told.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void delete(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Opens a hidden notification: its own content intent while it is still in memory, else the
     * launch intent of its app. The record is then deleted.
     */
    public static void openNotification(Activity activity, NotificationBean bean) {
        boolean opened = false;
        Notification notification = NotificationHandler.getInstance().getNotification(bean._id);
        // getNotification may return null, and a notification may have no content intent; in both
        // cases the launch intent is used instead.
        if (notification != null && notification.contentIntent != null) {
            try {
                // send throws CanceledException when the PendingIntent has been cancelled, and
                // opened then stays false.
                notification.contentIntent.send();
                opened = true;
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
        if (!opened) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(bean.packageName);
            // An app with no launcher activity gives no intent, and then nothing opens.
            if (intent != null) {
                activity.startActivity(intent);
            }
        }
        // The record is deleted whether or not anything could be opened.
        NotificationHandler.getInstance().deleteNotification(bean);
    }
}
