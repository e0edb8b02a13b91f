/*
 * Checks intruder capture end to end under Robolectric. Wrong keypad codes on LockActivity should
 * store rows in IntruderHelper, together with photo files under the external intruder folder. The
 * main screen's fourth bottom-navigation badge counts new photos, and IntrudersActivity lists,
 * shows, deletes and clears them. The helpers type a wrong code, read stored rows straight from
 * the database, and wait for the intruder list's background load. Each test then compares database
 * rows, files and views after each step.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.findList;
import static incredible.apps.applock.TestUtil.idle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.db.IntruderHelper;
import incredible.apps.applock.ui.activity.IntrudersActivity;
import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Job 8: a wrong code on LockActivity with intruder capture on takes a front-camera picture
 * (Robolectric's camera shadow), stores it, counts it on the main screen's badge, and
 * IntrudersActivity lists, shows, deletes and clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PreferenceSettings.init(app);
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
    }

    /** Types 4 digits on the lock screen's keypad, one wrong attempt per call. */
    private static void typeWrongPin(Activity lock) {
        for (int i = 0; i < 4; i++) {
            // Nine pressed four times makes one complete wrong code; this assumes the saved code
            // "1234" is what the keypad checks against.
            lock.findViewById(R.id.passcode_btn9).performClick();
        }
        // Capture and storage finish later, so the clock is advanced 1000 ms before rows are
        // counted.
        idle(1000);
    }

    private List<Intruder> rows() {
        // Rows are read straight from the database each time, so they reflect deletes made through
        // the UI.
        return new IntruderHelper(app).getAllLookMyPrivates();
    }

    private static File intruderDir() {
        return new File(Environment.getExternalStorageDirectory(), "IncApplock/.intruders/");
    }

    /** Waits for the adapter's background load and lays the list out. */
    private static RecyclerView list(Activity activity) throws InterruptedException {
        RecyclerView view = activity.findViewById(R.id.recycler_intruders);
        // Polls up to 50 times: each pass advances the clock, stops once the adapter's private
        // isLoading flag is false, and otherwise sleeps 20 ms so the background loader can run.
        for (int i = 0; i < 50; i++) {
            idle(1000);
            if (!ReflectionHelpers.<Boolean>getField(view.getAdapter(), "isLoading")) break;
            Thread.sleep(20);
        }
        idle(1000);
        // The list is measured and laid out at 720 by 4000 pixels so it holds child rows for
        // getChildAt to return.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 4000);
        return view;
    }

    private static String badge(Activity main) {
        AHBottomNavigation nav = main.findViewById(R.id.navigation);
        List<AHNotification> notifications = ReflectionHelpers.getField(nav, "notifications");
        // Index 3 is the fourth tab, the intruder tab that setCurrentItem(3) later uses to open
        // IntrudersActivity.
        return notifications.get(3).getText();
    }

    @Test
    public void wrongPinTakesPhotoThatIntrudersListsShowsDeletesAndClears() throws Exception {
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        typeWrongPin(lock);
        // With the default attempt setting of 2, the first wrong code stores nothing and the
        // second and third each store a photo. That makes two rows after three calls.
        assertTrue("below the attempt setting (2) no photo", rows().isEmpty());
        typeWrongPin(lock);
        typeWrongPin(lock);
        List<Intruder> rows = rows();
        assertEquals(2, rows.size());
        assertTrue("newest first", rows.get(0).getTime() > rows.get(1).getTime());
        assertEquals(app.getPackageName(), rows.get(0).getPackageName());
        // Pass type 1 marks a keypad attempt, where a fingerprint attempt stores 2.
        assertEquals(1, rows.get(0).getPassType());
        File photo = new File(rows.get(0).getPicPath());
        assertEquals(intruderDir(), photo.getParentFile());
        assertTrue(photo.exists() && new File(rows.get(1).getPicPath()).exists());
        // Each capture must write its own file; two rows sharing one path would fail here.
        assertFalse(photo.equals(new File(rows.get(1).getPicPath())));

        Activity intruders = Robolectric.buildActivity(IntrudersActivity.class).setup().get();
        RecyclerView view = list(intruders);
        assertEquals(2, view.getAdapter().getItemCount());
        View row = view.getChildAt(0);
        // The wrong codes were typed on the app's own lock screen, so the row shows this app's
        // label.
        assertEquals(app.getString(R.string.app_name), ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertEquals(IntrudersActivity.getDateByTime(rows.get(0).getTime()),
                ((TextView) row.findViewById(R.id.time)).getText().toString());

        row.performClick();
        idle(1000);
        // The full-size view is a support DialogFragment found by its "view_intruder" tag, and it
        // is closed with its OK button before the row's menu is opened.
        DialogFragment full = (DialogFragment) ((android.support.v4.app.FragmentActivity) intruders)
                .getSupportFragmentManager().findFragmentByTag("view_intruder");
        assertNotNull("tapping a row shows it full size", full);
        String title = ((TextView) full.getView().findViewById(R.id.title)).getText().toString();
        assertTrue(title, title.contains(app.getString(R.string.locktype_passcode)));
        full.getView().findViewById(R.id.dialog_ok).performClick();
        idle(1000);

        // delete the first row through its overflow menu
        row.findViewById(R.id.popup_menu_more).performClick();
        idle(1000);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Item 0 of the row's popup deletes the row. The surviving row must be the older one, and
        // the newest row's photo file must be gone.
        items.performItemClick(null, 0, 0);
        idle(1000);
        assertEquals(1, rows().size());
        assertFalse("the deleted row's photo is removed", photo.exists());
        assertEquals(rows.get(1).getId(), rows().get(0).getId());

        assertTrue(shadowOf(intruders).clickMenuItem(R.id.menu_clear_all));
        idle(1000);
        assertTrue(rows().isEmpty());
        // Clear-all must empty the intruder folder as well as the table. The list then still holds
        // one row, which is the placeholder shown when nothing is stored.
        assertEquals(0, intruderDir().list().length);
        assertEquals(1, list(intruders).getAdapter().getItemCount()); // the "no intruder" row
    }

    @Test
    public void turningTheScreenWhileAPhotoIsShownKeepsTheList() throws Exception {
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        typeWrongPin(lock);
        typeWrongPin(lock);
        ActivityController<IntrudersActivity> controller = Robolectric.buildActivity(IntrudersActivity.class).setup();
        // The first row is opened full size before recreate. After recreate the rebuilt list must
        // still show its single stored row.
        list(controller.get()).getChildAt(0).performClick();
        idle(1000);
        controller.recreate();
        assertEquals(1, list(controller.get()).getAdapter().getItemCount());
    }

    @Test
    public void noPhotoWhenCaptureIsOff() {
        // With "catch_intruder" off, three wrong codes must leave no rows, no photo files and a
        // new-intruder count of 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("catch_intruder", false).commit();
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        typeWrongPin(lock);
        typeWrongPin(lock);
        typeWrongPin(lock);
        assertTrue(rows().isEmpty());
        assertFalse(intruderDir().exists() && intruderDir().list().length > 0);
        assertEquals(0, PreferenceSettings.getNewIntruderCount());
    }

    @Test
    public void badgeCountsNewPhotosUntilIntrudersIsOpened() throws Exception {
        // Attempt setting "1" makes each wrong code a capture, so two calls give a badge of "2".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("intruder_attempt", "1").commit();
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        typeWrongPin(lock);
        assertEquals("attempt setting 1: the first wrong code is caught", 1, rows().size());
        typeWrongPin(lock);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(1000);
        assertEquals("2", badge(main));

        // the intruder tab opens IntrudersActivity, which marks the photos as seen
        AHBottomNavigation nav = main.findViewById(R.id.navigation);
        nav.setCurrentItem(3);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntrudersActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(IntrudersActivity.class, next).setup();
        // Pausing and resuming MainActivity re-reads the count after IntrudersActivity has marked
        // the photos seen, so the badge empties.
        controller.pause().resume();
        assertEquals("", badge(main));
    }
}
