/*
 * Adapts FingerprintManagerCompat to ReprintModule. Reprint creates one instance and calls
 * authenticate with its cancellation signal, listener and restart predicate. Each system callback
 * becomes one listener call that carries TAG. An error is mapped to an
 * AuthenticationFailureReason, and the predicate decides whether the same request restarts with
 * its count raised or the failure is reported.
 */
package incredible.apps.applock.fp;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import incredible.apps.applock.R;

/**
 * The module over the system fingerprint reader (FingerprintManagerCompat; nothing below API 23).
 */
class FingerprintReprintModule implements ReprintModule {

    /**
     * Passed with every result, so the listener can tell which module answered.
     */
    static final int TAG = 1;

    private final Context mContext;

    FingerprintReprintModule(Context context) {
        mContext = context;
    }

    @Override
    public int tag() {
        return TAG;
    }

    @Override
    public boolean isHardwarePresent() {
        return FingerprintManagerCompat.from(mContext).isHardwareDetected();
    }

    @Override
    public boolean hasFingerprintRegistered() {
        return FingerprintManagerCompat.from(mContext).hasEnrolledFingerprints();
    }

    @Override
    public void authenticate(CancellationSignal cancellationSignal, AuthenticationListener authenticationListener,
                             Reprint.RestartPredicate restartPredicate) {
        authenticate(cancellationSignal, authenticationListener, restartPredicate, 0);
    }

    /**
     * restartCount grows by one on each restart. The same cancellation signal is reused, so
     * cancelling also stops a request that has been restarted.
     */
    private void authenticate(final CancellationSignal cancellationSignal, final AuthenticationListener listener,
                              final Reprint.RestartPredicate restartPredicate, final int restartCount) {
        FingerprintManagerCompat.from(mContext).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        if (cancellationSignal.isCanceled()) {
                            return; // cancelled by the caller: nothing to report
                        }
                        AuthenticationFailureReason reason = toFailureReason(errMsgId);
                        // With Reprint's default predicate only TIMEOUT restarts. Timeouts at
                        // counts 0 to 4 listen again, and the timeout at count 5 is reported.
                        if (restartPredicate.invoke(reason, restartCount)) {
                            authenticate(cancellationSignal, listener, restartPredicate, restartCount + 1);
                        } else {
                            // true marks the failure as fatal, because the system has ended this
                            // authentication.
                            listener.onFailure(reason, true, errString, TAG, errMsgId);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        // e.g. the finger moved too fast: the sensor keeps listening
                        listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString, TAG, helpMsgId);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        listener.onSuccess(TAG);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that is not enrolled is not fatal, and the sensor keeps
                        // listening. The code is 0 because the system gives none for this
                        // callback.
                        listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false,
                                mContext.getString(R.string.fingerprint_not_recognized), TAG, 0);
                    }
                }, null);
    }

    /**
     * Both lockout codes map to LOCKED_OUT, and both the processing and the storage errors map to
     * SENSOR_FAILED. Any other code becomes UNKNOWN.
     */
    private static AuthenticationFailureReason toFailureReason(int errMsgId) {
        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                return AuthenticationFailureReason.NO_HARDWARE;
            case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                return AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                return AuthenticationFailureReason.SENSOR_FAILED;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                return AuthenticationFailureReason.LOCKED_OUT;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }
}
