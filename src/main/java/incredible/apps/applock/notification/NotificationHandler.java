/*
 * Holds one process-wide store of intercepted notifications: an in-memory map from bean id to
 * Notification, database rows written through NotifDbUtil, and icon image files. Each change runs
 * its disk work in an AsyncTask's doInBackground, then tells the registered listeners on the main
 * thread in onPostExecute. add leads to notifyAnimate, deleteNotification to notifyDefault, and
 * clearAll to onNotificationCleared. initNotificationHandler must run before add, clearAll or the
 * database getters, because it sets the context and the database helper they use.
 */
package incredible.apps.applock.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;

import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.util.AppIconLoader;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationHandler {
    public static interface Listener {
        void notifyAnimate(NotificationBean notificationBean);

        void notifyDefault(NotificationBean notificationBean);

        void onNotificationCleared();
    }

    private static Context mContext;
    /**
     * Created eagerly with a private constructor, so every caller shares one instance, and
     * initNotificationHandler fills in its helper afterwards.
     */
    private static NotificationHandler _instance = new NotificationHandler();
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    private NotificationDbHelper mNotificationDbHelper;

    private NotificationHandler() {

    }

    public static void initNotificationHandler(Context context) {
        // Only the application context is kept in this static field, so an activity passed in is
        // not held for the life of the process.
        mContext = context.getApplicationContext();
        // SQLiteOpenHelper opens nothing yet; the file is created, and onCreate runs, on the first
        // getWritableDatabase or getReadableDatabase call.
        _instance.mNotificationDbHelper = new NotificationDbHelper(context);
    }

    public static NotificationHandler getInstance() {
        return _instance;
    }

    private void notifyAnimate(NotificationBean notificationBean) {
        for (Listener listener : listeners) {
            listener.notifyAnimate(notificationBean);
        }
    }

    private void notifyDefault(NotificationBean notificationBean) {
        for (Listener listener : listeners) {
            listener.notifyDefault(notificationBean);
        }
    }

    private void onCleared() {
        for (Listener listener : listeners) {
            listener.onNotificationCleared();
        }
    }

    @Nullable
    public Notification getNotification(String id) {
        // Returns null for an id that was never added, or that was removed by deleteNotification
        // or clearAll.
        return map.get(id);
    }

    private HashMap<String, Notification> map = new HashMap<>();

    public void addListener(Listener listener) {
        // A listener registered twice is stored once, so it gets each event only once.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }


    public void deleteNotification(final NotificationBean bean) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                map.remove(bean._id);
                NotifDbUtil.deleteNotificationById(bean._id);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyDefault(bean);
            }
        }).execute();
    }

    public void add(final NotificationBean bean, final Notification notification) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                map.put(bean._id, notification);
                // Fall back to the app icon when the notification has no large icon
                Bitmap bitmap = notification.largeIcon;
                if (bitmap == null) {
                    bitmap = AppIconLoader.getBitmapByPackageName(mContext, bean.packageName);
                }
                NotificationUtils.saveImage(bean.getFile(mContext), bitmap);
                // This works as an upsert: posting the same _id again updates its existing row
                // instead of adding a second one.
                if (null == NotifDbUtil.getNotificationById(bean._id)) {
                    NotifDbUtil.insertNotification(bean);
                } else {
                    NotifDbUtil.updateNotification(bean);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, so listeners may touch views directly.
                notifyAnimate(bean);
            }
        }).execute();
    }


    /**
     * Each call goes through the helper, which reuses its open database once it has been opened.
     */
    public SQLiteDatabase getWritableDb() {
        return mNotificationDbHelper.getWritableDatabase();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public SQLiteDatabase getReadableDb() {
        return mNotificationDbHelper.getReadableDatabase();
    }

    public void clearAll() {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                map.clear();
                // The icon files are deleted before the rows are cleared, because the list of
                // files to delete is read from those rows.
                for (NotificationBean bean : NotifDbUtil.getAllNotification()) {
                    NotificationUtils.delete(bean.getFile(mContext));
                }
                NotifDbUtil.clearNotifications();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onCleared();
            }
        }).execute();

    }
}
