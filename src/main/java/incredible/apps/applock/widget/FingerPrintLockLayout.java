/*
 * Shows the fingerprint prompt over a locked app from inside LockService, while
 * FingerPrintActivity runs the authentication and reports back through broadcasts. startListener
 * registers a receiver for the six ACTION_* strings, guarded by the lock broadcast permission, and
 * then launches that activity. onReceive restyles the icon and status text and notifies the
 * IUnlockListener or the LockerLayout. stopListener stops the activity and unregisters the
 * receiver, and an ACTION_DESTROY broadcast also triggers it. The views exist only when
 * fingerprint hardware is present with an enrolled print, and startListener, initTheme and the
 * receiver all use those views.
 */
package incredible.apps.applock.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.service.IAppInterceptor;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.ui.FingerPrintActivity;

public class FingerPrintLockLayout extends FrameLayout {
    /**
     * Action strings the receiver listens for; because registerReceiver is given
     * IAppInterceptor.PERMISSION_LOCK_BROADCAST, only senders holding that permission reach it.
     */
    public static final String ACTION_AUTHENTICATED = "ACTION_AUTHENTICATED";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    public static final String ACTION_RESET = "ACTION_RESET";
    public static final String ACTION_SHOW = "ACTION_SHOW";
    public static final String ACTION_DESTROY = "ACTION_DESTROY";
    public static final String ACTION_AUTHENTICATED_PRE = "ACTION_AUTHENTICATED_PRE";
    /**
     * Set only after registerReceiver and launching the activity both succeed in startListener,
     * and cleared after unregistering, so the receiver is not registered or unregistered twice.
     */
    private boolean started = false;
    private ImageView mIcon;
    private TextView mErrorTextView;
    private IUnlockListener mListener;
    int textColor = 0x42000000;
    private Bitmap themeBitmap = null;
    private LockerLayout lockerLayout;
    private LockService lockService;

    /**
     * Only this constructor sets lockService, which startListener and stopListener use to register
     * the receiver and reach the application.
     */
    public FingerPrintLockLayout(LockService service) {
        super(service);
        lockService = service;
        init();
    }

    @SuppressLint("NewApi")
    public FingerPrintLockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FingerPrintLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
            LayoutInflater.from(getContext()).inflate(R.layout.fingerprint_dialog_content, this, true);
            mIcon = findViewById(R.id.fingerprint_icon);
            mErrorTextView = findViewById(R.id.fingerprint_status);
            textColor = LockThemeUtils.getInstance().getFingerTextColor();
            ((TextView) findViewById(R.id.fingerprint_description)).setTextColor(textColor); // set fingerprint description text color
            themeBitmap = LockThemeUtils.getInstance().getFingerPrintBitmap();
            if (themeBitmap != null) {
                mIcon.setImageBitmap(themeBitmap);
            }
            mErrorTextView.setTextColor(textColor);
        }
    }

    /**
     * Reloads the themed fingerprint bitmap; a null result leaves the current icon as it is.
     */
    public void initTheme() {
        themeBitmap = LockThemeUtils.getInstance().getFingerPrintBitmap();
        if (themeBitmap != null) {
            mIcon.setImageBitmap(themeBitmap);
        }
    }

    public void startListener(LockerLayout lockerLayout) {
        this.lockerLayout = lockerLayout;
        // A second call while started first unregisters the earlier receiver.
        if (started) {
            stopListener();
        }

        // Any exception is swallowed, and started is set last, so a failure at any step leaves
        // started false.
        try {
            reset();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_AUTHENTICATED);
            filter.addAction(ACTION_AUTHENTICATED_PRE);
            filter.addAction(ACTION_ERROR);
            filter.addAction(ACTION_RESET);
            filter.addAction(ACTION_SHOW);
            filter.addAction(ACTION_DESTROY);
            lockService.registerReceiver(mReceiver, filter, IAppInterceptor.PERMISSION_LOCK_BROADCAST, null);
            FingerPrintActivity.startFinger(lockService.getApplication());
            started = true;
        } catch (Exception ignored) {
        }

    }

    public void setListener(IUnlockListener l) {
        this.mListener = l;
    }

    public void stopListener() {
        try {
            // stopFinger runs even when nothing was started; only the unregister step depends on
            // started.
            FingerPrintActivity.stopFinger();
            if (!started)
                return;
            lockService.unregisterReceiver(mReceiver);
            started = false;
        } catch (Exception ignored) {
        }

    }

    /**
     * Idle state: hint string in the theme color, plus the themed bitmap or ic_finger_g when there
     * is none.
     */
    private void reset() {
        mErrorTextView.setTextColor(textColor);
        mErrorTextView.setText(mErrorTextView.getResources().getString(
                R.string.fingerprint_hint));
        if (themeBitmap != null) {
            mIcon.setImageBitmap(themeBitmap);
        } else {
            mIcon.setImageResource(R.drawable.ic_finger_g);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null)
                return;
            // ACTION_AUTHENTICATED only notifies the listener; the success visuals come from a
            // separate ACTION_AUTHENTICATED_PRE broadcast.
            if (action.equals(ACTION_AUTHENTICATED)) {
                if (mListener != null) mListener.onSuccess();
            } else if (action.equals(ACTION_SHOW)) {
                // lockerLayout is the one passed to the latest startListener call and is null
                // before the first call.
                if (lockerLayout != null)
                    lockerLayout.setVisibility(VISIBLE);
            } else if (action.equals(ACTION_AUTHENTICATED_PRE)) {
                mIcon.setImageResource(R.drawable.ic_fingerprint_success);
                mErrorTextView.setTextColor(0xFF009688);
                mErrorTextView.setText(mErrorTextView.getResources().getString(
                        R.string.fingerprint_success));
            } else if (action.equals(ACTION_ERROR)) {
                // The message travels in the "error_msg" extra; getCharSequenceExtra gives null
                // when the extra is missing.
                CharSequence error = intent.getCharSequenceExtra("error_msg");
                mIcon.setImageResource(R.drawable.ic_fingerprint_error);
                mErrorTextView.setText(error);
                mErrorTextView.setTextColor(0xFFF4511E);
                if (mListener != null)
                    mListener.error();
            } else if (action.equals(ACTION_RESET)) {
                reset();
            } else if (action.equals(ACTION_DESTROY)) {
                // The receiver is torn down before the LockerLayout is told to reset its mode.
                stopListener();
                if (lockerLayout != null)
                    lockerLayout.resetMode();
            }
        }
    };

    public interface IUnlockListener {
        void onSuccess();

        void error();
    }
}
