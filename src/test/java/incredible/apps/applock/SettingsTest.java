/*
 * Checks that each setting changed through SettingsActivity reaches the code that reads it:
 * PreferenceSettings values, the PrivacyService interceptor, SetLockActivity launches, the device
 * admin and the uninstall intent. setUp saves a four-digit PIN lock with an answer to question 0.
 * open shows the screen and keeps its activity and fragment in fields, which tap and pick then use
 * the way the on-screen list would. startInterceptor reads the interceptor from a static field of
 * the created service. setPin completes SetLockActivity and passes its result back by hand.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.KEYPAD;
import static incredible.apps.applock.TestUtil.idle;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import incredible.apps.applock.receiver.DeviceAdminReceiver;
import incredible.apps.applock.service.IAppInterceptor;
import incredible.apps.applock.service.PrivacyService;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.ui.activity.SettingsActivity;
import incredible.apps.applock.ui.fragment.SettingsFragmentCompat;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 10 (settings) through SettingsActivity and the code that reads each setting. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    /**
     * Both fields are set by open, and tap, pick, nextForResult and setPin read them, so open must
     * run first.
     */
    private Activity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initialized before any value is saved.
        PreferenceSettings.init(app);
        // state left by the first-run setup: a 4 digit PIN and the answer to question 0
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        PreferenceSettings.saveUserAnswer("blue", 0);
    }

    private ActivityController<SettingsActivity> open() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = screen.get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        idle(0);
        return screen;
    }

    /** A tap on the row of the preference, as the list on screen passes it on. */
    private void tap(String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the row by identity with the key's preference, so the position is the one a
            // real tap on that row would report.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                // performItemClick, with a null view and the adapter's item id, goes through the
                // list's own click handling as a finger tap would.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle(0);
                return;
            }
        }
        // A missing row fails the test instead of silently doing nothing.
        fail("no row " + key);
    }

    /** Opens a list preference and picks the entry with the value. */
    private void pick(String key, String value) {
        tap(key);
        ListPreference pref = (ListPreference) fragment.findPreference(key);
        // Clicks the dialog item at the value's index among the entry values; a value not in the
        // list gives index -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pref.findIndexOfValue(value));
        idle(0);
    }

    private IAppInterceptor startInterceptor() {
        Robolectric.buildService(PrivacyService.class).create();
        // PrivacyService keeps its interceptor in a static field named checkPackage, read here
        // after the service is created.
        return ReflectionHelpers.getStaticField(PrivacyService.class, "checkPackage");
    }

    private ShadowActivity.IntentForResult nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs SetLockActivity as started by the settings, types the PIN twice and hands its result back. */
    private void setPin(Intent intent, String pin) {
        Activity setLock = Robolectric.buildActivity(SetLockActivity.class, intent).setup().get();
        // Two rounds: the PIN is entered once and then again to confirm it.
        for (int round = 0; round < 2; round++) {
            for (char digit : pin.toCharArray()) {
                // KEYPAD is indexed by digit: the character '7' minus '0' gives index 7.
                setLock.findViewById(KEYPAD[digit - '0']).performClick();
            }
            idle(1000);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(setLock).getResultCode());
        // The settings screen receives SetLockActivity's result only through this explicit call.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void settingsChangeWhatTheLockDoes() {
        IAppInterceptor interceptor = startInterceptor();
        assertTrue(interceptor.isEnabled());
        open();
        // Relock 30 is saved at once; the interceptor's mRelock field picks it up after 500 ms of
        // idling.
        pick("relock_timeout", "30");
        assertEquals(30, PreferenceSettings.getRelock(app));
        idle(500);
        assertEquals(30, (int) ReflectionHelpers.getField(interceptor, "mRelock"));

        // Tapping the lock switch saves it as off, and after idling the interceptor is disabled
        // too.
        tap("applock_state");
        idle(500);
        assertFalse(PreferenceSettings.isEnable());
        assertFalse(interceptor.isEnabled());

        // catch_intruder starts on, so one tap turns it off.
        tap("catch_intruder");
        assertFalse(PreferenceSettings.catchIntruder());
        pick("intruder_attempt", "4");
        assertEquals(4, PreferenceSettings.getSelfieAttempt());
        pick("alert_time", "30");
        assertEquals(30, PreferenceSettings.getAlertTime());
        // The summary shows the picked entry's label, not its raw value.
        assertEquals("30 seconds", fragment.findPreference("alert_time").getSummary());

        // Cleared so that the next started service is the one triggered by the shuffle switch,
        // with action "reset".
        shadowOf(app).clearStartedServices();
        tap("suffle_passcode");
        assertTrue(PreferenceSettings.isRandomKeyboard());
        idle(500);
        assertEquals("reset", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void leavingRightAfterTheLockSwitchStillTellsTheGuard() {
        IAppInterceptor interceptor = startInterceptor();
        ActivityController<SettingsActivity> screen = open();
        // The screen is destroyed right after the tap, and the change still reaches the
        // interceptor within 500 ms.
        tap("applock_state");
        screen.pause().stop().destroy();
        idle(500);
        assertFalse(interceptor.isEnabled());
    }

    @Test
    public void compatScreenKeepsSaveOffWhileEmptyAndTheLockSwitchTurnsTheGuardOff() {
        IAppInterceptor interceptor = startInterceptor();
        ActivityController<SettingsActivity> screen = open();
        SettingsFragmentCompat compat = new SettingsFragmentCompat();
        // commitNow attaches the compat fragment at once, so its preferences can be found on the
        // next line.
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, compat).commitNow();
        // With question index 2, which has no saved answer, the dialog's Save button is expected
        // to start disabled.
        PreferenceSettings.saveQuestionIndex(2);
        compat.findPreference("user_answer_pop").performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.dismiss();

        compat.findPreference("applock_state").performClick();
        screen.pause().stop().destroy();
        idle(500);
        assertFalse(interceptor.isEnabled());
    }

    @Test
    public void pinLengthWithoutPinOpensSetLockAndCancelKeepsOldLength() {
        open();
        // Choosing 6 while the saved PIN has 4 digits opens SetLockActivity for a 6-digit PIN.
        pick("passcode_length", "6");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(SetLockActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(6, started.intent.getIntExtra("length", 0));

        // Cancelling keeps the length at 4, the old PIN and the list's value.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, PreferenceSettings.getPasscodeLengthValue());
        assertEquals("1234", PreferenceSettings.getRecoveryPasscode());
        assertEquals("4", ((ListPreference) fragment.findPreference("passcode_length")).getValue());

        pick("passcode_length", "6");
        setPin(nextForResult().intent, "135790");
        assertEquals(6, PreferenceSettings.getPasscodeLengthValue());
        assertEquals("135790", PreferenceSettings.getRecoveryPasscode());
        assertEquals("6", ((ListPreference) fragment.findPreference("passcode_length")).getValue());
    }

    @Test
    public void lockTypeOpensSetLockWhenItHasNoCodeAndTakesItsResult() {
        // Everything is cleared, then a pattern lock (style 0) is saved with its pattern and an
        // answer.
        PreferenceSettings.clear(app);
        PreferenceSettings.saveLockStyle(0);
        PreferenceSettings.saveRecoveryPattern("sha");
        PreferenceSettings.saveUserAnswer("blue", 0);
        open();
        // The PIN length setting is disabled while the lock is a pattern.
        assertFalse(fragment.findPreference("passcode_length").isEnabled());

        // Picking the PIN style saves nothing yet; SetLockActivity is started with type 1.
        pick("lock_type", "1");
        assertEquals(0, PreferenceSettings.getLockStyleType());
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(SetLockActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("type", -1));

        setPin(started.intent, "1234");
        assertEquals(1, PreferenceSettings.getLockStyleType());
        assertEquals("1234", PreferenceSettings.getRecoveryPasscode());
        assertEquals("1", ((ListPreference) fragment.findPreference("lock_type")).getValue());
        // Once the PIN is set, the length setting is enabled and the pattern-only setting is
        // disabled.
        assertTrue(fragment.findPreference("passcode_length").isEnabled());
        assertFalse(fragment.findPreference("steath_pattern").isEnabled());

        // back to the pattern, which is saved: no new lock to set, the lock screen reloads
        shadowOf(app).clearStartedServices();
        // The switch back is saved at once: no activity is started for a result, a "reset" service
        // start follows, and the PIN length setting is disabled again.
        pick("lock_type", "0");
        assertEquals(0, PreferenceSettings.getLockStyleType());
        assertNull(nextForResult());
        assertEquals("reset", shadowOf(app).getNextStartedService().getAction());
        assertFalse(fragment.findPreference("passcode_length").isEnabled());
    }

    @Test
    public void answerDialogKeepsSaveOffWhileEmptyAndSavesPerQuestion() {
        open();
        // Picking question 2 keeps the saved index at 0 and opens an answer dialog instead.
        pick("sequestion", "2");
        assertEquals(0, PreferenceSettings.getQuestionIndex());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        ((EditText) dialog.findViewById(R.id.et_answer)).setText("Paris ");
        // "Paris " enables Save. It is saved trimmed to "Paris" for question 2, while question 0
        // keeps "blue".
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(2, PreferenceSettings.getQuestionIndex());
        assertEquals("Paris", PreferenceSettings.getUserAnswer());
        assertEquals("blue", PreferenceSettings.getUserAnswer(0));
        assertEquals("Paris", fragment.findPreference("user_answer_pop").getSummary());
    }

    @Test
    public void uninstallProtectionAddsAndRemovesTheAdmin() {
        open();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        SwitchPreference protection = (SwitchPreference) fragment.findPreference("uninstall_protection");
        // The tap starts ACTION_ADD_DEVICE_ADMIN for the receiver, and the switch stays off until
        // a result arrives.
        tap("uninstall_protection");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.getAction());
        assertEquals(admin, started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(protection.isChecked());

        shadowOf(dpm).setActiveAdmin(admin); // the user activates it
        // A RESULT_OK with the admin active turns the switch on.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(protection.isChecked());
        // A second tap removes the admin and turns the switch off.
        tap("uninstall_protection");
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(protection.isChecked());

        shadowOf(dpm).setActiveAdmin(admin);
        protection.setChecked(true);
        // Uninstalling first removes the admin and turns the switch off, then starts ACTION_DELETE
        // for this package.
        tap("uninstall_applock");
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(protection.isChecked());
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }
}
