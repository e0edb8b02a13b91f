/*
 * Shows short-lived windows over other apps: a prompt asking whether to lock a newly added
 * package, and guide windows for usage access and notification access, with static helpers that
 * start and stop this and related services. Callers put an action string on the start intent;
 * onStartCommand removes any window already shown, then passes the intent to showNewApps,
 * showFloating or showNotificationAccess, and stops the service when no action matches. The window
 * manager and current window view are held in two fields shared by those methods and onDestroy,
 * which removes the view. When DeviceUtils.toShowNotification is false the service runs in the
 * foreground under notification id 1002, which onDestroy cancels again.
 */
package incredible.apps.applock.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class OverlayService extends Service {
    public static String ENABLE_SERVICE_FLOATING = "ENABLE_SERVICE_FLOATING";
    public static String ENABLE_SERVICE_FLOATING_START = "ENABLE_SERVICE_FLOATING_START";
    public static String ENABLE_NOTIFICATION_ACCESS = "ENABLE_NOTIFICATION_ACCESS";
    public static String SHOW_FLOATING_PACKAGE_ADDED = "SHOW_FLOATING_PACKAGE_ADDED";
    private WindowManager mWindowManager;
    private View mFloatingView;

    /**
     * Starts PrivacyService and sends the lock-state broadcast only when that service was already
     * running, because checkAndStartForegroundService returns true only in that case. On API 18
     * and later it also starts NotificationService when notification access is enabled. Any
     * exception is swallowed, so a failed start is silent.
     */
    public static void startStop(Context context, boolean state) {
        try {
            if (checkAndStartForegroundService(context, PrivacyService.class)) {
                context.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", state).setPackage(context.getPackageName()));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && AppListHelper.isNotificationEnabled(context)) {
                context.startService(new Intent(context, NotificationService.class));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when a running service has exactly the class name of cls. Otherwise it
     * tries to start one and returns false even if the start succeeds, so false means "was not
     * running".
     */
    static boolean checkAndStartService(Context context, Class<?> cls) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo running : am.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(running.service.getClassName())) {
                return true;
            }
        }
        try {
            Intent i = new Intent(context, cls);
            i.setPackage(context.getPackageName());
            context.startService(i);
        } catch (Exception ignore) {
            // Intentionally Empty
        }
        return false;
    }

    /**
     * Same check-then-start as checkAndStartService, but on API 26 and later (SDK above N_MR1) it
     * uses startForegroundService, since plain startService from the background can be refused
     * there.
     */
    static boolean checkAndStartForegroundService(Context context, Class<?> cls) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo running : am.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(running.service.getClassName())) {
                return true;
            }
        }
        try {
            Intent i = new Intent(context, cls);
            i.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch (Exception ignore) {
            // Intentionally Empty
        }
        return false;
    }

    /**
     * Builds an intent for this package's app details settings page. FLAG_ACTIVITY_NEW_TASK lets
     * callers without an activity context, such as services, launch it.
     */
    public static Intent getOverdrawIntent(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * ENABLE_SERVICE_FLOATING is matched by the startsWith test in onStartCommand, so this shows
     * the permit guide window without opening usage access settings.
     */
    public static void startFloatingService(Context context) {
        Intent i = new Intent(context, OverlayService.class);
        i.setPackage(context.getPackageName());
        i.setAction(ENABLE_SERVICE_FLOATING);
        try {
            context.startService(i);
        } catch (Exception ignore) {
            // Intentionally Empty
        }
    }

    /**
     * Starts the service with no action, and only when toShowNotification is false. onStartCommand
     * then calls startForeground with the status notification, finds no action and calls stopSelf.
     */
    public static void startLocalService(Context context) {
        if (!DeviceUtils.toShowNotification(context)) {
            Intent i = new Intent(context, OverlayService.class);
            i.setPackage(context.getPackageName());
            try {
                context.startService(i);
            } catch (Exception ignore) {
                // Intentionally Empty
            }
        }
    }

    /**
     * Stopping first runs onDestroy on any running instance, removing its window before the
     * new-package prompt is started. The "package" extra is what showNewApps reads.
     */
    public static void startFloatingPackageService(Context context, String packageName) {
        context.stopService(new Intent(context, OverlayService.class));
        Intent i = new Intent(context, OverlayService.class);
        i.putExtra("package", packageName);
        i.setAction(SHOW_FLOATING_PACKAGE_ADDED);
        try {
            context.startService(i);
        } catch (Exception ignore) {
            // Intentionally Empty
        }
    }

    /**
     * Returns the intent without starting it. The _START action also matches the
     * ENABLE_SERVICE_FLOATING prefix, so starting it shows the permit guide and additionally opens
     * usage access settings.
     */
    public static Intent getFloatingServiceIntent(Context context) {
        Intent i = new Intent(context, OverlayService.class);
        i.setAction(ENABLE_SERVICE_FLOATING_START);
        return i;
    }

    public static void showNotificationAccessGuide(Context context) {
        Intent i = new Intent(context, OverlayService.class);
        i.setAction(ENABLE_NOTIFICATION_ACCESS);
        try {
            context.startService(i);
        } catch (Exception ignore) {
            // Intentionally Empty
        }
    }

    /**
     * Stopping runs onDestroy, which removes the window and the foreground notification.
     */
    public static void stopFloatingService(Context context) {
        Intent i = new Intent(context, OverlayService.class);
        try {
            context.stopService(i);
        } catch (Exception ignore) {
            // Intentionally Empty
        }
    }

    /**
     * Returns null when toShowNotification is true, or when building fails, and onStartCommand
     * then skips startForeground. Otherwise it builds a minimum-priority, non-auto-cancel status
     * notification, on API 26 and later under the channel returned by
     * IncAppLockApp.createNotificationChannelId.
     */
    @SuppressLint("NewApi")
    public Notification getNotification() {
        Notification notification = null;
        try {
            if (DeviceUtils.toShowNotification(OverlayService.this)) {
                Log.e("startLocalService", "true");
                return null;
            } else {
                Log.e("startLocalService", "false");
            }
            Notification.Builder builder = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(getApplicationContext());
            } else {
                builder = new Notification.Builder(getApplicationContext(), IncAppLockApp.createNotificationChannelId(getApplicationContext(), "applock_status", "AppLock Running Status"));
            }
            builder.setAutoCancel(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(0xff11192b);
            }
            builder.setSmallIcon(R.drawable.ic_notify);
            builder.setContentTitle(getApplicationContext().getString(R.string.app_name));
            builder.setContentText(getApplicationContext().getString(R.string.notification_applock_message_on));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                builder.setPriority(Notification.PRIORITY_MIN);
            }
            builder.setShowWhen(false);
            notification = builder.build();
        } catch (Exception ignore) {
            // Intentionally Empty
        }
        return notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Notification notification = getNotification();
        if (notification != null) {
            startForeground(1002, notification);
        }
        // Removes the window from an earlier start, so repeated starts do not stack windows. If
        // removeView throws, mFloatingView stays set.
        if (mWindowManager != null) {
            if (mFloatingView != null) {
                try {
                    mWindowManager.removeView(mFloatingView);
                    mFloatingView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only SHOW_FLOATING_PACKAGE_ADDED needs an exact match; the other two branches test
        // prefixes. A null intent, such as from a system restart, or an unknown action reaches the
        // else branch and stops the service.
        if ((intent != null && intent.getAction() != null && intent.getAction().equals(SHOW_FLOATING_PACKAGE_ADDED))) {
            showNewApps(intent);
        } else if ((intent != null && intent.getAction() != null && intent.getAction().startsWith(ENABLE_SERVICE_FLOATING))) {
            showFloating(intent);
        } else if ((intent != null && intent.getAction() != null && intent.getAction().startsWith(ENABLE_NOTIFICATION_ACCESS))) {
            showNotificationAccess(intent);
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns the label of the installed package, or "AppLock" when the lookup throws, for example
     * when the package is not installed.
     */
    public String getAppName(Context context, String packageName) {
        String appName = "AppLock";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appName = applicationInfo.loadLabel(context.getPackageManager()).toString();
            return appName;
        } catch (Exception e) {
        }
        return appName;
    }

    /**
     * Shows the lock prompt only when the intent carries a "package" extra that is not already in
     * the saved list; otherwise it stops the service without showing anything.
     */
    private void showNewApps(Intent intent) {
        try {
            if (!intent.hasExtra("package")) {
                stopSelf();
                return;
            }
            final String packageName = intent.getStringExtra("package");
            String appName = getAppName(OverlayService.this, packageName);
            // The saved list is ';'-separated. "com.a;com.b;" splits into two entries because
            // split drops trailing empty strings, but an empty saved list gives one "" entry,
            // which the save loop below skips.
            String[] packagesArray = PreferenceSettings.getAppsList(this).split(";");
            final Set<String> packages = new TreeSet<>();
            if (packagesArray.length > 0) {
                packages.addAll(Arrays.asList(packagesArray));
            }
            if (packages.contains(packageName)) {
                stopSelf();
                return;
            }
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Inflated with a null parent because the view is attached straight to the window
            // manager below.
            mFloatingView = LayoutInflater.from(this).inflate(R.layout.addpackage_window, null);
            TextView appnameTv = mFloatingView.findViewById(R.id.appname);
            appnameTv.setText(Html.fromHtml("<font color='#afafaf'>Do you want to Lock </font><font color='#FFF857'>" + "'" + appName + "'</font><font color='#ffafafaf'>?</font>"));
            if (mFloatingView.findViewById(R.id.btn_dismiss) != null) {
                mFloatingView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopSelf();
                    }
                });
            }
            if (mFloatingView.findViewById(R.id.btn_lock) != null) {
                mFloatingView.findViewById(R.id.btn_lock).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebuilds the stored list from the sorted set, ending each entry with
                        // ';'. Adding "com.c" to {"com.a","com.b"} saves "com.a;com.b;com.c;".
                        packages.add(packageName);
                        String list = "";
                        for (String item : packages) {
                            if (!item.isEmpty()) {
                                list += item + ";";
                            }
                        }
                        PreferenceSettings.saveAppsList(getApplicationContext(), list);
                        // The update broadcast and stopSelf run 300 ms after the list is saved.
                        // The Handler uses the main looper, since click callbacks run on the main
                        // thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(getPackageName()));
                                stopSelf();
                            }
                        }, 300);
                    }
                });
            }
            // Returns false and does not call stopSelf, so unlike the guide windows this prompt
            // closes only through its buttons.
            mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            int orientation = getResources().getConfiguration().orientation;
            // Any exception from here back to the start of the try, including a failed addView, is
            // caught below and stops the service so it does not stay running without a window.
            mWindowManager.addView(mFloatingView, LockService.getViewParam(this, orientation, false));
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * The permit guide closes on the first touch: stopSelf leads to onDestroy, which removes the
     * view.
     */
    private void showFloating(Intent intent) {
        try {
            if (intent.getAction().equals(ENABLE_SERVICE_FLOATING_START)) {
                openUsageAccessSettings();
            }
            mFloatingView = LayoutInflater.from(this).inflate(R.layout.permit_guide_window, null);
            mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    stopSelf();
                    return false;
                }
            });
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int orientation = getResources().getConfiguration().orientation;
            mWindowManager.addView(mFloatingView, LockService.getViewParam(this, orientation, false));
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    private void showNotificationAccess(Intent intent) {
        try {
            // Works like showFloating with the notification guide layout, and never opens
            // settings.
            mFloatingView = LayoutInflater.from(this).inflate(R.layout.notification_guide_window, null);
            mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    stopSelf();
                    return false;
                }
            });
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int orientation = getResources().getConfiguration().orientation;
            mWindowManager.addView(mFloatingView, LockService.getViewParam(this, orientation, false));
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Fails silently when no activity handles the usage access settings action.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
     */
    private void openUsageAccessSettings() {
        try {
            Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            usageAccessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(usageAccessIntent);
        } catch (Exception ignore) {
            // Intentionally Empty
        }
    }

    @Override
    public void onDestroy() {
        // Without this removal the window would stay attached after the service is gone.
        if (mWindowManager != null) {
            if (mFloatingView != null) {
                try {
                    mWindowManager.removeView(mFloatingView);
                    mFloatingView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroy();
        // Uses the same condition as getNotification, so the notification is canceled only when it
        // was shown.
        if (!DeviceUtils.toShowNotification(getApplicationContext())) {
            stopForeground(true);
            ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1002);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
