/*
 * Handles each Firebase Cloud Messaging message by loading preferences and passing the stored
 * enabled flag to OverlayService.startStop, so any push also brings the overlay service in line
 * with the setting. When the message carries a notification payload and the app is not in the
 * background, its body is posted as a local notification that opens ThemesActivity.
 */
package incredible.apps.applock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;
        // init runs first so that isEnable reads preferences set up with the application context.
        PreferenceSettings.init(getApplicationContext());
        OverlayService.startStop(getApplicationContext(), PreferenceSettings.isEnable());
        if (remoteMessage.getNotification() != null) {
            handleNotification(remoteMessage.getNotification().getBody());
        }

        remoteMessage.getData().size();
    }

    /**
     * Shows the received FCM message as a notification while the app is in the foreground.
     */
    private void handleNotification(String body) {
        if (!IncAppLockApp.isAppInBackground(getApplicationContext())) {
            showNotification(body);
        }
    }

    private void showNotification(String body) {

        Intent deepLinkIntent = new Intent(this, ThemesActivity.class);
        deepLinkIntent.setAction("incredible.apps.applock.ACTION_OPEN_THEMES");
        // CLEAR_TOP finishes activities above an existing ThemesActivity in the task rather than
        // stacking another on top.
        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // rand is 0 to 3, so request codes run 12 to 15 and notification ids 1005 to 1008; for
        // example rand 2 gives request code 14 and id 1007. A repeated id replaces the earlier
        // notification, so at most four of these stay posted at once.
        int rand = new Random().nextInt(4);
        PendingIntent deepLinkPendingIntent = PendingIntent.getActivity(this, rand + 12, deepLinkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // Below Android O the builder takes no channel; from O on, a channel id is fetched first
        // and passed in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this);
        } else {
            String id = IncAppLockApp.createNotificationChannelId(this, "fcm_notification", "FCM Notifications");
            builder = new NotificationCompat.Builder(this, id);
        }

        builder.setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(deepLinkPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(rand + 1005, builder.build());
    }
}
