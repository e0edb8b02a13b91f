/*
 * String constants naming analytics events and their parameter keys, so every caller logging an
 * event uses one shared spelling for names and keys.
 */
package incredible.apps.applock.util;

public interface AnalyticsHandler {
    String EVENT_APPLIED = "theme_applied";
    String EVENT_DOWNLOAD = "download_theme";
    String EVENT_LOCK = "lock_app_toggle";
    String EVENT_PURCHASE = "purchase_item";
    String EVENT_REVIEW = "review_feedback";
    String KEY_KEY = "key_id";
    String KEY_NAME = "name";
    String KEY_PREMIUM = "premium";
    String KEY_STATE = "state";
}
