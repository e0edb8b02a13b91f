/*
 * Drives fingerprint login through the Reprint wrapper and reports results to an IFingerCallback
 * on the main thread. The constructor initialises Reprint and fixes isPermitted once. init or
 * onResume start one authentication request, and the running flag stops a second request from
 * starting until success, a fatal failure or stopListener clears it. Errors call showError and
 * then onReset after 1.6 s. Success calls onAuthenticatedPre at once and onAuthenticated 1.3 s
 * later.
 */
package incredible.apps.applock.util;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.AuthenticationFailureReason;
import incredible.apps.applock.fp.AuthenticationListener;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.ui.FingerPrintActivity;

public class FingerPrintManager {
    /**
     * Time an error stays up before onReset; a new error restarts the wait.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Pause between onAuthenticatedPre and onAuthenticated.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1300;
    // Handler and Runnable for showing and clearing the error message
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final IFingerCallback mCallback;
    private final boolean isPermitted;
    /**
     * Posted after each error and removed on a new error or on success, so only the newest error's
     * reset runs.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mCallback.onReset();
        }
    };
    private Activity mActivity;
    /**
     * True while a Reprint request is active; package-private, and read and written by the start,
     * stop and listener code here.
     */
    boolean running = false;

    public FingerPrintManager(Activity activity, @NonNull IFingerCallback callback) {
        Reprint.initialize(activity);
        mCallback = callback;
        mActivity = activity;
        // Below API 23 the permission is never checked and fingerprint auth is always reported
        // unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isPermitted = false;
        } else {
            isPermitted = ActivityCompat.checkSelfPermission(mActivity, permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Shown whenever permission is missing, including on devices below API 23.
        if (!isPermitted) Toast.makeText(mActivity, "Not permitted", Toast.LENGTH_LONG).show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerprintAuthAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isPermitted && Reprint.isHardwarePresent()
                    && Reprint.hasFingerprintRegistered();
        } else {
            return false;
        }
    }

    /**
     * Unlike init, this shows the not-supported toast whenever a request is already running, not
     * only when fingerprint auth is unavailable.
     */
    public void onResume() {

        if (isFingerprintAuthAvailable() && !running) {
            running = true;
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    running = false;
                    onAuthenticationSucceeded();
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    // A non-fatal failure leaves running true so repeat calls do not stack
                    // requests; a fatal one clears it so the next call can start again.
                    running = !fatal;
                    if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                        onAuthenticationFailed();
                    } else if (failureReason == AuthenticationFailureReason.TIMEOUT) {
                        // After a timeout the error is shown and, only when hosted by
                        // FingerPrintActivity, that activity is finished.
                        showError(errorMessage);
                        try {
                            if (mActivity instanceof FingerPrintActivity) {
                                mActivity.finish();
                            }
                        } catch (Exception e) { }
                    } else {
                        showError(errorMessage);
                    }
                }
            });

        } else {
            Toast.makeText(mActivity, R.string.fingerprint_not_supporting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same listener as onResume, but it returns silently when a request is already running and
     * shows the toast only when fingerprint auth is unavailable.
     */
    public void init() {
        if (isFingerprintAuthAvailable()) {
            if (running)
                return;

            running = true;
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    running = false;
                    onAuthenticationSucceeded();
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    running = !fatal;
                    if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                        onAuthenticationFailed();
                    } else if (failureReason == AuthenticationFailureReason.TIMEOUT) {
                        showError(errorMessage);
                        try {
                            if (mActivity instanceof FingerPrintActivity) {
                                mActivity.finish();
                            }
                        } catch (Exception e) { }
                    } else {
                        showError(errorMessage);
                    }
                }
            });
        } else {
            Toast.makeText(mActivity, R.string.fingerprint_not_supporting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels through Reprint only when a request is marked running, so repeated calls are
     * harmless.
     */
    public void stopListener() {
        if (running) {
            running = false;
            Reprint.cancelAuthentication();
        }
    }

    public void onAuthenticationFailed() {
        showError(mActivity.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    /**
     * Example: errors at 0 ms and 1000 ms give one onReset at 2600 ms, because the first pending
     * reset is removed.
     */
    private void showError(CharSequence error) {
        mCallback.showError(error);
        mHandler.removeCallbacks(mResetErrorTextRunnable);
        mHandler.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    public void onAuthenticationSucceeded() {
        // Dropping any pending reset keeps onReset from firing over the success state between the
        // pre and final callbacks.
        mHandler.removeCallbacks(mResetErrorTextRunnable);
        mCallback.onAuthenticatedPre();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    public interface IFingerCallback {
        void onAuthenticated();

        void showError(CharSequence error);

        void onReset();

        void onAuthenticatedPre();
    }


}
