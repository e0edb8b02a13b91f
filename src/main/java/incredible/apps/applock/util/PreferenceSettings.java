package incredible.apps.applock.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Settings of the app lock.
 * The keys shown on the settings screen live in the default SharedPreferences, where the screen
 * itself reads and writes them; list values are kept as Strings there, as a ListPreference stores
 * them. Lock codes, the locked app list and the other private state live in a separate file,
 * which clear() wipes.
 */
public class PreferenceSettings {

    private static final String PRIVATE_PREFS = "applock_settings";

    private static final String KEY_PASSCODE = "passcode_";
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_USER_ANSWER = "user_answer_";
    private static final String KEY_APPS_LIST = "apps_list";
    private static final String KEY_NOTIFICATION_BLOCKER = "notification_blocker";
    private static final String KEY_NEW_INTRUDER = "new_intruder";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_PREMIUM_PRICE = "premium_price";

    private static Context mContext;

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    private static SharedPreferences getDefault() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private static SharedPreferences getPrivate() {
        return mContext.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads a list value, which the settings screen stores as a String.
     */
    private static int getListValue(String key, String defValue) {
        try {
            return Integer.parseInt(getDefault().getString(key, defValue));
        } catch (NumberFormatException e) {
            return Integer.parseInt(defValue);
        }
    }

    private static void setListValue(String key, int value) {
        getDefault().edit().putString(key, String.valueOf(value)).apply();
    }

    public static void clear(Context context) {
        init(context);
        getPrivate().edit().clear().commit();
    }

    /* app lock on/off */
    public static boolean isEnable() {
        return getDefault().getBoolean("applock_state", true);
    }

    public static boolean isEnable(Context context) {
        init(context);
        return isEnable();
    }

    public static void saveEnable(Context context, boolean enable) {
        init(context);
        getDefault().edit().putBoolean("applock_state", enable).apply();
    }

    /* seconds before relocking: 0 at once, -1 until the screen turns off */
    public static int getRelock(Context context) {
        init(context);
        return getListValue("relock_timeout", "0");
    }

    public static void setRelock(Context context, String seconds) {
        init(context);
        getDefault().edit().putString("relock_timeout", seconds).apply();
    }

    /* lock type: 0 pattern, 1 passcode, -1 not set up yet */
    public static int getLockStyleType() {
        return getListValue("lock_type", "-1");
    }

    public static void saveLockStyle(int type) {
        setListValue("lock_type", type);
    }

    public static int getPasscodeLengthValue() {
        return getListValue("passcode_length", "4");
    }

    public static void setPasscodeLength(int length) {
        setListValue("passcode_length", length);
    }

    /**
     * Called when setting a passcode of a new length was cancelled: the stored length goes back
     * to one that has a passcode.
     */
    public static void invalidPasscodeLength() {
        if (getRecoveryPasscode() != null) {
            return;
        }
        for (int length = 4; length <= 8; length++) {
            if (getRecoveryPasscode(length) != null) {
                setPasscodeLength(length);
                return;
            }
        }
    }

    public static String getRecoveryPasscode() {
        return getRecoveryPasscode(getPasscodeLengthValue());
    }

    public static String getRecoveryPasscode(int length) {
        return getPrivate().getString(KEY_PASSCODE + length, null);
    }

    public static void saveRecoveryPasscode(String pin, int length) {
        getPrivate().edit().putString(KEY_PASSCODE + length, pin).apply();
    }

    public static String getRecoveryPattern() {
        return getPrivate().getString(KEY_PATTERN, null);
    }

    public static void saveRecoveryPattern(String sha1) {
        getPrivate().edit().putString(KEY_PATTERN, sha1).apply();
    }

    public static boolean isStealthPattern() {
        return getDefault().getBoolean("steath_pattern", false);
    }

    public static boolean isRandomKeyboard() {
        return getDefault().getBoolean("suffle_passcode", false);
    }

    public static boolean isHapticFeedback() {
        return getDefault().getBoolean("haptic_feedback", true);
    }

    /* fingerprint unlock chosen by the user */
    public static boolean isFinger() {
        return getDefault().getBoolean("fingerlock", true);
    }

    public static void saveFinger(boolean finger) {
        getDefault().edit().putBoolean("fingerlock", finger).apply();
    }

    /**
     * Whether the device can unlock with a fingerprint: API 23 or later, the permission granted,
     * a sensor present and at least one finger enrolled.
     */
    public static boolean isFingerPrintEnable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /* alarm on wrong attempts */
    public static boolean isAlertSound() {
        return getDefault().getBoolean("alert_sound", false);
    }

    /* alarm volume in percent */
    public static int getSoundLoudness() {
        return getListValue("alert_loudness", "100");
    }

    /* wrong attempts before the alarm sounds */
    public static int getAttempt() {
        return getListValue("alert_attempt", "3");
    }

    /* seconds the alarm sounds */
    public static int getAlertTime() {
        return getListValue("alert_time", "10");
    }

    /* intruder selfie */
    public static boolean catchIntruder() {
        return getDefault().getBoolean("catch_intruder", true);
    }

    /* wrong attempts before the intruder photo is taken */
    public static int getSelfieAttempt() {
        return getListValue("intruder_attempt", "2");
    }

    /* security question, an index into R.array.pref_questions_list_titles */
    public static int getQuestionIndex() {
        return getListValue("sequestion", "0");
    }

    public static void saveQuestionIndex(int index) {
        setListValue("sequestion", index);
    }

    /**
     * The answer saved for the question at index, or "" when there is none.
     */
    public static String getUserAnswer(int index) {
        return getPrivate().getString(KEY_USER_ANSWER + index, "");
    }

    public static String getUserAnswer() {
        return getUserAnswer(getQuestionIndex());
    }

    public static void saveUserAnswer(String answer, int index) {
        getPrivate().edit().putString(KEY_USER_ANSWER + index, answer.trim()).apply();
    }

    /**
     * Locked packages, each followed by ";".
     */
    public static String getAppsList(Context context) {
        init(context);
        return getPrivate().getString(KEY_APPS_LIST, "");
    }

    public static void saveAppsList(Context context, String list) {
        init(context);
        getPrivate().edit().putString(KEY_APPS_LIST, list).apply();
    }

    public static boolean isNotificationBlocker() {
        return getPrivate().getBoolean(KEY_NOTIFICATION_BLOCKER, false);
    }

    public static void setNotificationBlocker(boolean blocker) {
        getPrivate().edit().putBoolean(KEY_NOTIFICATION_BLOCKER, blocker).apply();
    }

    public static boolean canShowNotification(Context context, boolean defaultValue) {
        init(context);
        return getDefault().getBoolean("show_notification", defaultValue);
    }

    public static void setShowNotification(Context context, boolean show) {
        init(context);
        getDefault().edit().putBoolean("show_notification", show).apply();
    }

    /* offer to lock newly installed apps */
    public static boolean isNewApps() {
        return getDefault().getBoolean("new_apps", true);
    }

    /**
     * Number of intruder photos not seen yet.
     */
    public static int getNewIntruderCount() {
        return getPrivate().getInt(KEY_NEW_INTRUDER, 0);
    }

    /**
     * true counts one more new intruder, false marks them all seen.
     */
    public static void saveNewIntruder(boolean newIntruder) {
        int count = newIntruder ? getNewIntruderCount() + 1 : 0;
        getPrivate().edit().putInt(KEY_NEW_INTRUDER, count).apply();
    }

    public static boolean isPremium() {
        return getPrivate().getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(boolean premium) {
        getPrivate().edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    public static void setPremiumPrice(String price) {
        getPrivate().edit().putString(KEY_PREMIUM_PRICE, price).apply();
    }
}
