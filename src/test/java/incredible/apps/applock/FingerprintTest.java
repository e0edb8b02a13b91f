/*
 * Drives the lock screens through fingerprint unlocking under Robolectric, with the
 * fingerprint-manager shadow standing in for a sensor that has one enrolled finger. Each test
 * builds LockActivity directly, or starts LockService with "show" and builds the
 * FingerPrintActivity it launches, then triggers success, failure or error on the shadow and
 * checks the status text, the started activity or the broadcast. Whether the sensor is still
 * listening is read from the shadow's static pending callback, so each test expects it to be
 * cleared once its screen is torn down.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.idle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import incredible.apps.applock.db.IntruderHelper;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.ui.FingerPrintActivity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;


/**
 * Job 12: with a finger enrolled (Robolectric's fingerprint-manager shadow plays the sensor) the
 * lock screens unlock by fingerprint: LockActivity through FingerPrintLayout, the guard's overlay
 * through FingerPrintLockLayout and FingerPrintActivity's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * Package name the guard is asked to cover; the success broadcast must carry it back in its
     * "package" extra.
     */
    private static final String LOCKED = "com.example.locked";
    private Application app;
    /**
     * Shadow of the system FingerprintManager; tests call it to simulate a recognized or
     * unrecognized finger.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Hardware detection, one enrolled fingerprint and the USE_FINGERPRINT grant are set
        // together so the app sees fingerprint unlock as available; noSensorShowsTheKeypad undoes
        // only the hardware flag.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // CAMERA is granted as well because a failed attempt can take an intruder photo, which the
        // unknown-finger test checks.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.CAMERA);
        PreferenceSettings.init(app);
        // A saved lock style and recovery passcode give the lock screens a configured lock;
        // without them ManageSpaceTest shows the app sends the user to the welcome screen instead.
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
    }

    private static String status(View root) {
        // Reads the fingerprint status line under the given root, which may be an activity's decor
        // view or the guard's overlay view.
        return ((TextView) root.findViewById(R.id.fingerprint_status)).getText().toString();
    }

    /** The sensor reports an error, as the system does for a timeout or a broken sensor. */
    private static void sensorError(int code, String message) {
        // The shadow keeps the callback of the last authenticate call in a static field, so the
        // error is delivered to whichever screen asked most recently.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(code, message);
    }

    private static boolean listening() {
        // A non-null pending callback means some screen has called authenticate and not yet been
        // cleared, which these tests treat as the sensor listening.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback") != null;
    }

    private void chooseFromMenu(Activity lock, int item) {
        lock.findViewById(R.id.menu_more).performClick();
        // The overflow menu is a ListPopupWindow, so its rows are read from the latest one the
        // shadow recorded.
        ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
        ListView list = popup.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by comparing the resource string with each adapter item, which
            // assumes the items are plain strings; a row whose text differs is never clicked.
            if (app.getString(item).equals(list.getItemAtPosition(i))) popup.performItemClick(i);
        }
        idle(100);
    }

    @Test
    public void fingerUnlocksLockActivity() {
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        View root = lock.getWindow().getDecorView();
        // In fingerprint mode the keypad is not inflated, so a keypad button's absence shows which
        // mode the screen chose.
        assertNull("fingerprint mode, no keypad", lock.findViewById(R.id.passcode_btn1));
        assertEquals(app.getString(R.string.fingerprint_hint), status(root));

        // the overflow menu switches to the PIN (the sensor stops) and back
        chooseFromMenu(lock, R.string.unlock_using_passcode);
        assertNotNull(lock.findViewById(R.id.passcode_btn1));
        // Switching to the PIN must drop the pending callback; listening() returning true here
        // would mean the sensor still runs behind the keypad.
        assertFalse(listening());
        chooseFromMenu(lock, R.string.unlock_using_finger);
        assertNull(lock.findViewById(R.id.passcode_btn1));
        assertTrue(listening());

        sensor.authenticationSucceeds();
        assertEquals(app.getString(R.string.fingerprint_success), status(root));
        // The success text appears first and the move to MainActivity comes after a delay, so the
        // clock is advanced 1500 ms before the next started activity is checked.
        idle(1500);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerUnlocksGuardOverlayThroughFingerPrintActivity() {
        Intent show = new Intent(app, LockService.class).setAction("show").putExtra("package", LOCKED);
        // The "show" command with a package extra makes the service build its overlay and start
        // FingerPrintActivity, which owns the sensor for the overlay.
        ServiceController<LockService> service = Robolectric.buildService(LockService.class, show).create().startCommand(0, 1);
        // The overlay view is the service's private mLockerLayout field, read by reflection
        // because the test has no other handle on it.
        View overlay = ReflectionHelpers.getField(service.get(), "mLockerLayout");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerPrintActivity.class.getName(), started.getComponent().getClassName());
        // Building FingerPrintActivity from the intent the service started makes it begin
        // authenticating, so the shadow's next result reaches the overlay.
        Robolectric.buildActivity(FingerPrintActivity.class, started).setup();
        idle(100);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        sensor.authenticationFails();
        idle(100);
        assertEquals(app.getString(R.string.fingerprint_not_recognized), status(overlay));

        sensor.authenticationSucceeds();
        idle(100);
        assertEquals(app.getString(R.string.fingerprint_success), status(overlay));
        idle(1500);
        Intent passed = null;
        // Only the last broadcast with the verify-success action is kept; if none was sent, passed
        // stays null and the next assertion fails.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("ACTION_APPLOCK_VERIFY_SUCCESS".equals(i.getAction())) passed = i;
        }
        assertNotNull("the guard lets the app through", passed);
        assertEquals(LOCKED, passed.getStringExtra("package"));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void leavingTheOverlayStopsTheSensor() {
        Intent show = new Intent(app, LockService.class).setAction("show").putExtra("package", LOCKED);
        ServiceController<LockService> service = Robolectric.buildService(LockService.class, show).create().startCommand(0, 1);
        ActivityController<FingerPrintActivity> finger =
                Robolectric.buildActivity(FingerPrintActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The hide command must finish FingerPrintActivity, but the sensor is only expected to
        // stop once that activity has actually been paused, stopped and destroyed.
        assertTrue(listening());
        service.withIntent(new Intent(app, LockService.class).setAction("hide")).startCommand(0, 2);
        assertTrue(finger.get().isFinishing());
        finger.pause().stop().destroy();
        assertFalse(listening());
    }

    @Test
    public void overlayShownAgainBeforeTheOldSensorScreenIsGoneStillClosesTheNewOne() {
        Intent show = new Intent(app, LockService.class).setAction("show").putExtra("package", LOCKED);
        Intent hide = new Intent(app, LockService.class).setAction("hide");
        ServiceController<LockService> service = Robolectric.buildService(LockService.class, show).create().startCommand(0, 1);
        // Old and new FingerPrintActivity instances overlap: the old one is destroyed only after a
        // second "show" has started and set up the new one.
        ActivityController<FingerPrintActivity> old =
                Robolectric.buildActivity(FingerPrintActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        service.withIntent(hide).startCommand(0, 2);
        service.withIntent(show).startCommand(0, 3);
        ActivityController<FingerPrintActivity> next =
                Robolectric.buildActivity(FingerPrintActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Destroying the old screen at this point must not cut the service's link to the new one,
        // since the following hide is still expected to finish the new screen.
        old.pause().stop().destroy();
        service.withIntent(hide).startCommand(0, 4);
        assertTrue(next.get().isFinishing());
    }

    @Test
    public void unknownFingerIsAFailedAttemptAndLeavingStopsTheSensor() {
        // An intruder-attempt setting of "1" makes the very first failed finger count, so one
        // unrecognized touch is enough to record an intruder row.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("intruder_attempt", "1").commit();
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        sensor.authenticationFails();
        assertEquals(app.getString(R.string.fingerprint_not_recognized), status(root));
        idle(100);
        // A pass type of 2 marks the row as a fingerprint attempt, where a wrong keypad code
        // stores 1 in IntruderTest.
        assertEquals("a failed attempt: the intruder is caught, as fingerprint lock",
                2, new IntruderHelper(app).getAllLookMyPrivates().get(0).getPassType());
        // The not-recognized message is temporary; after 2000 ms the status goes back to the hint.
        idle(2000);
        assertEquals(app.getString(R.string.fingerprint_hint), status(root));

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertFalse("the sensor still listens for a screen that is gone", listening());
    }

    @Test
    public void timeoutRestartsSensorButBrokenSensorIsReportedAtOnce() {
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // Five timeouts in a row are absorbed: each one restarts listening and leaves the hint in
        // place. The sixth timeout puts the system's message in the status line.
        for (int i = 0; i < 5; i++) {
            sensorError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "Timeout");
            assertEquals("restarted silently", app.getString(R.string.fingerprint_hint), status(root));
        }
        sensorError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "Timeout");
        assertEquals("Timeout", status(root));
        idle(2000);

        // On a recreated screen a single hardware-unavailable error is shown at once, with no
        // silent restarts before it.
        controller.recreate();
        root = controller.get().getWindow().getDecorView();
        sensorError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "Sensor unavailable");
        assertEquals("Sensor unavailable", status(root));
    }

    @Test
    public void noSensorShowsTheKeypad() {
        sensor.setIsHardwareDetected(false);
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertNotNull(lock.findViewById(R.id.passcode_btn1));
        // With no hardware detected the screen falls back to the keypad and never inflates the
        // fingerprint status view.
        assertNull(lock.findViewById(R.id.fingerprint_status));
    }

    @Test
    public void grantedPermissionTurnsFingerprintUnlockOn() {
        // Permission denied and the "fingerlock" preference off make MainActivity request
        // USE_FINGERPRINT on start, with request code 11.
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fingerlock", false).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.USE_FINGERPRINT,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The grant is fed back with the same request code 11. This must turn the fingerprint
        // preference on so that a new LockActivity opens in fingerprint mode.
        main.onRequestPermissionsResult(11, new String[]{Manifest.permission.USE_FINGERPRINT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceSettings.isFinger());
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertNotNull(lock.findViewById(R.id.fingerprint_status));
    }
}
