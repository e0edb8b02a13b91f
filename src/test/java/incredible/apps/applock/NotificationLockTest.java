/*
 * Drives the notification lock end to end under Robolectric. setUp installs a fake locked package
 * and creates a NotificationService. post feeds that service a StatusBarNotification and reports
 * whether the service left it active. rows polls a RecyclerView until its visible texts match. The
 * main test runs from granting listener access in MainActivity, through hiding three posts, to
 * opening the stored list and tapping, deleting and clearing entries, checking both the screen and
 * NotifDbUtil at each step. The other tests check which posts pass untouched and how an entry with
 * no content intent is opened.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.findList;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.notification.NotifDbUtil;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.NotificationService;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.NotificationActivity;
import incredible.apps.applock.util.PreferenceSettings;

/** Job 11: the notifications of locked apps are hidden and stored; NotificationActivity lists, opens, deletes, clears them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLockTest {

    /**
     * Package name installed as an app in setUp and saved there as the only locked app.
     */
    private static final String CHAT = "com.example.chat";
    private Application app;
    private NotificationService service;
    /**
     * Incremented by each post call and used both as the notification id and as the PendingIntent
     * request code, so every post in a test gets its own.
     */
    private int nextId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // NotificationHandler's AsyncTasks run at once; their results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        // Installs the locked package with a 48 by 48 bitmap as its icon, so lookups of its info
        // and icon by package name succeed.
        shadowOf(app.getPackageManager()).installPackage(chat);
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // The locked list is a string of package names, each followed by a semicolon; here it
        // holds one package.
        PreferenceSettings.saveAppsList(app, CHAT + ";");
        // Created once per test and reused by every post call as the listener that receives the
        // notifications.
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    /* Posts a notification of pkg to the service, as Android does; returns whether it is still shown. */
    private boolean post(String pkg, String title, long time) {
        // The title extra lets later steps check which notification's intent was launched.
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(pkg).putExtra("title", title);
        // Using nextId as the request code keeps each PendingIntent separate. Intents that differ
        // only in extras would otherwise match and share one PendingIntent, so every row would
        // carry the same title.
        Notification n = new NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(title + " text")
                .setContentIntent(PendingIntent.getActivity(app, nextId, open, PendingIntent.FLAG_IMMUTABLE)).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, nextId++, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, time);
        // The notification is registered as active before delivery. If the service then cancels
        // it, it drops out of getActiveNotifications and the loop below returns false.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        // Idling runs whatever the service queued on the main looper before the active list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (StatusBarNotification active : service.getActiveNotifications()) {
            if (active.getKey().equals(sbn.getKey())) {
                return true;
            }
        }
        return false;
    }

    /* The texts of the given view id in the list's rows, once they are the expected ones (lists load on a thread). */
    private static List<String> rows(RecyclerView list, int textId, List<String> expected) {
        List<String> texts = new ArrayList<>();
        // Polls up to 1000 times with a 10 ms sleep, so about ten seconds at most. If the texts
        // never match, the last reading is returned, so the caller's assertEquals shows what was
        // actually on screen.
        for (int tries = 0; tries < 1000 && !texts.equals(expected); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
            // A RecyclerView only creates and binds child rows after a measure and layout pass,
            // done here at a fixed 480 by 1600 size.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            texts.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(textId);
                // Rows that lack the view, or whose view is hidden, are skipped, so an empty-state
                // text counts only while it is visible.
                if (text != null && text.isShown()) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void lockedAppNotificationIsHiddenStoredAndHandled() throws Exception {
        // MainActivity's notification entry: without listener access it opens Android's settings
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView apps = main.findViewById(R.id.recyclerApps);
        String entryTitle = app.getString(R.string.notification_lock_title);
        // The list's only visible name row is the notification entry's title.
        assertEquals(Arrays.asList(entryTitle), rows(apps, R.id.tv_name, Arrays.asList(entryTitle)));
        apps.getChildAt(1).performClick(); // below its header
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        // The blocker preference stays off until the settings screen returns.
        assertFalse(PreferenceSettings.isNotificationBlocker());
        Intent guide = null;
        // Drains every started service and keeps the last one whose action is
        // ENABLE_NOTIFICATION_ACCESS; that intent is then used to start OverlayService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            guide = OverlayService.ENABLE_NOTIFICATION_ACCESS.equals(i.getAction()) ? i : guide;
        }
        OverlayService overlay = Robolectric.buildService(OverlayService.class, guide).create().startCommand(0, 1).get();
        assertFalse(shadowOf(overlay).isStoppedBySelf()); // the guide window shows
        // access is granted there (Android binds the listener: setUp's service); back in MainActivity the choice is saved
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        // Handing the settings intent back as a result, once the listener is listed in the secure
        // setting, is what turns the blocker preference on.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(PreferenceSettings.isNotificationBlocker());
        // from then on the app's start from the launcher starts the listener too
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        Robolectric.buildActivity(LockActivity.class).setup();
        boolean started = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= NotificationService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(started);

        // the locked app's notifications leave the status bar and are stored; one of the app's own replaces them
        assertFalse(post(CHAT, "first", 1000));
        // The post times 1000, 3000 and 2000 arrive out of order, so the later list order checks
        // sorting by time rather than by arrival.
        assertFalse(post(CHAT, "second", 3000));
        assertFalse(post(CHAT, "third", 2000));
        assertEquals(3, NotifDbUtil.getAllNotification().size());
        List<Notification> shown = new ArrayList<>();
        // Only this app's notifications titled notification_hidden_title are counted. Three hidden
        // posts yield exactly one, so each post replaces it instead of adding another.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (app.getString(R.string.notification_hidden_title).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                shown.add(n);
            }
        }
        assertEquals(1, shown.size());
        // Sending that notification's content intent is expected to start NotificationActivity.
        shown.get(0).contentIntent.send();
        Intent listIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), listIntent.getComponent().getClassName());

        // NotificationActivity locks itself and lists them newest first
        ActivityController<NotificationActivity> controller =
                Robolectric.buildActivity(NotificationActivity.class, listIntent).setup();
        // Opening the list starts LockService, with the activity's class name in the "activity"
        // extra.
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), lock.getComponent().getClassName());
        assertEquals(NotificationActivity.class.getName(), lock.getStringExtra("activity"));
        RecyclerView list = controller.get().findViewById(R.id.recycler_notifications);
        // Sorted by post time, newest first: second at 3000, third at 2000, first at 1000. The
        // list is mutable because later steps remove entries from it.
        List<String> expected = new ArrayList<>(Arrays.asList("second", "third", "first"));
        assertEquals(expected, rows(list, R.id.nf_title, expected));

        // tapping one opens its own content intent and removes it
        list.getChildAt(0).performClick();
        // Row 0 is "second", and the launched intent carries title "second" from post, so the tap
        // sent that notification's own content intent.
        assertEquals("second", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        expected.remove("second");
        assertEquals(expected, rows(list, R.id.nf_title, expected));
        assertEquals(2, NotifDbUtil.getAllNotification().size());

        // the row menu deletes one
        list.getChildAt(1).findViewById(R.id.popup_menu_more).performClick();
        // After the tap the rows are third and first, so row 1 is "first"; item 0 of its popup
        // list deletes it.
        findList(shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        expected.remove("first");
        assertEquals(expected, rows(list, R.id.nf_title, expected));
        assertEquals(1, NotifDbUtil.getAllNotification().size());

        // the menu clears all
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_clear_all));
        List<String> empty = Arrays.asList(app.getString(R.string.no_notification));
        // clickMenuItem reports whether the activity handled the item. With no entries left, only
        // the tv_empty text is visible.
        assertEquals(empty, rows(list, R.id.tv_empty, empty));
        assertEquals(0, NotifDbUtil.getAllNotification().size());

        // one hidden while the list is open shows up in it
        assertFalse(post(CHAT, "fourth", 4000));
        // The open list picks up the new entry without being reopened.
        assertEquals(Arrays.asList("fourth"), rows(list, R.id.nf_title, Arrays.asList("fourth")));
        controller.destroy();
    }

    @Test
    public void otherNotificationsPassUntouched() {
        // This app's own package is added to the locked list, and its post is still expected to
        // pass.
        PreferenceSettings.saveAppsList(app, CHAT + ";" + app.getPackageName() + ";");
        // The blocker starts off, so it is turned on for every case below except the one that
        // tests it off.
        PreferenceSettings.setNotificationBlocker(true);
        assertTrue(post("com.example.free", "unlocked app", 1));
        assertTrue(post(app.getPackageName(), "own", 2));
        PreferenceSettings.setNotificationBlocker(false);
        assertTrue(post(CHAT, "blocker off", 3));
        PreferenceSettings.setNotificationBlocker(true);
        // With the lock disabled, a locked app's post passes even though the blocker is on.
        PreferenceSettings.saveEnable(app, false);
        assertTrue(post(CHAT, "lock off", 4));
        // None of the four passing posts was stored, and the app posted no replacement
        // notification of its own.
        assertEquals(0, NotifDbUtil.getAllNotification().size());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        PreferenceSettings.saveEnable(app, true);
        // Turning the lock back on hides the same package's post again, so the earlier passes came
        // from the settings and not from the package.
        assertFalse(post(CHAT, "locked", 5));
    }

    @Test
    public void storedNotificationWhoseOriginalIsGoneOpensItsApp() {
        // stored before the app's process restarted: the original notification is no longer in memory
        Notification n = new NotificationCompat.Builder(app, "c").setContentTitle("old").build();
        // The notification has no content intent, so a tap has no intent of its own to send. The
        // entry is inserted straight through NotifDbUtil, without going through the service.
        NotifDbUtil.insertNotification(new NotificationBean(new StatusBarNotification(CHAT, CHAT, 99, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, 10)));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = CHAT;
        info.activityInfo.name = CHAT + ".Main";
        // Registers a launcher activity for the package, so resolving its main launch intent finds
        // CHAT + ".Main".
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CHAT), info);
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_notifications);
        assertEquals(Arrays.asList("old"), rows(list, R.id.nf_title, Arrays.asList("old")));
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        // The tap falls back to the package's launcher component and still removes the stored
        // entry.
        assertEquals(new ComponentName(CHAT, CHAT + ".Main"), opened.getComponent());
        assertEquals(0, NotifDbUtil.getAllNotification().size());
        controller.destroy();
    }
}
