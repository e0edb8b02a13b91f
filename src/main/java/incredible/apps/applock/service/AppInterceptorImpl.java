/*
 * Shared core of the foreground-app watchers: subclasses report which package is in front, and
 * this class decides whether to show the lock screen through LockService or let the app through.
 * It holds the locked package list from preferences, the relock setting and a table of recently
 * unlocked packages, and changes them from a broadcast receiver registered in the constructor and
 * removed in onDestroy. mAllowedPackage and mLockedPackage remember the last decision, so repeated
 * reports of the same package do nothing. The context must be a PrivacyService, since it is cast
 * to one to run in the foreground, and subclasses supply the polling timer through setAlarm and
 * removeAlarm.
 */
package incredible.apps.applock.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public abstract class AppInterceptorImpl implements IAppInterceptor {

    /**
     * Package last let through, either unlocked or not listed; reset to null on screen on and off
     * and whenever a lock screen is started.
     */
    public static String mAllowedPackage;

    private static int pid = -1;


    /**
     * Mirrors the enabled preference; afterwards changed only by the enable-state broadcast.
     */
    private boolean isEnabled = true;
    /**
     * Built by initNotification; null when building failed, which skips the foreground calls.
     */
    private Notification mNotification;
    /**
     * Package whose lock screen was last started, so repeated reports of it don't restart the
     * lock.
     */
    public static String mLockedPackage;
    protected final Context mContext;
    /**
     * Packages still inside their relock window, each mapped to the runnable that will remove it,
     * so a later unlock can cancel that pending removal.
     */
    private final Hashtable<String, Runnable> tempAllowedPackages = new Hashtable<String, Runnable>();

    private final List<String> lockedApps = new ArrayList<String>();
    private final Handler handler = new Handler();
    protected final ActivityManager mActivityManager;
    protected final PackageManager mPackageManager;
    /**
     * 0 disables the grace window, -1 keeps unlocked apps until screen off, and 1 to 600 are
     * seconds before an unlocked app locks again; other values add no entries.
     */
    private int mRelock = 0;

    AppInterceptorImpl(Context context) {
        mContext = context;
        isEnabled = PreferenceSettings.isEnable(mContext);
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = mContext.getPackageManager();
        initApps();
        mRelock = PreferenceSettings.getRelock(mContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_APPLOCK_VERIFY_SUCCESS");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("ACTION_ENABLE_LOCK_STATE_CHANGED");
        intentFilter.addAction("ACTION_RELOCK_VALUE_CHANGED");
        intentFilter.addAction("ACTION_APPLIST_UPDATED");

        // Only senders holding PERMISSION_LOCK_BROADCAST reach this receiver.
        mContext.registerReceiver(mReceiver, intentFilter, PERMISSION_LOCK_BROADCAST, null);
        init();
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    private void init() {
        try {
            // From Lollipop on, the service goes to the foreground with the status notification;
            // if building it failed, nothing is started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initNotification(isEnabled);
                if (mNotification != null) {

                    ((PrivacyService) mContext).startForeground(
                            notificationId, mNotification);

                    // Before O the local overlay service is started here as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        OverlayService.startLocalService(mContext);
                    }
                }
            } else {
                // Pre-Lollipop path: startForeground is called with id 0 and a minimal
                // notification, and the same id is then cancelled.
                final NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(mContext);
                }
                else {
                    final String channelId = IncAppLockApp.createNotificationChannelId(mContext, "applock_status", "AppLock Running Status");
                    builder = new NotificationCompat.Builder(mContext, channelId);
                }
                final Notification notification = builder
                         .setContentText(mContext.getString(R.string.notification_applock_message_on))
                         .setContentTitle(mContext.getString(R.string.app_name)).build();
                ((PrivacyService) mContext).startForeground(0,
                        notification);
                ((NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("NewApi")
    public void initNotification(boolean status) {
        try {
            Notification.Builder notibuilder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notibuilder = new Notification.Builder(mContext);
            }
            else {
                final String channelId = IncAppLockApp.createNotificationChannelId(mContext, "applock_status", "AppLock Running Status");
                notibuilder = new Notification.Builder(mContext, channelId);
            }

            notibuilder.setAutoCancel(false);
            notibuilder.setOngoing(true);

            // true selects a fixed ARGB colour, false selects red.
            notibuilder.setColor(status ? 0xff11192b : Color.RED);
            notibuilder.setSmallIcon(R.drawable.ic_notify);
            notibuilder.setContentTitle(mContext.getString(R.string.app_name));
            notibuilder.setContentText(status ? mContext
                    .getString(R.string.notification_applock_message_on) : mContext
                    .getString(R.string.notification_applock_message_off));
            notibuilder.setPriority(Notification.PRIORITY_MIN);
            notibuilder.setShowWhen(false);

            mNotification = notibuilder.build();
        } catch (Exception ignored) {
            mNotification = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    protected void updateNotification(boolean status) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Read before initNotification replaces mNotification, so it reflects the previous
                // notification: if that one is showing it is updated in place with notify,
                // otherwise the service is put into the foreground with the new one.
                final boolean showing = DeviceUtils.toShowNotification(mContext)
                        && mNotification != null;
                initNotification(status);
                if (mNotification != null) {

                    if (showing) {
                        ((NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId,
                                mNotification);
                    } else {
                        ((PrivacyService) mContext)
                                .startForeground(
                                        notificationId,
                                        mNotification);
                    }
                    // Unlike init, this starts the local service on every version from Lollipop
                    // on.
                    OverlayService.startLocalService(mContext.getApplicationContext());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            final String action = intent.getAction();
            if ("ACTION_ENABLE_LOCK_STATE_CHANGED"
                    .equalsIgnoreCase(action)) {
                // A missing extra means enabled.
                isEnabled = intent.getBooleanExtra("state", true);
                updateNotification(isEnabled);
            } else if ("ACTION_APPLIST_UPDATED".equalsIgnoreCase(action)) {
                // Rebuilds the locked list after the saved list changed.
                initApps();
            } else if ("ACTION_RELOCK_VALUE_CHANGED".equalsIgnoreCase(action)) {
                mRelock = PreferenceSettings.getRelock(context);
                // Entries granted under the old setting are dropped so the new value applies to
                // every app.
                tempAllowedPackages.clear();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // With a timed setting the entries survive screen off and expire on their own
                // timers; with 0 or -1 they are cleared here, which is why -1 lasts only until the
                // screen turns off.
                if (mRelock <= 0)
                    tempAllowedPackages.clear();
                // Polling stops while the screen is off.
                removeAlarm();

                // Forgetting both decisions makes the first app seen after wake-up go through the
                // full check again.
                mAllowedPackage = null;
                mLockedPackage = null;
                context.sendBroadcast(new Intent("incredible.applock.kill_all"));
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mAllowedPackage = null;
                mLockedPackage = null;
                // Restarts polling; the argument is the interval handed to the subclass.
                setAlarm(300);

            } else if ("ACTION_APPLOCK_VERIFY_SUCCESS".equals(action)) {
                // A success broadcast without a package name changes nothing.
                if (!intent.hasExtra("package")) {
                    return;
                }
                mLockedPackage = null;
                mAllowedPackage = intent.getStringExtra("package");
                // Example: mRelock 30 posts a removal 30000 ms later; a second unlock of the same
                // package first cancels the pending removal, so its new 30 s window is not cut
                // short.
                if (mRelock > 0 && mRelock <= 600) {
                    if (tempAllowedPackages.containsKey(mAllowedPackage)) {
                        handler.removeCallbacks(tempAllowedPackages.get(mAllowedPackage));
                    }
                    RemoveFromTempRunnable rt = new RemoveFromTempRunnable(mAllowedPackage);
                    tempAllowedPackages.put(mAllowedPackage, rt);
                    handler.postDelayed(rt, mRelock * 1000);
                }
                // For -1 the runnable is stored but never posted, so the entry stays until screen
                // off or a setting change.
                if (mRelock == -1) {
                    RemoveFromTempRunnable rt2 = new RemoveFromTempRunnable(mAllowedPackage);
                    tempAllowedPackages.put(mAllowedPackage, rt2);
                }
            }

        }
    };

    /**
     * Clearing first makes each load a full replacement; an empty saved list splits into one empty
     * entry, which no package name matches.
     */
    protected void initApps() {
        lockedApps.clear();
        final String lockedList = PreferenceSettings.getAppsList(mContext);

        final String[] lockedPackages = lockedList.split(";");
        lockedApps.addAll(Arrays.asList(lockedPackages));
    }

    /**
     * Decides for a package reported without an activity name, as AppInterceptorImplL reports it.
     */
    protected void onActivityStarting(String pkg) {
        if (mContext == null || pkg == null) {
            return;
        }
        // Same package as the last decision: nothing to do, so a lock screen already showing is
        // not restarted.
        if ((mAllowedPackage != null && mAllowedPackage.equals(pkg))
                || (mLockedPackage != null && mLockedPackage.equals(pkg))) {
            return;
        }
        // Inside the grace window the package passes without a lock screen and becomes the allowed
        // one.
        if (mRelock != 0 && tempAllowedPackages.containsKey(pkg)) {
            mAllowedPackage = pkg;
            return;
        }
        // The app's own package is never locked.
        if (pkg.equals("incredible.apps.applock")) {
            // don't lock ourselves!
            return;
        }
        if (isEnabled && lockedApps.contains(pkg)) {

            // The lock screen gets the app's label, or null if it can't be loaded.
            LockService.startLock(mContext, pkg, getAppLabel(pkg));
            mLockedPackage = pkg;
            mAllowedPackage = null;
        } else {
            mLockedPackage = null;
            // Any other package in front closes a showing lock screen and becomes the allowed one.
            LockService.stopLock(mContext);
            mAllowedPackage = pkg;
        }
    }

    protected void reset() {
        mLockedPackage = null;
    }

    /**
     * Variant for reports that include the top activity class. It checks the grace window before
     * the locked package, so an app unlocked in its window is accepted even while it is the locked
     * one, and it passes the activity name instead of the label to LockService.
     */
    protected void onActivityStarting(String pkg, String activityName) {
        if (mContext == null || pkg == null) {
            // Only the locked package is cleared, so the same locked app is locked again at the
            // next valid report.
            reset();
            return;
        }
        if (mAllowedPackage != null && mAllowedPackage.equals(pkg)) {
            return;
        }
        if (mRelock != 0 && tempAllowedPackages.containsKey(pkg)) {
            mAllowedPackage = pkg;
            return;
        }
        if (mLockedPackage != null && mLockedPackage.equals(pkg)) {
            return;
        }
        if (pkg.equals("incredible.apps.applock")) {
            // don't lock ourselves!
            return;
        }
        // Both are cleared before deciding, so exactly one of them is set afterwards.
        mLockedPackage = null;
        mAllowedPackage = null;
        if (isEnabled && lockedApps.contains(pkg)) {
            LockService.startLock(mContext, pkg, activityName);
            mLockedPackage = pkg;
        } else {
            LockService.stopLock(mContext);
            mAllowedPackage = pkg;
        }
    }

    protected abstract void setAlarm(long time);

    protected abstract void removeAlarm();

    /**
     * Posted on handler to end one package's grace window by removing its table entry.
     */
    private class RemoveFromTempRunnable implements Runnable {
        private String mPackageName;

        public RemoveFromTempRunnable(String packageName) {
            mPackageName = packageName;
        }

        @Override
        public void run() {
            tempAllowedPackages.remove(mPackageName);
        }

    }

    /**
     * Returns the application label, or null on any failure.
     */
    private String getAppLabel(String packageName) {
        try {
            return mPackageManager.getPackageInfo(packageName, 0).applicationInfo.loadLabel(mPackageManager).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the class name contains any of the listed activity paths; null gives false.
     */
    private boolean isLocalActivity(String activityName) {
        if (activityName == null) {
            return false;
        }
        return activityName.contains(".ui.activity.IntrudersActivity") || activityName.contains(".ui.activity.NotificationActivity")
                || activityName.contains(".ui.activity.SettingsActivity") || activityName.contains(".ui.activity.ThemesActivity")
                || activityName.contains(".ui.activity.ThemeDetailActivity") || activityName.contains(".ui.activity.ManageSpaceActivity")
                || activityName.contains(".ui.activity.MainActivity");
    }

}
