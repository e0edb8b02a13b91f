/*
 * Keeps an IAppInterceptor running, choosing AppInterceptorImplL on API 21 and later and
 * AppInterceptorImplCompat below, and forwards start and destroy calls to it.
 */
package incredible.apps.applock.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import incredible.apps.applock.ui.activity.LockActivity;

public class PrivacyService extends Service {

    /**
     * Static, so it is shared by all instances; set in onCreate or, if null, in onStartCommand,
     * and cleared at the end of onDestroy.
     */
    private static IAppInterceptor checkPackage;

    public PrivacyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkPackage = new AppInterceptorImplL(this);
        } else {
            checkPackage = new AppInterceptorImplCompat(this);
        }
    }

    @Override
    public void onDestroy() {
        if (checkPackage != null) {
            checkPackage.onDestroy();
        }
        stopForeground(true);
        super.onDestroy();
        // If the interceptor still reports being enabled after its own onDestroy, LockActivity is
        // opened in a new task.
        if (checkPackage != null && checkPackage.isEnabled()) {
            startActivity(new Intent(getApplicationContext(), LockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        checkPackage = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (checkPackage == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkPackage = new AppInterceptorImplL(this);
            } else {
                checkPackage = new AppInterceptorImplCompat(this);
            }
        }
        checkPackage.onStart();
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // possibly null then, is not read here.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
