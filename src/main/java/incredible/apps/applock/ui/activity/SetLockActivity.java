/*
 * Sets a new lock: a pattern drawn twice (PatternLockLayout) or a passcode typed twice
 * (PasscodeLockLayout); both layouts save what was confirmed themselves. On success the lock type
 * (and, for a new passcode length, the length) is saved, the lock overlay reloaded and RESULT_OK
 * returned; leaving returns RESULT_CANCELED.
 */
package incredible.apps.applock.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import incredible.apps.applock.R;
import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.widget.PasscodeLockLayout;
import incredible.apps.applock.widget.PatternLockLayout;

import java.util.List;

/**
 * Reads the wanted lock type and optional passcode length from its intent and shows the matching
 * layout. Preferences are written only once that layout reports a confirmed lock.
 */
public class SetLockActivity extends BaseActivity {

    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_LENGTH = "length";

    // 0 = pattern, 1 = passcode
    private int type;
    // new passcode length, -1 to keep the current one
    private int length;

    /* Sets again the lock of the current type */
    public static Intent getIntentForReset(Context context) {
        // Uses the saved type. While no lock is set up that value is -1, which onCreate turns into
        // a passcode.
        return getIntentForReset(context, PreferenceSettings.getLockStyleType());
    }

    public static Intent getIntentForReset(Context context, int type) {
        return new Intent(context, SetLockActivity.class).putExtra(EXTRA_TYPE, type);
    }

    /* Sets a passcode of a new length */
    public static Intent getIntentNumberReset(Context context, int length) {
        // Always builds a passcode intent, since the length extra only matters for type 1.
        return getIntentForReset(context, 1).putExtra(EXTRA_LENGTH, length);
    }

    public static void startIntentForReset(Context context, int type) {
        Intent intent = getIntentForReset(context, type);
        // Starting an activity from a context that is not an Activity, such as a service, needs
        // FLAG_ACTIVITY_NEW_TASK. This path uses startActivity, so no result comes back to the
        // caller.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value but 0 becomes 1: a missing extra, -1 or 5 all give a passcode.
        type = getIntent().getIntExtra(EXTRA_TYPE, 1) == 0 ? 0 : 1;
        // -1 when no length was asked for; any value of 0 or less is later treated the same way.
        length = getIntent().getIntExtra(EXTRA_LENGTH, -1);
        setContentView(R.layout.activity_set_lock);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_reset, getString(type == 0 ? R.string.locktype_pattern : R.string.locktype_passcode)));

        FrameLayout container = findViewById(R.id.set_lock_container);
        if (type == 0) {
            PatternLockLayout patternLock = new PatternLockLayout(this);
            container.addView(patternLock);
            patternLock.setListener(new PatternLockLayout.IOnPatternListener() {
                @Override
                public void onPatternSuccess(PatternLockLayout.Stage stage, List<BaseLockPatternView.Cell> pattern) {
                    // Only the confirming draw counts. An earlier success stage, such as the first
                    // draw, leaves the screen open.
                    if (stage == PatternLockLayout.Stage.CONFIRMCORRECT)
                        onLockSaved();
                }

                @Override
                public void onPatternWrong(PatternLockLayout.Stage stage) {
                }
            });
        } else {
            PasscodeLockLayout passcode = new PasscodeLockLayout(this);
            container.addView(passcode);
            passcode.setListener(new PasscodeLockLayout.IPasscodeListener() {
                @Override
                public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
                    onLockSaved();
                }

                @Override
                public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
                }

                @Override
                public void onPasscodeCancel() {
                    // Cancelling on the keypad leaves the screen as the back key does, so nothing
                    // is saved.
                    onBackPressed();
                }
            });
            // A requested length above 0 overrides the stored one. For example, length 6 with 4
            // stored creates a 6-digit code; otherwise the stored length is used.
            passcode.init(PasscodeLockLayout.MODE.MODE_CREATE, length > 0 ? length : PreferenceSettings.getPasscodeLengthValue());
        }
    }

    /**
     * Type and length are written before LockService reloads, so the reload can read the new
     * values. The length is saved only here, so a cancelled length change keeps the old one.
     */
    private void onLockSaved() {
        PreferenceSettings.saveLockStyle(type);
        if (length > 0)
            PreferenceSettings.setPasscodeLength(length);
        LockService.reloadLock(this);
        setResult(RESULT_OK);
        finish();
    }
}
