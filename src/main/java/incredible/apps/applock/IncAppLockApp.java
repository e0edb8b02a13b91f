/*
 * Each helper gets the application in onCreate, and the rest of the class serves two jobs that
 * share no state. Theme downloads go from startDownload into a queued Groundy task, and mDownloads
 * holds the ids in flight until the task's callback sends the result as a local broadcast keyed by
 * theme id. The intruder alarm keeps at most one MediaPlayer in mPlayer, together with a timer on
 * the main thread that ends it. playSound begins by calling stop, so a new sound replaces the old
 * one and its timer. The static helpers only read system services.
 */
package incredible.apps.applock;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telly.groundy.Groundy;

import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.notification.NotificationHandler;
import incredible.apps.applock.theme.DownloadTask;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.AdHelper;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The application: sets up settings, the lock theme, notifications, fingerprint and ads at start,
 * queues theme downloads (told to the theme screens by local broadcasts) and plays the intruder
 * alarm.
 */
public class IncAppLockApp extends Application {

    /**
     * Ids of themes whose download is queued or running. onSuccess and onError remove the id, so a
     * download that failed or was cancelled can be started again.
     */
    private final Set<Long> mDownloads = new HashSet<>();

    /**
     * This handler is bound to the main looper, so the timed stop runs on the main thread
     * whichever thread called playSound.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The playing alarm, or null when none plays. stop releases it and clears the field.
     */
    private MediaPlayer mPlayer;
    /**
     * playSound posts this runnable for the alert time. stop removes it first, so a timer left
     * from an earlier sound cannot cut a newer sound short.
     */
    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceSettings.init(this);
        LockThemeUtils.getInstance().init(this);
        NotificationHandler.initNotificationHandler(this);
        Reprint.initialize(this);
        AdHelper.init(this);
    }

    /**
     * Only a connected active network counts. With no ConnectivityManager, no active network, or a
     * network still connecting, the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Creates the notification channel once (Android O and later) and returns its id.
     */
    public static String createNotificationChannelId(Context context, String channelId, String channelName) {
        // Below Android O there are no channels, so the id is returned without touching the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is left as it is, so the method can be called before every
            // notification.
            if (manager.getNotificationChannel(channelId) == null) {
                // the running status is shown all the time, so it makes no sound
                int importance = "applock_status".equals(channelId) ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
                manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
            }
        }
        return channelId;
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // With no process list to check, the app is taken to be in the background.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only foreground processes are checked, and a process counts when any of its packages
            // is this app's package.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null) {
                for (String pkg : process.pkgList) {
                    if (pkg.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Queues the download of a theme. The theme screens hear of it by the local broadcasts
     * DOWNLOAD_STARTED, then DOWNLOAD_COMPLETED (with its path and name) or DOWNLOAD_FAILED.
     *
     * @return the message to show, or 0 when nothing was queued (offline or already downloading)
     */
    public int startDownload(ThemeBean theme) {
        // When offline, the toast is shown here and the 0 tells the caller that nothing was
        // queued.
        if (!isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            return 0;
        }
        final long themeId = theme.getId();
        // Both guards are needed. The flag only covers this bean object, while mDownloads also
        // catches another ThemeBean built for the same id, for example from a JSON copy.
        if (theme.isDownloading() || mDownloads.contains(themeId)) {
            return 0;
        }
        mDownloads.add(themeId);
        // The JSON is taken before the flag is set, so the copy handed to the task still carries
        // downloading false.
        String json = theme.getJsonString();
        theme.setDownloading(true);
        sendLocal(new Intent(ThemeManager.ACTION_THEME_STARTED).putExtra(ThemeManager.EXTRA_THEMEID, themeId));

        // The task gets the theme as JSON plus its id, and the callback reports its outcome by
        // theme id.
        Groundy.create(DownloadTask.class)
                .arg(ThemeManager.EXTRA_THEME, json)
                .arg(ThemeManager.EXTRA_THEMEID, themeId)
                .callback(new Groundy.Callback() {
                    @Override
                    public void onSuccess(Bundle result) {
                        // The id is released before the broadcast, so a screen that reacts to the
                        // result may queue the theme again at once.
                        mDownloads.remove(themeId);
                        sendLocal(new Intent(ThemeManager.ACTION_THEME_COMPLETED)
                                .putExtra(ThemeManager.EXTRA_THEMEID, themeId)
                                .putExtra(ThemeManager.EXTRA_THEME_PATH, result.getString(ThemeManager.EXTRA_THEME_PATH))
                                .putExtra(ThemeManager.EXTRA_THEME_NAME, result.getString(ThemeManager.EXTRA_THEME_NAME)));
                    }

                    @Override
                    public void onFailure(Bundle result) {
                        // Failure and cancel end the same way: the id is released and one error
                        // broadcast is sent.
                        onError();
                    }

                    @Override
                    public void onCancel(Bundle result) {
                        onError();
                    }

                    @Override
                    public void onProgress(Bundle progress) {
                        // no screen shows the progress
                    }

                    private void onError() {
                        mDownloads.remove(themeId);
                        sendLocal(new Intent(ThemeManager.ACTION_THEME_ERROR).putExtra(ThemeManager.EXTRA_THEMEID, themeId));
                    }
                })
                .queueUsing(this);
        // Any non-zero result is a string resource and means the download was queued.
        return R.string.msg_download_started;
    }

    private void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sounds the alarm tone of the device in a loop, at loudness percent of the alarm volume, for
     * the alert time of the settings.
     */
    public void playSound(int loudness) {
        stop();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // For example, loudness 50 gives 0.5 on both channels, which is half of the alarm stream's
        // volume, and 100 gives the full volume.
        float volume = loudness / 100f;
        try {
            mPlayer = new MediaPlayer();
            // The alarm stream is chosen before prepare, as MediaPlayer requires, so the sound
            // follows the alarm volume rather than the media volume.
            mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mPlayer.setDataSource(this, uri);
            mPlayer.setLooping(true);
            mPlayer.setVolume(volume, volume);
            mPlayer.prepare();
            mPlayer.start();
            // The alert time is in seconds, so a setting of 10 schedules the stop after 10000 ms.
            mHandler.postDelayed(mStopRunnable, PreferenceSettings.getAlertTime() * 1000L);
        } catch (Exception e) {
            e.printStackTrace();
            // A player that was only half set up is released, which leaves mPlayer null.
            stop();
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mStopRunnable);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
