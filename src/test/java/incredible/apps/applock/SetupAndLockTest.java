/*
 * Robolectric tests drive the app's screens the way a user would. They seed PreferenceSettings,
 * the shadow package manager and app-ops state, then build activities and feed them clicks, key
 * taps and synthetic touch gestures. After that they advance the main looper and check what was
 * saved, shown or started next. PIN keys are found by the digit they show rather than by id, so a
 * shuffled keypad still receives the intended code. Patterns are drawn by turning cell numbers
 * into view coordinates. Within one test, state saved by one activity is read back by the next,
 * and started activities are read from the shadow application's queue in launch order.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.idle;
import static incredible.apps.applock.TestUtil.usageAccess;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.redbooth.WelcomeCoordinatorLayout;

import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.ui.activity.SettingsActivity;
import incredible.apps.applock.ui.activity.WelcomeActivity;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.widget.PinView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2, 3, 6 and 7: first-run setup, help tour, the app's own lock, pattern lock, forgotten code. */
@RunWith(RobolectricTestRunner.class)
public class SetupAndLockTest {

    /**
     * The Robolectric application for the current test; setUp replaces it before each test, so
     * nothing carries over between tests.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // PreferenceSettings must be bound to this application before any test calls its static
        // savers or getters.
        PreferenceSettings.init(app);
    }

    private Intent nextStarted() {
        // Pops the oldest activity start not yet read, so each call moves one step through the
        // queue; once the queue is empty it returns null.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String started(Intent intent) {
        // Explicit intents are reported by target class name and implicit ones, such as settings
        // screens, by their action, so one string compare covers both kinds.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger taps the keys showing these digits on the PIN pad inside root. */
    private static void typePin(View root, String digits) {
        for (char c : digits.toCharArray()) {
            // Advances the looper three seconds before every key, so delayed handlers or
            // animations started by the previous key finish first.
            idle(3000);
            // If no key shows this digit, find returns null and this call throws, instead of the
            // digit being silently skipped.
            find(root, String.valueOf(c)).performClick();
        }
    }

