package incredible.apps.applock.fp;

import android.content.Context;
import android.support.v4.os.CancellationSignal;

/**
 * Static entry point for fingerprint authentication: {@link #initialize(Context)} registers the
 * module over the system fingerprint reader, then callers check the hardware and authenticate.
 */
public final class Reprint {

    /**
     * Decides whether an authentication that ended with a fatal failure is started again.
     */
    public interface RestartPredicate {
        /**
         * @param reason the reason of the failure
         * @param restartCount how many times this authentication was restarted already
         * @return true to restart it, false to report the failure to the listener
         */
        boolean invoke(AuthenticationFailureReason reason, int restartCount);
    }

    private static final int MAX_TIMEOUT_RESTARTS = 5;

    // the sensor gives up after a while without a finger: listen again a few times before reporting it
    private static final RestartPredicate DEFAULT_RESTART_PREDICATE = new RestartPredicate() {
        @Override
        public boolean invoke(AuthenticationFailureReason reason, int restartCount) {
            return reason == AuthenticationFailureReason.TIMEOUT && restartCount < MAX_TIMEOUT_RESTARTS;
        }
    };

    private static ReprintModule module;
    private static CancellationSignal cancellationSignal;

    private Reprint() {
    }

    public static void initialize(Context context) {
        module = new FingerprintReprintModule(context.getApplicationContext());
    }

    public static boolean isHardwarePresent() {
        return module != null && module.isHardwarePresent();
    }

    public static boolean hasFingerprintRegistered() {
        return module != null && module.hasFingerprintRegistered();
    }

    /**
     * Starts listening for a finger; a request still running is cancelled first.
     */
    public static void authenticate(AuthenticationListener listener) {
        cancelAuthentication();
        cancellationSignal = new CancellationSignal();
        module.authenticate(cancellationSignal, listener, DEFAULT_RESTART_PREDICATE);
    }

    public static void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
