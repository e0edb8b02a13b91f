/*
 * Runs the app end to end under Robolectric. setUp installs two fake packages, grants usage
 * access, saves the passcode 1234 and locks one package. Helpers stand in for the system: they
 * feed foreground usage events, start the requested services by hand, and find the LockerLayout
 * among the views overlays() returns. The tests cover the app list and search on MainActivity, the
 * overlay cleared by the right code, the jump home after wrong codes, relock timing, the lock
 * switch, the app never locking itself, and the main screen's tabs, badge and access prompts.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.KEYPAD;
import static incredible.apps.applock.TestUtil.idle;
import static incredible.apps.applock.TestUtil.overlays;
import static incredible.apps.applock.TestUtil.usageAccess;
import static incredible.apps.applock.TestUtil.waitFor;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import incredible.apps.applock.bean.AppBean;
import incredible.apps.applock.service.AppInterceptorImpl;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.PrivacyService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.ui.activity.IntrudersActivity;
import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.SettingsActivity;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.adapter.AllAppsAdapter;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs 4 and 5: choosing apps to lock on MainActivity, and the guard (PrivacyService reading usage events,
 * LockService showing the overlay). Robolectric plays Android: launcher apps, usage events, usage access,
 * starting the services the app asks for, the window manager and the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListAndGuardTest {

    /**
     * LOCKED is the one package saved as locked in setUp. OTHER is installed but never locked, and
     * serves as the app to switch to.
     */
    private static final String LOCKED = "com.example.locked";
    private static final String OTHER = "com.example.other";

    private Application app;
    /**
     * Holds one instance per service class name, created by run() on first start and kept for the
     * rest of the test.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows with each created service and is handed whole to the ActivityManager shadow, so the
     * app's running-service queries see every service started so far.
     */
    private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These static fields outlive a single test; clearing them keeps one test's values from
        // carrying into the next.
        AppInterceptorImpl.mAllowedPackage = null;
        AppInterceptorImpl.mLockedPackage = null;
        install(LOCKED, "Locked App");
        install(OTHER, "Other App");
        // Baseline for most tests: usage access granted, a passcode lock of length 4 (the stored
        // length's default) with code 1234, and only LOCKED in the apps list.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        PreferenceSettings.saveAppsList(app, LOCKED + ";");
    }

    /**
     * Installs a package with a fixed label but no launcher activity; launcher() adds one on top.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Android's part: runs the services the app starts (one instance each, shown as running), lets time pass. */
    private void run(long millis) {
        idle(millis);
        Intent intent;
        // Drains every start request. Requests queued while a service handles its own start are
        // picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Requests for any other service are dropped without running.
            if (!name.equals(LockService.class.getName()) && !name.equals(PrivacyService.class.getName())) {
                continue;
            }
            Service service = services.get(name);
            // Later requests reuse the same instance, as Android delivers a new start to a running
            // service, so the service's state carries over.
            if (service == null) {
                Class<? extends Service> cls = name.equals(LockService.class.getName()) ? LockService.class : PrivacyService.class;
                service = Robolectric.buildService(cls, intent).create().get();
                services.put(name, service);
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = intent.getComponent();
                running.add(info);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
            // Flags are always 0 and startId 1. The main looper is then idled, so work the service
            // posted runs before the next request.
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Adds a move-to-foreground event stamped now, then lets 400 ms pass so the services can act
     * on it.
     */
    private void foreground(String pkg) {
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usm.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        run(400);
    }

    private LockerLayout overlay() {
        for (View v : overlays()) {
            if (v instanceof LockerLayout) {
                return (LockerLayout) v;
            }
        }
        return null;
    }

    /**
     * An absent overlay and a hidden one both count as unlocked.
     */
    private boolean locked() {
        LockerLayout l = overlay();
        return l != null && l.getVisibility() == View.VISIBLE;
    }

    private void type(String code) {
        for (char c : code.toCharArray()) {
            // KEYPAD is indexed by digit value: the character '7' minus '0' gives index 7.
            overlay().findViewById(KEYPAD[c - '0']).performClick();
        }
        // One second passes after the last key before the caller checks the overlay.
        run(1000);
    }

    /** The user opens the app from the launcher: LockActivity starts (or, the lock off, stops) the guard. */
    private void guard() {
        // setup() runs the full create-start-resume sequence, and run(300) then starts whatever
        // services were requested.
        Robolectric.buildActivity(LockActivity.class).setup();
        run(300);
    }

    private void send(Intent intent) {
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        run(300);
    }

    private void launcher(String pkg, String label) {
        install(pkg, label);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        // Registers the package as answering MAIN/LAUNCHER, so queries for launcher activities
        // return it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private static boolean shows(View view, String text) {
        // A TextView with the exact text counts only if isShown() is true for it. A matching but
        // hidden TextView does not end the depth-first search, which goes on to its siblings.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String rows(AllAppsAdapter adapter) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AppBean bean = adapter.getItem(i);
            // Rows with an empty package are section headers, printed as their description string
            // in brackets. App rows print their title, with * when ticked, e.g. "[Other apps],
            // Locked App*, ".
            b.append(bean.getPackageName().isEmpty() ? "[" + RuntimeEnvironment.getApplication().getString(bean.getDesc()) + "]"
                    : bean.getTitle() + (bean.isChecked() ? "*" : "")).append(", ");
        }
        return b.toString();
    }

    @Test
    public void mainScreenListsAppsAndLocksTheTickedOne() throws Exception {
        launcher("com.whatsapp", "WhatsApp");
        launcher(OTHER, "other app");
        launcher(LOCKED, "Locked App");
        install("com.android.systemui", "System UI");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerApps);
        final AllAppsAdapter adapter = (AllAppsAdapter) list.getAdapter();
        // waitFor polls until the first row is no longer the empty placeholder type.
        waitFor(() -> adapter.getItemViewType(0) != AllAppsAdapter.TYPE_VIEW_EMPTY);
        // The three launcher apps are listed, and the system package, installed without a launcher
        // entry, is not. One app sits under the recommended header beside two built-in entries,
        // and LOCKED is ticked from setUp.
        assertEquals("[Recommended], Notifications, Recent apps, WhatsApp, [Other apps], Locked App*, other app, ", rows(adapter));

        // The RecyclerView is measured and laid out by hand so that view holders exist to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // Row 3 is the recommended app. Ticking it appends its package after LOCKED in the saved
        // list, shows a "<label> locked" message and broadcasts ACTION_APPLIST_UPDATED.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(600);
        assertEquals("com.example.locked;com.whatsapp;", PreferenceSettings.getAppsList(app));
        assertTrue(shows(activity.getWindow().getDecorView(), "WhatsApp locked"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_APPLIST_UPDATED".equals(i.getAction())));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // The search ignores case: "OTH" matches "other app", and its section header stays, so two
        // rows remain.
        search.setQuery("OTH", false);
        waitFor(() -> adapter.getItemCount() == 2);
        assertEquals("[Other apps], other app, ", rows(adapter));
    }

    @Test
    public void lockedAppIsGuardedUntilTheRightPin() {
        guard();
        foreground(LOCKED);
        assertTrue(locked());
        // The overlay names the locked app by the label given at install.
        assertEquals("Locked App", ((TextView) overlay().findViewById(R.id.tv_appname)).getText().toString());
        foreground(OTHER);
        assertFalse(locked());
        // Back on LOCKED, the right code clears the overlay again.
        foreground(LOCKED);
        type("1234");
        assertFalse(locked());
    }

    @Test
    public void fiveWrongCodesSendTheUserHome() {
        guard();
        foreground(LOCKED);
        // Four wrong codes keep the overlay and start no activity; the fifth hides it and starts a
        // home-category intent.
        for (int i = 1; i <= 4; i++) {
            type("9999");
        }
        assertTrue(locked());
        assertNull(shadowOf(app).getNextStartedActivity());
        type("9999");
        assertFalse(locked());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** Unlocks, goes to another app for a while and comes back; tells whether it is locked again. */
    private boolean relocks(String relock, long awayMillis, boolean screenOff) {
        PreferenceSettings.setRelock(app, relock);
        // The broadcast is sent so the running guard can pick up the new relock value before the
        // unlock.
        send(new Intent("ACTION_RELOCK_VALUE_CHANGED"));
        foreground(LOCKED);
        type("1234");
        foreground(OTHER);
        run(awayMillis);
        if (screenOff) {
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            send(new Intent(Intent.ACTION_SCREEN_ON));
        }
        foreground(LOCKED);
        boolean locked = locked();
        // Ends on OTHER, so the next call starts from another app.
        foreground(OTHER);
        return locked;
    }

    @Test
    public void relockTimeoutIsHonoured() {
        guard();
        // With 0 the app relocks at once. With 30 it stays open after 20 s away but relocks after
        // 31 s. With -1 it stays open even after 700 s, yet a screen-off/on pair relocks it and
        // finishes the open MainActivity.
        assertTrue(relocks("0", 0, false));
        assertFalse(relocks("30", 20000, false));
        assertTrue(relocks("30", 31000, false));
        assertFalse(relocks("-1", 700000, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(relocks("-1", 0, true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockOffLetsLockedAppsPass() {
        guard();
        // The second guard() runs with the lock off, which stops the guard started by the first.
        PreferenceSettings.saveEnable(app, false);
        guard();
        foreground(LOCKED);
        assertFalse(locked());
    }

    @Test
    public void appNeverLocksItself() {
        PreferenceSettings.saveAppsList(app, app.getPackageName() + ";" + LOCKED + ";");
        guard();
        foreground(app.getPackageName());
        // Even with its own package listed, bringing the app to the foreground never creates
        // LockService.
        assertNull(services.get(LockService.class.getName()));
    }

    @Test
    public void mainScreenTabsOpenTheirScreensAndTellOfLockOffAndIntruders() {
        PreferenceSettings.saveNewIntruder(true);
        // Two new intruders give the badge "2". With the lock off, tab 0 shows the disabled
        // notice.
        PreferenceSettings.saveNewIntruder(true);
        PreferenceSettings.saveEnable(app, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AHBottomNavigation navigation = activity.findViewById(R.id.navigation);
        idle(500);
        assertTrue(shows(navigation, "2"));
        navigation.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.getWindow().getDecorView(), "AppLock is disabled"));
        Class<?>[] screens = {ThemesActivity.class, SettingsActivity.class, IntrudersActivity.class};
        // Tabs 1 to 3 each start their own screen; screens[tab - 1] gives the expected class.
        for (int tab = 1; tab <= 3; tab++) {
            navigation.setCurrentItem(tab);
            assertEquals(screens[tab - 1].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mainScreenAsksForUsageAccessWhenMissing() {
        // Without usage access a bottom sheet appears, and its turn-off button switches the lock
        // off.
        usageAccess(AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        sheet.findViewById(R.id.turn_off).performClick();
        assertFalse(PreferenceSettings.isEnable());
    }

    @Test
    public void notificationEntryFollowsListenerAccessOnResume() throws Exception {
        String listeners = "enabled_notification_listeners";
        // Listener access is granted by listing this app's component in the secure setting; with
        // it, no notice appears after resume.
        Settings.Secure.putString(app.getContentResolver(), listeners, app.getPackageName() + "/.service.NotificationService");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final AllAppsAdapter adapter = (AllAppsAdapter) ((RecyclerView) controller.get().findViewById(R.id.recyclerApps)).getAdapter();
        waitFor(() -> adapter.getItemViewType(0) != AllAppsAdapter.TYPE_VIEW_EMPTY);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = controller.get().getWindow().getDecorView();
        assertFalse(shows(decor, "Notifications unlocked"));

        PreferenceSettings.setNotificationBlocker(true);
        // With the blocker on but access withdrawn, the notice shows on resume and the blocker
        // preference is reset to false.
        Settings.Secure.putString(app.getContentResolver(), listeners, "");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(decor, "Notifications unlocked"));
        assertFalse(PreferenceSettings.isNotificationBlocker());
    }
}
