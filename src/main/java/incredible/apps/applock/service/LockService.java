/*
 * Runs a started service that owns at most one full-screen LockerLayout overlay and drives it
 * through three intent actions, "show", "hide" and "reset", which the static helpers send back to
 * this same service. onStartCommand creates the layout lazily and routes each action. onSuccess
 * and onFailed end a lock attempt by announcing the passed package or sending the user home, then
 * hiding the overlay. The hiding flag is shared: onFailed sets it outside portrait, and until
 * mFailedRunnable clears it, hide requests and orientation changes leave the layout alone.
 */
package incredible.apps.applock.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.ui.activity.MainActivity;

public class LockService extends Service {

    private LockerLayout mLockerLayout;

    /**
     * Flag bits are picked once by SDK level, with KitKat as the cut, and getViewParam copies them
     * into every overlay.
     */
    public static int windowFlags =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 0x0D010700 : 0x01010600;

    /**
     * Activity is left out when null. Any exception from startService is swallowed, so a start the
     * system refuses fails without telling the caller.
     */
    public static void startLock(Context context, String packageName, String activityName) {
        Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("package", packageName);
        if (activityName != null) {
            intent.putExtra("activity", activityName);
        }
        intent.setAction("show");

        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    public static void stopLock(Context context) {
        Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("hide");
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Destroy lockerLayout so LockerLayout will be recreated with new Theme
     */
    public static void reloadLock(Context context) {
        Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("reset");
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Set only between a non-portrait failure and mFailedRunnable running, so that delayed hide
     * stays the only one.
     */
    private boolean hiding = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart can deliver a null intent, which this check drops.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("hide")) {
                if (mLockerLayout == null) {
                    mLockerLayout = new LockerLayout(this);
                }
                if (!hiding) {
                    mLockerLayout.hide();
                }
            }

            // This is not in the else-if chain with "hide", but the action strings differ, so at
            // most one branch runs per intent. The old layout leaves the window before the new one
            // is built and shown with a null bundle.
            if (intent.getAction().equals("reset")) {
                if (mLockerLayout != null) {
                    mLockerLayout.removeFromWindow();
                    mLockerLayout = null;
                }
                mLockerLayout = new LockerLayout(this);
                mLockerLayout.show(null);
            } else if (intent.getAction().equals("show")) {
                if (mLockerLayout == null) {
                    mLockerLayout = new LockerLayout(this);
                }
                Bundle bundle = intent.getExtras();
                // startLock always puts "package", so its intents get past this check; a "show"
                // with no extras does nothing.
                if (bundle != null) {
                    mLockerLayout.show(bundle);
                }
            }
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Removing the view here keeps no overlay window in place after the service is destroyed.
        if (mLockerLayout != null) {
            mLockerLayout.removeFromWindow();
            mLockerLayout = null;
        }

        super.onDestroy();
    }

    public static WindowManager.LayoutParams getViewParam(
            Context context, int screenOrientation, boolean onlyPin) {

        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;

        p.flags = windowFlags;

        // Example: onlyPin true on API 19 gives ADJUST_RESIZE and on API 18 gives ADJUST_PAN;
        // onlyPin false keeps the soft keyboard hidden at any level.
        p.softInputMode = onlyPin ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

        p.format = PixelFormat.TRANSLUCENT;
        p.screenOrientation = screenOrientation;
        p.packageName = context.getPackageName();
        p.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        return p;
    }


    /**
     * A null bundle opens MainActivity in a new task, which starting an activity from a Service
     * context needs; otherwise the package name is broadcast to this app's package only. Either
     * way the overlay is hidden afterward.
     */
    public void onSuccess(Bundle bundle) {
        if (bundle == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            sendBroadcast(new Intent().setAction(IAppInterceptor.ACTION_APPLICATION_PASSED)
                    .putExtra(IAppInterceptor.EXTRA_PACKAGE_NAME, bundle.getString(IAppInterceptor.EXTRA_PACKAGE_NAME))
                    .setPackage("incredible.apps.applock"));
        }

        if (mLockerLayout != null) {
            mLockerLayout.hide();
        }
    }

    public void onFailed() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The home intent puts the launcher over the locked app. In portrait the overlay hides at
        // once; otherwise it stays for 2000 ms, and removeCallbacks first keeps repeated failures
        // from queueing more than one delayed hide.
        intent.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        if (mLockerLayout != null) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                hiding = true;
                mLockerLayout.removeCallbacks(mFailedRunnable);
                mLockerLayout.postDelayed(mFailedRunnable, 2000);
            } else {
                mLockerLayout.hide();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mLockerLayout != null && !hiding) {
            mLockerLayout.onOrientationChanged(newConfig);
        }
    }

    /**
     * Ends the non-portrait failure path by hiding the overlay and clearing hiding, so later hide
     * and orientation events are handled again.
     */
    private Runnable mFailedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLockerLayout != null) {
                mLockerLayout.hide();
            }
            hiding = false;
        }
    };
}
