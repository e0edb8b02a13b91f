package incredible.apps.applock.fp;

/**
 * Defines a set of callbacks to signal authentication success or failure
 *
 */
public interface AuthenticationListener {
    /**
     * Authentication succeeded
     * @param moduleTag the tag of the module that recognized the fingerprint
     */
    void onSuccess(int moduleTag);

    /**
     * Authentication failed.
     * @param failureReason error constant signifying the reason the error occurred
     * @param fatal true when the failure is permanent, false when the user can retry
     * @param errorMessage message describing the failure cause
     * @param moduleTag the tag that uniquely identifies the module that reported the failure
     * @param errorCode the vendor specific error code
     */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode);
}