    private static View find(View view, String digit) {
        // Depth-first search: a PinView matches when its pin_textview label equals the digit,
        // wherever the key sits in the layout.
        if (view instanceof PinView && ((TextView) view.findViewById(R.id.pin_textview)).getText().toString().equals(digit)) {
            return view;
        }
        // The instanceof test in the loop condition stops the loop at once for leaf views, which
        // then fall through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), digit);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger draws through these cells (row * 3 + column) of the pattern view in activity. */
    private static void draw(Activity activity, int... cells) {
        // Lets the activity finish any pending work before the gesture starts, so the pattern view
        // has its final size.
        idle(3000);
        View view = activity.findViewById(R.id.pattern_view);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            // The loop runs cells.length + 1 times, and the extra pass reuses the last cell for
            // ACTION_UP. For cells 0, 1, 2 the events are DOWN at 0, MOVE at 1, MOVE at 2 and UP
            // at 2.
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 50 ms apart and aim at the centre of a cell's third of the view. Cell 5
            // is column 2, row 1, so x = 2.5/3 of the width and y = 1.5/3 of the height.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action,
                    (cell % 3 + 0.5f) * view.getWidth() / 3, (cell / 3 + 0.5f) * view.getHeight() / 3, 0));
        }
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Starts at 90% of the width. Eight moves 20 ms apart each step 10% further left, reaching
        // 10% at i = 8, and the UP lands there at 200 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, view.getWidth() * (0.9f - i * 0.1f), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
        // Gives the pager time to settle on the new page before its selection is read.
        idle(3000);
    }

    private void install(String pkg, String label) {
        // Registers a package whose label is the given text, with no localized resource behind it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A MAIN/LAUNCHER filter on a ".Main" activity makes the package appear in
        // launcher-activity queries; an installed package without it would not.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void firstRunSetsUpPinQuestionPermissionsAndLockedApps() {
        install("com.whatsapp", "WhatsApp");
        install("com.example.game", "Game");
        // With usage access not granted, LockActivity is expected to finish at once and hand off
        // to WelcomeActivity.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        assertTrue(Robolectric.buildActivity(LockActivity.class).setup().get().isFinishing());
        Intent welcome = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), started(welcome));

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        WelcomeActivity activity = controller.get();
        idle(3000);
        WelcomeCoordinatorLayout pager = activity.findViewById(R.id.coordinator);
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        // A first run shows seven welcome pages; opened as help from settings, the same activity
        // shows four.
        assertEquals(7, pager.getNumOfPages());
        swipeLeft(pager);
        assertEquals(1, pager.getPageSelected());
        // After the swipe, the dot for page 1 is expected to take this text colour, marking it as
        // the selected page.
        assertEquals(0xfffff858, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        activity.findViewById(R.id.next).performClick();
        idle(3000);
        assertEquals(2, pager.getPageSelected());
        activity.findViewById(R.id.skip).performClick();
        idle(3000);
        // Skip from page 2 lands on page 4, the PIN page, rather than on the next page.
        assertEquals(4, pager.getPageSelected());

        View pinPage = activity.findViewById(R.id.layout_passcode_create);
        // The same PIN is typed twice, entry then confirmation. Only after they match is the code
        // saved, lock style 1 stored and the pager moved to page 5.
        typePin(pinPage, "1357");
        typePin(pinPage, "1357");
        assertEquals("1357", PreferenceSettings.getRecoveryPasscode());
        assertEquals(1, PreferenceSettings.getLockStyleType());
        assertEquals(5, pager.getPageSelected());

        ((Spinner) activity.findViewById(R.id.sp_seq)).setSelection(2);
        ((EditText) activity.findViewById(R.id.et_answer)).setText(" Rex ");
        // Spinner position 2 is saved as the question index, and the answer " Rex " is expected to
        // be trimmed to "Rex".
        activity.findViewById(R.id.fab_answer).performClick();
        idle(3000);
        assertEquals(2, PreferenceSettings.getQuestionIndex());
        assertEquals("Rex", PreferenceSettings.getUserAnswer());
        assertEquals(6, pager.getPageSelected());

        // the permission page asks for storage and camera, then overlay, then usage access
        activity.findViewById(R.id.btn_setOn_new).performClick();
        // Advancing the clock lets the button's handler issue its runtime permission request.
        idle(3000);
        // The shadow records the last requestPermissions call. Both permissions are granted in the
        // shadow app, and the result is passed to the activity by hand with request code 22.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(22, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(3000);
        // Drops earlier starts so that the next read is the overlay settings screen opened by the
        // dialog's positive button.
        shadowOf(app).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay permission is granted first. The activity then receives RESULT_OK for the very
        // intent it started for a result, and is expected to open usage access settings next.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle(3000);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());
        // Granting usage access while the settings screen is up should make the app relaunch
        // WelcomeActivity, which is delivered to the running activity through newIntent.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        idle(3000);
        Intent back = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), started(back));
        controller.newIntent(back);
        idle(3000);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_recomendded).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerApps);
        // Two packages were installed, but only one row is expected in the recommended list.
        assertEquals(1, list.getAdapter().getItemCount());
        CheckBox all = activity.findViewById(R.id.switch_all);
        // Every recommended row starts selected, so the select-all box begins checked.
        assertTrue(all.isChecked());
        all.performClick();
        idle(3000);
        // Unchecking select-all clears the selection, and the lock button's label changes to
        // finish.
        assertEquals(activity.getString(R.string.btn_finish), text(activity, R.id.btn_lock));
        list.getChildAt(0).performClick();
        idle(3000);
        // Selecting the single row again means every row is selected, so select-all turns checked
        // once more.
        assertTrue(all.isChecked());
        activity.findViewById(R.id.btn_lock).performClick();
        idle(3000);
        // Locked apps are stored as package names, each followed by ';'.
        assertEquals("com.whatsapp;", PreferenceSettings.getAppsList(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_APPLOCK_VERIFY_SUCCESS".equals(i.getAction())));
        assertEquals(MainActivity.class.getName(), started(nextStarted()));
    }

    @Test
    public void backFromOverlaySettingsWithoutGrantingDoesNotFinishSetup() {
        // Storage, camera and usage access are already granted, so the overlay step is the only
        // one left.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        activity.findViewById(R.id.btn_setOn_new).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks already due without moving the clock forward.
        idle(0);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The cancelled result arrives while the activity is stopped, as when the user returns
        // from settings, and only then does it restart. Because overlay was never granted, the app
        // list frame must stay hidden.
        controller.pause().stop();
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        controller.restart().start().resume();
        idle(3000);
        assertFalse(activity.findViewById(R.id.frame_recomendded).getVisibility() == View.VISIBLE);
    }

    @Test
    public void helpFromSettingsShowsOnlyTheIntroPagesAndSkipCloses() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        // The help preference carries its own intent, and that intent decides which pages
        // WelcomeActivity shows.
        Intent help = fragment.findPreference("help").getIntent();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, help).setup().get();
        idle(3000);
        assertEquals(4, ((WelcomeCoordinatorLayout) activity.findViewById(R.id.coordinator)).getNumOfPages());
        activity.findViewById(R.id.skip).performClick();
        assertTrue(activity.isFinishing());
        // Leaving help through skip must not have stored any PIN.
        assertNull(PreferenceSettings.getRecoveryPasscode());
    }

    @Test
    public void pinOfTheSetLengthUnlocksAndWrongOnesCountToTheExit() {
        // Sets a 6-digit PIN with a shuffled keypad and an alert sound after 1 wrong attempt at
        // loudness "50".
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.setPasscodeLength(6);
        PreferenceSettings.saveRecoveryPasscode("135790", 6);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("suffle_passcode", true)
                .putBoolean("alert_sound", true).putString("alert_attempt", "1").putString("alert_loudness", "50").commit();
        List<ShadowMediaPlayer> alarms = new ArrayList<>();
        // Each media player gets a 1000 ms duration, and the create listener collects their
        // shadows so the alarm can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarms.add(shadow));
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        View pad = activity.findViewById(R.id.lock_container);
        // With length 6, dots up to dot6 are shown and dot7 is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passcode_dot6).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.passcode_dot7).getVisibility());
        ViewGroup keypad = activity.findViewById(R.id.passcode_layout);
        String keys = "";
        // Joins the key labels in child order. The check needs ten digit labels and an order other
        // than 1234567890, which shows the keypad was shuffled.
        for (int i = 0; i < keypad.getChildCount(); i++) {
            keys += ((TextView) keypad.getChildAt(i).findViewById(R.id.pin_textview)).getText();
        }
        assertTrue(keys, keys.matches("[0-9]{10}") && !keys.equals("1234567890"));

        // A single wrong digit sets the wrong-code title and starts the alarm. Its left volume is
        // expected to be 0.5, matching the loudness "50" set above.
        typePin(pad, "135791");
        assertEquals(activity.getString(R.string.passcode_title_verify_wrong), text(activity, R.id.passcode_lock_title));
        assertEquals(ShadowMediaPlayer.State.STARTED, alarms.get(0).getState());
        assertEquals(0.5f, alarms.get(0).getLeftVolume(), 0.01f);
        // The right code moves the alarm player to END and finishes the lock, which then opens
        // MainActivity.
        typePin(pad, "135790");
        assertEquals(ShadowMediaPlayer.State.END, alarms.get(0).getState());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), started(nextStarted()));

        activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        pad = activity.findViewById(R.id.lock_container);
        // A fresh lock screen counts wrong codes: four leave it open and the fifth finishes it and
        // sends the user to the home screen.
        for (int i = 0; i < 4; i++) typePin(pad, "000000");
        assertFalse(activity.isFinishing());
        typePin(pad, "000000");
        assertTrue(activity.isFinishing());
        assertEquals(Intent.CATEGORY_HOME, nextStarted().getCategories().iterator().next());
    }

    @Test
    public void patternIsDrawnTwiceFromSettingsThenUnlocks() {
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        // Reset code 0 opens pattern setup, replacing the PIN style saved just above.
        Activity set = Robolectric.buildActivity(SetLockActivity.class, SetLockActivity.getIntentForReset(app, 0)).setup().get();
        // A three-cell pattern is rejected with the four-dot message.
        draw(set, 0, 1, 2);
        assertEquals(set.getString(R.string.apmsg_connect_4_dots), text(set, R.id.pattern_lock_title));
        // The top row followed by the right middle cell is accepted as a first draw. Nothing is
        // saved until the confirmation draw matches.
        draw(set, 0, 1, 2, 5);
        assertEquals(set.getString(R.string.msg_redraw_pattern_to_confirm), text(set, R.id.pattern_lock_title));
        assertNull(PreferenceSettings.getRecoveryPattern());
        draw(set, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // A confirmed pattern switches the lock style from 1 to 0.
        assertEquals(0, PreferenceSettings.getLockStyleType());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Down the left column then across to the bottom middle: a different pattern, so the
        // screen stays open with a retry message.
        draw(lock, 0, 3, 6, 7);
        assertEquals(lock.getString(R.string.msg_try_again), text(lock, R.id.pattern_lock_title));
        assertFalse(lock.isFinishing());
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(MainActivity.class.getName(), started(nextStarted()));
    }

    @Test
    public void forgotPinFromTheMenuChecksTheAnswerAndSetsANewPin() {
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        // With a saved pattern, the overflow menu offers pattern unlock first and "forgot PIN"
        // second.
        PreferenceSettings.saveRecoveryPattern("x");
        PreferenceSettings.saveQuestionIndex(1);
        PreferenceSettings.saveUserAnswer("Rex", 1);
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        activity.findViewById(R.id.menu_more).performClick();
        idle(3000);
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(activity.getString(R.string.unlock_using_pattern), menu.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.unlock_forget, activity.getString(R.string.locktype_passcode)), menu.getAdapter().getItem(1));
        // Position 1 is the forgot-PIN entry, which shows the security question and answer field.
        menu.performItemClick(null, 1, 1);
        idle(3000);

        EditText answer = activity.findViewById(R.id.et_answer);
        answer.setText("Max");
        activity.findViewById(R.id.fab_reset).performClick();
        // A wrong answer puts an error on the field and keeps the lock screen open.
        assertEquals(activity.getString(R.string.wrong_input), answer.getError().toString());
        assertFalse(activity.isFinishing());
        // "  rEX " is accepted for the saved "Rex", so the comparison is expected to ignore
        // surrounding spaces and letter case.
        answer.setText("  rEX ");
        activity.findViewById(R.id.fab_reset).performClick();
        assertTrue(activity.isFinishing());
        Intent reset = nextStarted();
        assertEquals(SetLockActivity.class.getName(), started(reset));

        // The intent the lock started opens PIN setup, and two matching entries replace the old
        // code with "9876".
        Activity set = Robolectric.buildActivity(SetLockActivity.class, reset).setup().get();
        typePin(set.findViewById(R.id.set_lock_container), "9876");
        typePin(set.findViewById(R.id.set_lock_container), "9876");
        assertEquals("9876", PreferenceSettings.getRecoveryPasscode());
        assertTrue(set.isFinishing());
    }

    @Test
    public void pinConfirmMismatchSaysSoAndSavesNothing() {
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        // Reset number 5 sets up a 5-digit PIN. A mismatched confirmation leaves the 5-digit code
        // unsaved; a matching pair saves it and sets the length to 5.
        Activity set = Robolectric.buildActivity(SetLockActivity.class, SetLockActivity.getIntentNumberReset(app, 5)).setup().get();
        View pad = set.findViewById(R.id.set_lock_container);
        typePin(pad, "11111");
        typePin(pad, "22222");
        assertEquals(set.getString(R.string.passcode_title_confirm_wrong), text(set, R.id.passcode_lock_title));
        assertNull(PreferenceSettings.getRecoveryPasscode(5));
        typePin(pad, "33333");
        typePin(pad, "33333");
        assertEquals("33333", PreferenceSettings.getRecoveryPasscode(5));
        assertEquals(5, PreferenceSettings.getPasscodeLengthValue());
    }
}
