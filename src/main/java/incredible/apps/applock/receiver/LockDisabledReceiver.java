/*
 * Reacts to usage-access changes and device boot, and manages two warning notifications. A
 * usage-access change with the extra false, while locking is enabled in preferences, posts a
 * persistent warning with id 1003. Any other usage-access change starts or stops OverlayService to
 * match the enabled preference and cancels that warning. Boot completion only starts or stops the
 * service. A second pair of static helpers posts and cancels a separate draw-over warning with id
 * 1001, only on Android M and later.
 */
package incredible.apps.applock.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.util.PreferenceSettings;

/**
 * Broadcast Receiver reacting to usage access state changes and device boot
 *
 */
public class LockDisabledReceiver extends BroadcastReceiver {
    /**
     * Action sent when the usage access state changes
     */
    public static final String ACTION_SERVICE_STATE_CHANGED = "incredible.apps.applock.inc.applock.package_access_status_changed";
    /**
     * Intent extra for activate state
     */
    public static final String EXTRA_STATE = "status";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action is ignored, so the equals calls below never run on null.
        final String act = intent.getAction();
        if (act == null)
            return;
        else if (act.equals(ACTION_SERVICE_STATE_CHANGED)) {
            // A missing extra counts as false, so a broadcast without it is treated as access
            // lost.
            final boolean status = intent.getBooleanExtra(EXTRA_STATE, false);
            // Lost access only raises the warning while locking is on; with locking off the else
            // branch runs, which stops the service and clears the warning.
            if ((!status) && PreferenceSettings.isEnable(context)) {
                // show alert
                showNotification(context);
            } else {
                OverlayService.startStop(context, PreferenceSettings.isEnable(context));
                hideNotification(context);
            }
        }
        else if (act.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // After boot the service state is restored from the saved preference alone, without
            // touching notifications.
            OverlayService.startStop(context, PreferenceSettings.isEnable(context));
        }

    }

    /**
     * hides the notification
     *
     * @param context The context
     */
    public static void hideOverNotification(Context context) {
        // Below M nothing is cancelled, matching showOverNotification, which never posts on those
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        try {
            ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
        } catch (Exception ignored) {
        }
    }

    /**
     * shows a notification
     *
     * @param context The context
     */
    public static void showOverNotification(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        try {
            Notification.Builder notibuilder;
            // Android O and later need a channel; its id comes from IncAppLockApp with the shared
            // status channel key and name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notibuilder = new Notification.Builder(context);
            }
            else {
                final String channelId = IncAppLockApp.createNotificationChannelId(context, "applock_status", "AppLock Running Status");
                notibuilder = new Notification.Builder(context, channelId);
            }

            // Unlike the usage-access warning, this one clears when tapped.
            notibuilder.setAutoCancel(true);
            notibuilder.setColor(Color.RED);
            notibuilder.setSmallIcon(R.drawable.ic_notify);
            notibuilder.setContentTitle(context.getString(R.string.notification_warning_title_draw));
            notibuilder.setContentText(context.getString(R.string.notification_warning_message));
            // A tap target is attached only when OverlayService supplies an intent; otherwise the
            // notification is shown without one.
            final Intent intent = OverlayService.getOverdrawIntent(context);
            if (null != intent) {
                // Request code 24 differs from the 23 used in showNotification, so the two pending
                // intents stay distinct; FLAG_UPDATE_CURRENT replaces the extras of an existing
                // matching one.
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, 24,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notibuilder.setContentIntent(pendingIntent);
            }

            ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE)).notify(1001, notibuilder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * shows a notification
     *
     * @param context The context
     */
    @SuppressLint("NewApi")
    public static void showNotification(Context context) {
        // Notification.Builder.setColor needs Lollipop, so older versions return before any
        // builder call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        try {
            Notification.Builder notibuilder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notibuilder = new Notification.Builder(context);
            }
            else {
                final String channelId = IncAppLockApp.createNotificationChannelId(context, "applock_status", "AppLock Running Status");
                notibuilder = new Notification.Builder(context, channelId);
            }
            // Not auto-cancelled: the warning stays until hideNotification runs once access
            // returns or locking is off.
            notibuilder.setAutoCancel(false);
            notibuilder.setColor(Color.RED);
            notibuilder.setSmallIcon(R.drawable.ic_notify);
            notibuilder.setContentTitle(context.getString(R.string.notification_warning_title));
            notibuilder.setContentText(context.getString(R.string.notification_warning_message));
            // Tapping starts a service rather than an activity, using the intent from
            // getFloatingServiceIntent.
            notibuilder.setContentIntent(PendingIntent.getService(context, 23,
                    OverlayService.getFloatingServiceIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE)).notify(1003, notibuilder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * hides the notification
     *
     * @param context The context
     */
    public static void hideNotification(Context context) {
        ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1003);
    }

}
