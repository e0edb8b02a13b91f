/*
 * Exercises the new-app prompt, boot and usage-access handling, push notifications, the rating
 * sheet and the premium offer against Robolectric shadows. install registers a package with chosen
 * install and update times. packageAdded hands PACKAGE_ADDED to PackageInstallReceiver and starts
 * whatever OverlayService command it asked for. push builds a RemoteMessage, and rate drives the
 * rating sheet with touch events. Several helpers pop Robolectric's queues of started services or
 * activities, so each call consumes intents that later checks can no longer read.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.idle;
import static incredible.apps.applock.TestUtil.overlays;
import static incredible.apps.applock.TestUtil.usageAccess;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.appnext.banners.BannerView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import incredible.apps.applock.receiver.PackageInstallReceiver;
import incredible.apps.applock.service.MyFirebaseMessagingService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.service.PrivacyService;
import incredible.apps.applock.ui.activity.LicenseActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.util.AppRater;
import incredible.apps.applock.util.PreferenceSettings;

/** Jobs 13, 14, 15 and 17: the new-app prompt, boot and usage access, push messages, rating, premium and ads. */
@RunWith(RobolectricTestRunner.class)
public class PromptsAndMessagesTest {

    /**
     * Package that install registers and that packageAdded reports as added.
     */
    private static final String PKG = "com.example.notes";
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The two times let a test register a package whose last update is later than its first
     * install, as an update would leave it.
     */
    private void install(long firstInstall, long lastUpdate) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.firstInstallTime = firstInstall;
        info.lastUpdateTime = lastUpdate;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Delivers PACKAGE_ADDED to the manifest's receiver as Android does (Robolectric's manifest filters
     * drop the "package" scheme, so it is handed over directly) and starts the service it asked for.
     */
    private OverlayService packageAdded(boolean replacing) {
        // Checks that the manifest declares a receiver for the action before the receiver is
        // called directly.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED)));
        new PackageInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", PKG, null)).putExtra(Intent.EXTRA_REPLACING, replacing));
        Intent started = shadowOf(app).getNextStartedService();
        // A null return means the receiver started no service at all.
        if (started == null) {
            return null;
        }
        assertEquals(OverlayService.SHOW_FLOATING_PACKAGE_ADDED, started.getAction());
        // Runs the requested command, so the prompt, or its absence, can be checked on the
        // returned service.
        return Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void newPackagePromptLocksTheApp() {
        install(1000, 1000);
        OverlayService service = packageAdded(false);
        // One overlay view is expected; its text uses the label set through nonLocalizedLabel.
        assertEquals(1, overlays().size());
        View prompt = overlays().get(0);
        assertEquals("Do you want to Lock 'Notes'?",
                ((TextView) prompt.findViewById(R.id.appname)).getText().toString());
        prompt.findViewById(R.id.btn_lock).performClick();
        // After 300 ms of idling, the lock button has added the package to the locked list and the
        // service has stopped itself. An ACTION_APPLIST_UPDATED broadcast has also been sent.
        idle(300);
        assertTrue(PreferenceSettings.getAppsList(app).contains(PKG + ";"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        boolean told = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            told |= "ACTION_APPLIST_UPDATED".equals(i.getAction());
        }
        assertTrue(told);
    }

    @Test
    public void noPromptForUpdatesLockedAppsOrWithTheSettingOff() {
        // An update (replacing true, with a later update time) starts no service.
        install(1000, 5000);
        assertNull(packageAdded(true));

        install(1000, 1000);
        // With the package already locked, the service still starts but shows no overlay and stops
        // itself.
        PreferenceSettings.saveAppsList(app, "com.other;" + PKG + ";");
        OverlayService service = packageAdded(false);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());

        PreferenceSettings.saveAppsList(app, "");
        // Turning off the "new_apps" default preference stops the receiver from starting any
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_apps", false).commit();
        assertNull(packageAdded(false));
    }

    @Test
    public void bootStartsTheGuardAgain() {
        // After a BOOT_COMPLETED broadcast is delivered, PrivacyService is expected among the
        // started services.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertTrue(started(PrivacyService.class));
    }

    private boolean started(Class<?> service) {
        // Pops started-service intents until one names the class. Intents before the match are
        // discarded, and false means the queue ran out.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lostUsageAccessWarnsAndItsReturnRestartsTheGuard() {
        ServiceController<PrivacyService> guard = Robolectric.buildService(PrivacyService.class).create().startCommand(0, 1);
        idle(0);
        // Clearing the starts made while setting up the guard ensures that started later sees only
        // the restart.
        shadowOf(app).clearStartedServices();
        // With usage access set to MODE_IGNORED, the running guard is expected to post a warning
        // under id 1003.
        usageAccess(AppOpsManager.MODE_IGNORED);
        Notification warning = shadowOf(nm).getNotification(1003);
        assertNotNull(warning);
        assertEquals(app.getString(R.string.notification_warning_title), shadowOf(warning).getContentTitle());
        // The warning's tap intent starts OverlayService, which shows one overlay and opens the
        // usage access settings.
        Intent tap = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(OverlayService.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildService(OverlayService.class, tap).create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Granting access again cancels the warning and starts PrivacyService again.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertNull(shadowOf(nm).getNotification(1003));
        assertTrue(started(PrivacyService.class));
        guard.destroy();
    }

    /**
     * Creates a fresh messaging service on each call; the bundle's body becomes the posted
     * notification's text.
     */
    private void push(String body) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", body);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void pushMessageOpensThemes() {
        push("New themes are here");
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New themes are here", shadowOf(posted.get(0)).getContentText());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ThemesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("incredible.apps.applock.ACTION_OPEN_THEMES", tap.getAction());
    }

    @Test
    public void noPushNotificationInTheBackground() {
        // Marking the app's only process as cached makes the app look backgrounded, and then no
        // notification is posted.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.pkgList = new String[]{app.getPackageName()};
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        push("New themes are here");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    /** Rates with a finger on the sheet's stars and taps "Rate now"; returns the screen opened. */
    private Intent rate(int stars) {
        // A launch count of 5 in the "review" preferences makes MainActivity show the rating sheet
        // on start.
        app.getSharedPreferences("review", Context.MODE_PRIVATE).edit().putInt("app_launch_count", 5).commit();
        startMain();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RatingBar bar = sheet.findViewById(R.id.rating_bar);
        // Aims at the middle of the chosen star. For stars = 2 this gives (2 - 0.5) / 5 = 0.3, so
        // x is the left padding plus 0.3 of the inner width.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / 5;
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart, at mid-height, form the tap that the RatingBar turns
        // into a rating.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(stars, bar.getRating(), 0.01);
        View rateNow = sheet.findViewById(R.id.btn_rate_now);
        assertTrue(rateNow.isEnabled());
        rateNow.performClick();
        // Idling 2000 ms lets the click's delayed work finish before the next started activity is
        // read.
        idle(2000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lowRatingOpensFeedbackOnlineAndMailOffline() {
        // Two stars while a network is available open LicenseActivity in feedback mode.
        Intent feedback = rate(2);
        assertEquals(LicenseActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getBooleanExtra("feedback", false));
        LicenseActivity page = Robolectric.buildActivity(LicenseActivity.class, feedback).setup().get();
        assertEquals("Send Feedback", page.getTitle().toString());

        // With no active network, a one-star rating falls back to a chooser that wraps an
        // ACTION_SEND intent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent chooser = rate(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void highRatingOpensTheStorePage() {
        // Five stars open the store page for this package through a market URI.
        Intent store = rate(5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void premiumPurchaseIsRefusedAndAdsStay() {
        MainActivity activity = startMain();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_premium).isVisible());
        menu.performIdentifierAction(R.id.menu_premium, 0);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer's positive button shows the price.
        assertEquals("Buy at $1.99", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The purchase does not complete here: it shows msg_not_purchased and leaves premium off.
        assertEquals(app.getString(R.string.msg_not_purchased), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceSettings.isPremium());
        // Even after the menu is rebuilt, the premium item stays visible.
        activity.invalidateOptionsMenu();
        idle(0);
        assertTrue(menu.findItem(R.id.menu_premium).isVisible());
        // The ads container holds exactly one view, a BannerView.
        ViewGroup ads = activity.findViewById(R.id.layout_ads);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof BannerView);
    }

    @Test
    public void scheduledOfferCanBeTurnedOff() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // A first_time three days back makes MainActivity show the premium offer on start.
        app.getSharedPreferences("review", Context.MODE_PRIVATE).edit()
                .putLong("first_time", System.currentTimeMillis() - 3 * day).commit();
        MainActivity activity = startMain();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The neutral button is the choice that turns the scheduled offer off.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        app.getSharedPreferences("review", Context.MODE_PRIVATE).edit()
                .putLong("last_premium_time", System.currentTimeMillis() - 2 * day).commit();
        // Even with last_premium_time moved two days back, canShowPremium is expected to stay
        // false after that choice.
        assertFalse(new AppRater(activity).canShowPremium());
    }
}
