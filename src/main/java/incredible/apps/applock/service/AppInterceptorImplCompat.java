/*
 * Watcher that polls ActivityManager's running task list. The constructor arms a repeating
 * elapsed-realtime alarm that sends a PendingIntent to PrivacyService. Each onStart reads the top
 * task's package and activity class and passes them to the two-argument onActivityStarting.
 * mLastInterval records the armed interval so re-arming with the same value is skipped.
 */
package incredible.apps.applock.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AppInterceptorImplCompat extends AppInterceptorImpl {

    private final AlarmManager mAlarmManager;
    private final PendingIntent mPendingIntent;
    private long mLastInterval = 0;
    /**
     * Static, so all instances share one lock around the alarm state.
     */
    final static protected Object mAlarmLock = new Object();

    public AppInterceptorImplCompat(Context context) {
        super(context);
        final Intent intent = new Intent(mContext, PrivacyService.class);
        intent.setPackage(context.getPackageName());
        // The intent is limited to this app's package; request code 0, no flags.
        mPendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
        mAlarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        // AlarmManager intervals are in milliseconds, so polling starts every 300 ms.
        setAlarm(300);
    }

    @Override
    public void onStart() {
        String[] topActivity = getTopActivity();
        // With no usable task the locked package is cleared so the next valid report is checked
        // afresh.
        if (topActivity == null || topActivity.length != 2) {
            reset();
            return;
        }
        onActivityStarting(topActivity[0], topActivity[1]);
    }

    @Override
    protected void removeAlarm() {
        synchronized (mAlarmLock) {
            if (mAlarmManager != null && mPendingIntent != null) {
                // Reset to 0 so the next setAlarm re-arms whatever interval it gets.
                mLastInterval = 0;
                mAlarmManager.cancel(mPendingIntent);
            }
        }
    }

    @Override
    protected void setAlarm(long time) {
        synchronized (mAlarmLock) {
            // Example: setAlarm(300) twice leaves the first alarm alone; after removeAlarm,
            // mLastInterval is 0, so setAlarm(300) arms again.
            if (time != mLastInterval && mAlarmManager != null
                    && mPendingIntent != null) {
                // The lock is reentrant, so removeAlarm can take it again from inside this block.
                removeAlarm();
                mLastInterval = time;
                // First fire after time ms, then every time ms of elapsed realtime, with no device
                // wake-up.
                mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time, time,
                        mPendingIntent);
            }
        }
    }

    private String[] getTopActivity() {
        String[] info = null;
        final ActivityManager.RunningTaskInfo taskInfo = getTask();
        if (taskInfo != null) {
            info = new String[]{taskInfo.topActivity.getPackageName(),
                    taskInfo.topActivity.getClassName()};

        }
        return info;
    }

    private ActivityManager.RunningTaskInfo getTask() {
        int i = 0;
        try {
            // walk the task list until a task with running activities is found
            while (true) {
                // Each pass asks for one more task and takes the last entry returned; the loop
                // ends at the first task with running activities, or when the list is shorter than
                // requested and get throws, which gives null.
                ActivityManager.RunningTaskInfo task = mActivityManager.getRunningTasks(1 + i++).get(i - 1);

                if (task != null && task.numRunning > 0) {
                    return task;
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }

}
