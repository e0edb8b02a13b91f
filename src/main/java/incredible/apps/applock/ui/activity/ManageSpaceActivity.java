/*
 * Shows the combined size of the app's data directories and of its cache directories, both
 * measured on background threads. The user can clear the cache at once, or wipe all data after a
 * confirmation and a countdown. If a lock style is set, it first starts or stops the overlay
 * service according to whether locking is enabled and calls LockService.startLock with this
 * package and class name; otherwise it opens the welcome screen and finishes. dataSize and
 * cacheSize, filled by the loaders, gate the clear actions. The timer field drives the countdown
 * and blocks the back key once the countdown has started.
 */
package incredible.apps.applock.ui.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import incredible.apps.applock.R;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.util.PreferenceSettings;

import java.io.File;

public class ManageSpaceActivity extends BaseActivity {

    private View data;
    private View cache;
    private TextView tvCacheSize;
    private TextView tvDataSize;
    private TextView tvDataTitle;
    private TextView tvCacheTitle;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceSettings.init(getApplicationContext());
        // With a lock style of -1, super.onCreate still runs, as the platform requires of every
        // activity, before the welcome screen opens.
        if(PreferenceSettings.getLockStyleType() != -1) {
            OverlayService.startStop(this, PreferenceSettings.isEnable());
            LockService.startLock(getApplicationContext(), getPackageName(), "incredible.apps.applock.ui.activity.ManageSpaceActivity");
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_manage_space);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            data = findViewById(R.id.lin_data);
            cache = findViewById(R.id.lin_cache);
            tvDataSize = findViewById(R.id.data_size);
            tvCacheSize = findViewById(R.id.cache_size);
            tvDataTitle = findViewById(R.id.title_data_size);
            tvCacheTitle = findViewById(R.id.title_cache_size);
            // Both sizes load asynchronously; until they arrive, dataSize and cacheSize stay 0 and
            // the clear methods return without deleting.
            loadCache();
            loadData();
            data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestClearData();
                }
            });
            cache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the cache row and its texts before clearing; loadCache enables them
                    // again only if some cache remains.
                    v.setEnabled(false);
                    tvCacheTitle.setEnabled(false);
                    tvCacheSize.setEnabled(false);
                    clearCache();
                }
            });
        } else {
            super.onCreate(savedInstanceState);
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    /**
     * On confirmation it disables every row, shows a zero data size and starts the countdown in
     * clearData. Cancel does nothing.
     */
    private void requestClearData() {
        new AlertDialog.Builder(this, R.style.AppTheme_DialogTitle)
                .setTitle(R.string.clear_data_title)
                .setMessage(R.string.clear_data_message)
                .setPositiveButton(R.string.btn_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        data.setEnabled(false);
                        tvDataTitle.setEnabled(false);
                        tvDataSize.setEnabled(false);
                        tvCacheTitle.setEnabled(false);
                        tvCacheSize.setEnabled(false);
                        cache.setEnabled(false);
                        String size = Formatter.formatFileSize(ManageSpaceActivity.this, 0);
                        tvDataSize.setText(getString(R.string.data) + size);
                        clearData();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    /**
     * Written by the loader threads and read on the main thread to decide whether anything needs
     * clearing.
     */
    private long dataSize = 0;
    private long cacheSize = 0;
    /**
     * Counts down from 3 across clearData calls; onBackPressed only works while it is still 3.
     */
    private int timer = 3;
    /**
     * Created with the activity, so the delayed countdown steps run on the main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Kept so each countdown step can cancel the previous toast before showing the next.
     */
    private Toast toast;

    /**
     * While timer is 1 or more, each call shows the remaining count, decrements timer and
     * schedules itself 1.5 s later. Example: starting at 3, it shows 3, 2 and 1 at 0 s, 1.5 s and
     * 3 s, then wipes at 4.5 s. The wipe stops the overlay, deletes files and preferences, and
     * then either asks the system to clear all user data or, before KitKat, finishes the task and
     * kills the process.
     */
    private void clearData() {
        if(dataSize<1) return;
        if(timer>=1) {
            if(toast!=null) toast.cancel();
            toast = Toast.makeText(this, getString(R.string.clear_data_delay_exit,timer), Toast.LENGTH_LONG);toast.show();
            timer--;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearData();
                }
            }, 1500);
            return;
        }


        OverlayService.startStop(this, false);
        clearApplicationData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
        else {
            finish();
            ActivityCompat.finishAffinity(this);
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            }catch (Exception ex) {}
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored once the countdown has started, so leaving the screen cannot interrupt
        // the wipe.
        if(timer==3) super.onBackPressed();
    }

    /**
     * Returns without deleting when the last measured size is under one byte. Internal and
     * external caches are cleared in separate try blocks, so a failure in one still lets the other
     * run; the size is then measured again.
     */
    private void clearCache() {
        if(cacheSize<1) return;
        try {
            deleteDir(getCacheDir());
        } catch (Exception e) {}
        try {
            deleteDir(getExternalCacheDir());
        }catch (Exception e ) {}
        loadCache();
    }

    /**
     * Deletes every entry except lib in the parent of the cache directory, then does the same in
     * the parent of the external cache directory. Failures in either pass are swallowed, so the
     * default shared preferences and PreferenceSettings are still cleared.
     */
    public void clearApplicationData() {
        try {
            File cache = getCacheDir();
            File appDir = new File(cache.getParent());
            Log.e("CACHE PATH", cache.getAbsolutePath());
            Log.e("DATA PATH", appDir.getAbsolutePath());
            if (appDir.exists()) {
                String[] children = appDir.list();
                for (String s : children) {
                    if (!s.equals("lib")) {
                        deleteDir(new File(appDir, s));
                    }
                }
            }
        } catch (Exception e) {}

        try {
            File ex_cache = getExternalCacheDir();
            File ex_appDir = new File(ex_cache.getParent());
            Log.e("EX DATA PATH", ex_appDir.getAbsolutePath());
            if (ex_appDir.exists()) {
                if (ex_appDir.exists()) {
                    String[] children = ex_appDir.list();
                    for (String s : children) {
                        if (!s.equals("lib")) {
                            deleteDir(new File(ex_appDir, s));
                        }
                    }
                }
            }
        }catch (Exception e){ }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().clear().commit();
        PreferenceSettings.clear(this);
    }

    /**
     * Depth-first: children are deleted before their directory, and the first child that fails
     * stops the walk with false. A plain file goes straight to delete.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Sums file lengths recursively. A null, missing, unlistable or empty directory counts as 0.
     * Example: a folder holding a 10-byte file and a subfolder with a 5-byte file gives 15.
     */
    public static long folderSize(File directory) {
        if(directory==null || !directory.exists()) return 0;
        long length = 0;
        File[] files = directory.listFiles();
        if(files==null || files.length==0) return 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    @Override
    protected void onStop() {
        // Finishing on stop means this screen does not stay in the back stack once it is hidden.
        super.onStop();
        finish();
    }

    private void loadData() {
        // On a worker thread, adds the size of the parent of the files directory to the size of
        // the parent of the external cache directory. It stores the total in dataSize, then
        // updates the row on the UI thread, enabled only if the total is above zero.
        new Thread() {
            @Override
            public void run() {
                long ex_size = 0;
                File datadir = getFilesDir().getParentFile();
                try {
                    File ex_datadir = getExternalCacheDir().getParentFile();
                    if (ex_datadir != null && ex_datadir.exists())
                        ex_size = folderSize(ex_datadir);
                }catch (Exception e) {
                    ex_size = 0;
                }

                final long size = folderSize(datadir) + ex_size;
                final String sizeText = Formatter.formatFileSize(ManageSpaceActivity.this, size);
                dataSize = size;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception while updating the views is ignored.
                        try {
                            tvDataTitle.setEnabled(size > 0);
                            tvDataSize.setEnabled(size > 0);
                            data.setEnabled(size > 0);
                            tvDataSize.setText(getString(R.string.data) + " " + sizeText);
                        }catch (Exception ex) {}
                    }
                });

            }

        }.start();

    }

    private void loadCache() {

        // Works like loadData, but measures the internal and external cache directories and
        // updates cacheSize and the cache row.
        new Thread() {
            @Override
            public void run() {
                long ex_cache_size = 0;
                try {
                    File externalCacheDir = getExternalCacheDir();
                    if(externalCacheDir!=null && externalCacheDir.exists())
                        ex_cache_size = folderSize(externalCacheDir);
                }catch (Exception ex) {
                    ex_cache_size = 0;
                }
                final long cache_size = folderSize(getCacheDir()) + ex_cache_size;
                final String sizeText = Formatter.formatFileSize(ManageSpaceActivity.this, cache_size);
                cacheSize = cache_size;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvCacheTitle.setEnabled(cache_size > 0);
                            tvCacheSize.setEnabled(cache_size > 0);
                            cache.setEnabled(cache_size > 0);
                            tvCacheSize.setText(getString(R.string.cache) + " " + sizeText);
                        }catch (Exception ex) {}
                    }
                });

            }

        }.start();

    }
}
