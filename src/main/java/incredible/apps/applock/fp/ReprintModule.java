package incredible.apps.applock.fp;

import android.support.v4.os.CancellationSignal;

/**
 * Defines a module for authenticating fingerprints against the fingerprint reader device
 *
 */
public interface ReprintModule {

    /**
     * Start authenticating the user's fingerprint against any fingerprints enrolled on the device
     * @param cancellationSignal allows the caller to cancel the authentication process
     * @param authenticationListener used to signal authentication success or failure
     * @param restartPredicate holds logic to define whether authentication should be restarted if it fails and the user has retries remaining
     */
    void authenticate(CancellationSignal cancellationSignal, AuthenticationListener authenticationListener, Reprint.RestartPredicate restartPredicate);

    /**
     * Signal if a fingerprint matcher is available on the system.
     * @return true if hardware is present, otherwise false
     */
    boolean isHardwarePresent();

    /**
     * Signal if there are fingerprints enrolled on the device.
     * @return true if there are fingerprints enrolled, otherwise false
     */
    boolean hasFingerprintRegistered();

    /**
     * Returns the tag that uniquely identifies this module implementation
     * @return tag representing the module
     */
    int tag();
}
