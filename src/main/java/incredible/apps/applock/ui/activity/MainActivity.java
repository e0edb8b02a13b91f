/*
 * Runs the main screen: a bottom navigation bar whose first tab keeps this app list and whose
 * other tabs open the theme, settings and intruder screens for a result, a search box that filters
 * AllAppsAdapter, and a premium menu item. On creation it may request fingerprint permission and
 * then runs a chain of start-up prompts (rating, ad, buy dialog) that stops at the first one
 * shown. Each resume refreshes the intruder badge and re-checks usage access; a bottom sheet lets
 * the user either turn locking off or open the usage access settings, and the access status is
 * broadcast. A kill-all broadcast or finish closes the whole task.
 */
package incredible.apps.applock.ui.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import incredible.apps.applock.R;
import incredible.apps.applock.receiver.LockDisabledReceiver;
import incredible.apps.applock.service.IAppInterceptor;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.adapter.AllAppsAdapter;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.AppRater;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.util.PreferenceSettings;

public class MainActivity extends BaseBillingActivity {
    private AllAppsAdapter mAdapter;
    private BottomSheetDialog mBottomSheetDialog;
    private AHBottomNavigation navigation;
    /**
     * Set when the user leaves for the usage access settings, so the next onResume checks the
     * grant instead of rebuilding the sheet, and the sheet's dismiss listener skips the
     * notification; onResume clears it again.
     */
    private boolean calledPermission = false;
    private AppRater appRater;
    /**
     * Non-null once startWatching has registered it; this blocks a second registration and tells
     * onDestroy to stop watching.
     */
    private AppOpsManager.OnOpChangedListener mOpListener;
    /**
     * Finishes this activity and every activity below it in the task; registration in onCreate
     * only accepts senders holding the lock broadcast permission, and onDestroy unregisters it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("SS", "onReceive");
            ActivityCompat.finishAffinity(MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(receiver, new IntentFilter("incredible.applock.kill_all"), IAppInterceptor.PERMISSION_LOCK_BROADCAST, null);
        // Must run before the PreferenceSettings reads below and in invalidateIcon.
        PreferenceSettings.init(getApplicationContext());
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appRater = new AppRater(this);

        navigation = findViewById(R.id.navigation);

        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.title_applock, R.drawable.ic_applock_nav, R.color.colorAccent);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.title_theme, R.drawable.ic_theme_nav, R.color.colorUnselected);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.title_settings, R.drawable.ic_settings, R.color.colorUnselected);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.title_intruders, R.drawable.ic_intruder_nav, R.color.colorUnselected);
        navigation.addItem(item1);
        navigation.addItem(item2);
        navigation.addItem(item3);
        navigation.addItem(item4);

        navigation.setDefaultBackgroundColor(Color.parseColor("#ff0b101c"));
        navigation.setSelectedBackgroundVisible(true);
        navigation.setAccentColor(Color.parseColor("#FFFFF857"));
        navigation.setInactiveColor(Color.parseColor("#FF898989"));
        // Tab 0 returns true so it stays selected, and it only warns when locking is disabled.
        // Tabs 1 to 3 open their screen with request codes 2, 3 and 4 and return false, so the
        // selection stays on tab 0.
        navigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                switch (position) {
                    case 0:
                        if (!PreferenceSettings.isEnable())
                            showMessage(R.string.applock_disabled);
                        break;
                    case 1:
                        startActivityForResult(new Intent(MainActivity.this, ThemesActivity.class), 2);
                        return false;
                    case 2:
                        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 3);
                        return false;
                    case 3:
                        startActivityForResult(new Intent(MainActivity.this, IntrudersActivity.class), 4);
                        return false;
                }
                return true;
            }
        });
        navigation.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
            @Override
            public void onPositionChange(int y) {

            }
        });

        final RecyclerView view = findViewById(R.id.recyclerApps);
        mAdapter = new AllAppsAdapter(this);
        // A grid with one column lays the apps out as a single vertical list.
        view.setLayoutManager(new GridLayoutManager(this, 1));
        view.setAdapter(mAdapter);
        // Replaces the accent set above with one that reflects whether locking is enabled.
        invalidateIcon();
        // Captured before the prompts so the buy dialog is not shown while the fingerprint
        // permission request is pending.
        boolean fingerprintPermissionRequested = requestFingerprintPermission();
        initPayment();
        // While locking is enabled but usage access is missing, no prompt is shown here;
        // checkUsageAccess in onResume shows the permission sheet instead.
        if (isShowAlert())
            return;
        // When the Huawei alert is shown, the rating and ad prompts are skipped; otherwise each of
        // them returns early if it shows something.
        if (!new DeviceUtils().ifHuaweiAlert(this)) {
            if (appRater.shouldShowRate())
                return;
            if (getIntent().hasExtra("show_ads")) {
                if (mAdHelper.showAdOrSkip())
                    return;
            }
        }

        // Reached only when no earlier prompt returned. Example: fingerprint already granted, no
        // rating shown and no show_ads extra, so the buy dialog opens if appRater allows it.
        if (!fingerprintPermissionRequested && appRater.canShowPremium()) {
            showBuyDialog(true);
        }
    }

    @Override
    protected void onPremiumPurchased() {
        super.onPremiumPurchased();
        // Rebuilds the menu so onPrepareOptionsMenu re-evaluates the premium item.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void finish() {
        // Also finishes all activities beneath this one in the task, so leaving the main screen
        // closes the task.
        super.finish();
        ActivityCompat.finishAffinity(this);
    }

    /**
     * Returns true only when a request was actually sent: Android M or newer, fingerprint hardware
     * present, at least one fingerprint enrolled, and USE_FINGERPRINT not granted. onResult
     * handles request code 11 by re-reading the grant and saving it.
     */
    private boolean requestFingerprintPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
        boolean hasFingerprint = fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        if (hasFingerprint && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.USE_FINGERPRINT}, 11);
            return true;
        }
        return false;

    }

    @Override
    public void onBackPressed() {
        // The rater can consume the back press; the default back handling runs only when it
        // returns false.
        if (appRater.onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    protected void initiCompleted() {
        // Rebuilds the menu once the base billing activity finishes initialising, so the premium
        // item matches the current state.
        super.initiCompleted();
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void showMessage(@StringRes int messageRes) {
        Snackbar.make(findViewById(R.id.recyclerApps), messageRes, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Logs the toggle with the app name and a Locked or Unlocked state. The confirmation snackbar
     * is skipped while the usage-access alert applies.
     */
    public void showMessage(String name, boolean locked) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("state", locked ? "Locked" : "Unlocked");
        logEvent("lock_app_toggle", bundle);
        if (isShowAlert()) return;
        Snackbar.make(findViewById(R.id.recyclerApps), getString(locked ? R.string.app_locked : R.string.app_unlocked, name), Snackbar.LENGTH_LONG).show();
    }

    /**
     * When locking is enabled it uses the same accent as onCreate, and a different one when
     * locking is disabled.
     */
    private void invalidateIcon() {
        int color;
        if (PreferenceSettings.isEnable()) {
            color = 0xFFFFF857;
        } else {
            color = 0xFFFF0000;
        }
        navigation.setAccentColor(color);
    }

    private void invalidateIntruderIcon() {
        int count = PreferenceSettings.getNewIntruderCount();
        // Shows the new intruder count as a badge on tab 3; a count of zero or less passes an
        // empty text instead of a number.
        navigation.setNotification(count > 0 ? count + "" : "", 3);
    }

    @Override
    public void onDestroy() {
        // Stops the floating overlay and clears the icon cache, unregisters the receiver
        // registered in onCreate, and removes the app-op watcher if startWatching installed one.
        OverlayService.stopFloatingService(getApplicationContext());
        AppIconLoader.getInstance().clearCache();
        unregisterReceiver(receiver);
        if (mOpListener != null)
            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(mOpListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_premium) {
            showBuyDialog(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the menu has no premium item this defers to the default handling; otherwise the
        // item is hidden once premium is owned.
        MenuItem item = menu.findItem(R.id.menu_premium);
        if (item == null)
            return super.onPrepareOptionsMenu(menu);
        item.setVisible(!PreferenceSettings.isPremium());
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        if (item == null) return true;
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Refreshes the accent first, even below Lollipop. On Lollipop or newer it broadcasts the
     * current access status and, when the alert applies and no sheet is already showing, builds a
     * new bottom sheet. Turn off disables locking. Open service sets calledPermission, starts
     * watching the app op, opens the usage access settings and starts the floating overlay.
     */
    private void checkUsageAccess() {
        invalidateIcon();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        sendBroadcast(new Intent("incredible.apps.applock.inc.applock.package_access_status_changed").putExtra("status", AppListHelper.isPackageAccessPermitted(this)));
        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing())
            return;
        if (!isShowAlert())
            return;
        mBottomSheetDialog = new BottomSheetDialog(this, R.style.AppTheme_BSDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_alert_permission, null);
        dialogView.findViewById(R.id.turn_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceSettings.saveEnable(MainActivity.this, false);
                invalidateIcon();
                mBottomSheetDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.open_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before leaving, so onResume checks the grant rather than rebuilding
                // this sheet.
                calledPermission = true;
                startWatching();
                // If opening the settings screen throws, for example because no activity handles
                // the action, the error is only printed and the overlay is not started.
                try {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                    OverlayService.startFloatingService(MainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mBottomSheetDialog.setContentView(dialogView);
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Posts the lock-disabled notification only when the sheet is dismissed without
                // going to settings and the alert still applies.
                if (calledPermission || !isShowAlert())
                    return;
                LockDisabledReceiver.showNotification(MainActivity.this);
            }
        });
        mBottomSheetDialog.show();
        return;
    }

    private boolean isShowAlert() {
        // True only when locking is enabled and the app lacks usage access.
        return PreferenceSettings.isEnable() && !AppListHelper.isPackageAccessPermitted(this);
    }

    private void startWatching() {
        // Registers at most once, on Lollipop or newer, for changes to this package's usage-stats
        // app op, and re-broadcasts the access status on each relevant change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || mOpListener != null) return;
        AppOpsManager manager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        manager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getPackageName(), mOpListener = new AppOpsManager.OnOpChangedListener() {
            @Override
            public void onOpChanged(String op, String packageName) {
                if (packageName == null || op == null) return;
                if (op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS) && packageName.equals(getPackageName())) {
                    sendBroadcast(new Intent("incredible.apps.applock.inc.applock.package_access_status_changed").putExtra("status", AppListHelper.isPackageAccessPermitted(MainActivity.this)));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateIntruderIcon();
        if (calledPermission) {
            if (AppListHelper.isPackageAccessPermitted(this)) {
                sendBroadcast(new Intent("incredible.apps.applock.inc.applock.package_access_status_changed").putExtra("status", true));
                if (mBottomSheetDialog != null)
                    mBottomSheetDialog.dismiss();
            }
        } else {
            checkUsageAccess();
        }
        calledPermission = false;
        if (mAdapter != null) {
            // On Jelly Bean MR2 or newer the adapter gets onResult(false) here, and onResult(true)
            // after request code 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mAdapter.onResult(false);
        }
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // Request code 12 is forwarded to the adapter and request code 11 stores the fingerprint
        // grant; both return early. Any other result lets the ad helper show an ad if its timing
        // allows.
        if (12 == requestCode) {
            if (mAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mAdapter.onResult(true);
            }
            return;
        }
        if (11 == requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
            PreferenceSettings.saveFinger(granted);
            return;
        }
        if (mAdHelper != null)
            mAdHelper.showAdOnTime();
    }
}
