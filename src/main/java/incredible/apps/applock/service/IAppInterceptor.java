/*
 * Declares the start, destroy and enabled contract for an interceptor, plus the broadcast actions,
 * extra keys and notification id that the lock code shares.
 */
package incredible.apps.applock.service;

import android.os.Build;

public interface IAppInterceptor {
    /**
     * start interceptor
     */
    void onStart();

    void onDestroy();

    boolean isEnabled();

    String ACTION_ENABLE_LOCK = "ACTION_ENABLE_LOCK_STATE_CHANGED";

    String ACTION_APP_LIST_UPDATED = "ACTION_APPLIST_UPDATED";
    String ACTION_RELOCK_UPDATED = "ACTION_RELOCK_VALUE_CHANGED";

    String EXTRA_STATE = "state";
    String ACTION_APPLICATION_PASSED = "ACTION_APPLOCK_VERIFY_SUCCESS";
    /** Held only by this app (signature level): the lock's receivers take broadcasts from no other app. */
    String PERMISSION_LOCK_BROADCAST = "incredible.apps.applock.permission.LOCK_BROADCAST";


    String EXTRA_PACKAGE_NAME = "package";
    String ACTION_APP_KILL_MYAPP = "ACTION_APP_KILL_MYAPP";

    /**
     * Holds the same "package" key as EXTRA_PACKAGE_NAME, and LockService.startLock writes
     * "package" and "activity" as literals, so changing a key here alone would split readers from
     * writers.
     */
    String BLOCKED_PACKAGE_NAME = "package";
    String BLOCKED_ACTIVITY_NAME = "activity";


    int notificationId = Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? 1102 : 1002;
}
