/*
 * Runs as the system's notification listener. For each posted notification it checks the lock
 * settings and the locked app list, stores a matching notification with NotificationHandler before
 * cancelling it, and then posts or refreshes the app's single summary notification. Everything
 * runs inside one try, so a failure with one notification leaves the service running.
 */
package incredible.apps.applock.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.notification.NotificationHandler;
import incredible.apps.applock.ui.activity.NotificationActivity;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.Arrays;

/**
 * Hides the notifications of locked apps while the notification blocker is on: each one is stored
 * through NotificationHandler, removed from the status bar and replaced by one notification of the
 * app's own that opens NotificationActivity.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

    /**
     * One fixed id, so each newly hidden notification replaces the summary instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1004;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String packageName = sbn.getPackageName();
            // The app's own package is skipped so its summary is never hidden, and ongoing
            // notifications are left alone. The locked apps are one ';'-separated string matched
            // by whole package name: with "a.b;a.bc", the package "a.b" matches but "a" does not.
            if (!PreferenceSettings.isEnable() || !PreferenceSettings.isNotificationBlocker()
                    || packageName.equals(getPackageName()) || sbn.isOngoing()
                    || !Arrays.asList(PreferenceSettings.getAppsList(this).split(";")).contains(packageName)) {
                return;
            }
            NotificationBean bean = new NotificationBean(sbn);
            // Stored before it is cancelled, so its content survives removal from the status bar.
            NotificationHandler.getInstance().add(bean, sbn.getNotification());
            // cancelNotification(key) exists only from Lollipop on; older versions cancel by
            // package, tag and id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(sbn.getKey());
            } else {
                cancelNotification(packageName, sbn.getTag(), sbn.getId());
            }
            showNotification(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                IncAppLockApp.createNotificationChannelId(context, "notification_blocker", "Hidden Notifications"));
        // NEW_TASK, since the activity is launched from a notification, outside any task of the
        // app.
        Intent intent = new Intent(context, NotificationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(context.getString(R.string.notification_hidden_title))
                .setContentText(context.getString(R.string.notification_hidden_message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 25, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, builder.build());
    }
}
