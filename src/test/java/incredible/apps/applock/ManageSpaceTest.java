/*
 * Exercises ManageSpaceActivity, the screen Android opens to manage the app's storage. Once a lock
 * is configured, the screen sends LockService a "show" command that names it. It then fills cache
 * and data sizes from background threads and clears the cache on one tap. Clearing data goes
 * through a confirm dialog and a toast countdown before the app's user data is wiped. Without a
 * configured lock the screen finishes and opens the welcome screen.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.idle;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import incredible.apps.applock.ui.activity.ManageSpaceActivity;
import incredible.apps.applock.ui.activity.WelcomeActivity;
import incredible.apps.applock.util.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 16: Android's "manage space" screen, behind the lock. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceSettings.init(app);
    }

    /** Waits for the sizes the screen counts on its own threads. */
    private static String shown(ManageSpaceActivity activity, int id) throws InterruptedException {
        TextView view = (TextView) activity.findViewById(id);
        // Polls at most 1500 times, 20 ms apart (about 30 seconds), idling the main looper each
        // time, and returns as soon as the text is non-empty.
        for (int i = 0; i < 1500 && view.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }

    @Test
    public void manageSpaceShowsSizesAndClearsCacheThenData() throws Exception {
        PreferenceSettings.saveLockStyle(1);
        PreferenceSettings.saveRecoveryPasscode("1234", 4);
        File cached = new File(app.getCacheDir(), "thumbs/a.png");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        // A 2048-byte file under the cache folder gives the cache size a known value, so the shown
        // text must start with "Cache: 2".
        out.write(new byte[2048]);
        out.close();

        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        Intent lock = shadowOf(app).getNextStartedService();
        // Other services may be started first, so started services are skipped until the one with
        // the "show" action appears.
        while (lock != null && !"show".equals(lock.getAction())) {
            lock = shadowOf(app).getNextStartedService();
        }
        assertEquals(ManageSpaceActivity.class.getName(), lock.getStringExtra("activity"));

        assertTrue(shown(activity, R.id.cache_size).startsWith("Cache: 2"));
        assertFalse(shown(activity, R.id.data_size).endsWith(" 0 B"));

        activity.findViewById(R.id.lin_cache).performClick();
        TextView cache = (TextView) activity.findViewById(R.id.cache_size);
        // The text is emptied so shown() waits for the size recounted after clearing, rather than
        // returning the old value at once.
        cache.setText("");
        assertEquals("Cache: 0 B", shown(activity, R.id.cache_size));
        assertFalse(cached.exists());

        activity.findViewById(R.id.lin_data).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the toast counts down: "3" right away and "1" after 3000 ms. At that
        // point no data is wiped and the lock style is still 1.
        assertEquals("Clearing data in 3…", ShadowToast.getTextOfLatestToast());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        idle(3000);
        assertEquals("Clearing data in 1…", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        assertEquals(1, PreferenceSettings.getLockStyleType());

        // 1500 ms later the user data is cleared, so the lock style reads -1, the recovery
        // passcode is null and the default preferences are empty.
        idle(1500);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        assertEquals(-1, PreferenceSettings.getLockStyleType());
        assertNull(PreferenceSettings.getRecoveryPasscode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
    }

    @Test
    public void notSetUpOpensTheWelcomeScreen() {
        // setUp saves no lock style here, so the screen treats the app as not set up.
        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
