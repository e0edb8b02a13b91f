/*
 * Decides when to show a rating prompt and a premium prompt, based on launch counts and timestamps
 * kept in the "review" SharedPreferences file, and runs the bottom-sheet rating flow.
 * shouldShowRate calls canShowRate, which updates the counters on each call, and opens the dialog
 * only when it returns true. In the dialog, a rating sends the user to feedback or to the store
 * after a thank-you pause, and "later" slides the panel away. The animating flag, linRate and
 * mRatingDialog are shared with onBackPressed, which the host activity calls so the Back key
 * closes the sheet with the same slide-out.
 */
package incredible.apps.applock.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RatingBar;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.ui.activity.LicenseActivity;
import incredible.apps.applock.ui.activity.MainActivity;

public class AppRater {
    private MainActivity mActivity;
    private BottomSheetDialog mRatingDialog;

    private RatingBar mRatingBar;

    private View linRate;
    private View btnRateNow;

    /**
     * Starts at -1 and is set by the first canShowRate call to the stored launch count plus one,
     * so a negative value means no check has run yet in this instance; onLog also reports it.
     */
    private int appCount = -1;
    /**
     * True from the start of a slide-out until its end callback, so onBackPressed can swallow Back
     * presses during the animation.
     */
    private boolean animating = false;

    /**
     * Returns true at most once per 24 hours, and only for non-premium users who have not set
     * no_buy_dialog and whose first_time is over 48 hours old; first_time is recorded by
     * canShowRate.
     */
    public boolean canShowPremium() {
        if (!PreferenceSettings.isPremium()) {
            SharedPreferences preferences = mActivity.getSharedPreferences("review", Context.MODE_PRIVATE);
            if (preferences.getBoolean("no_buy_dialog", false)) return false;
            long firstTime = preferences.getLong("first_time", 0);
            if ((System.currentTimeMillis() - firstTime) < 48 * 60 * 60 * 1000)
                return false;
            long time = preferences.getLong("last_premium_time", 0);
            // Writing last_premium_time before returning true is what enforces the one-per-day
            // limit on later calls.
            if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) {
                preferences.edit().putLong("last_premium_time", System.currentTimeMillis()).apply();
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the rate-prompt rules and always stores the incremented launch count, whether or not
     * the prompt is chosen.
     */
    private boolean canShowRate() {
        SharedPreferences preferences = mActivity.getSharedPreferences("review", Context.MODE_PRIVATE);
        // Defaulting to the current time makes the elapsed time near zero when no prompt has been
        // shown yet, so the else branch applies.
        long time = preferences.getLong("last_rate_time", System.currentTimeMillis());
        if (preferences.getLong("first_time", 0) == 0) {
            preferences.edit().putLong("first_time", System.currentTimeMillis()).apply();
        }
        int launchCount = preferences.getInt("app_launch_count", 0);
        boolean show;
        // More than a day after the last prompt, counts 2, 12, 22 and so on qualify; otherwise
        // only counts 5, 30, 55 and so on, and only on this instance's first check (appCount still
        // -1).
        if (System.currentTimeMillis() - time > DateUtils.DAY_IN_MILLIS) {
            show = launchCount % 10 == 2;
        } else {
            show = launchCount % 25 == 5 && appCount < 0;
        }

        // last_rate_time is written only when the prompt is shown, so the day window is measured
        // from the last prompt and not from the last launch.
        appCount = launchCount + 1;
        if (show) {
            preferences.edit().putLong("last_rate_time", System.currentTimeMillis())
                    .putInt("app_launch_count", appCount)
                    .apply();
            return true;
        }

        preferences.edit().putInt("app_launch_count", appCount).apply();

        return false;
    }

    public AppRater(MainActivity activity) {
        this.mActivity = activity;
    }

    public boolean shouldShowRate() {
        if (canShowRate()) {
            showRatingView();
            return true;
        }

        return false;
    }

    /**
     * Builds a fresh bottom sheet each time; the guard below stops a second sheet while one is
     * already showing.
     */
    protected final void showRatingView() {

        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            return;
        }

        mRatingDialog = new BottomSheetDialog(mActivity, R.style.AppTheme_BSDialog);
        mRatingDialog.setContentView(R.layout.dialog_bs_layout_rate);
        // Not cancelable, so the sheet closes only through startAgainAnim, from the buttons or
        // from onBackPressed.
        mRatingDialog.setCancelable(false);
        mRatingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRatingDialog.getWindow().setGravity(Gravity.BOTTOM);

        linRate = mRatingDialog.findViewById(R.id.linear_rate);
        btnRateNow = mRatingDialog.findViewById(R.id.btn_rate_now);
        // Stays disabled until the user picks a rating above zero; the b flag ignores changes made
        // by code.
        btnRateNow.setEnabled(false);
        mRatingBar = mRatingDialog.findViewById(R.id.rating_bar);
        ViewCompat.setScaleX(mRatingBar, 0.7f);
        ViewCompat.setScaleY(mRatingBar, 0.7f);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                if (b && v > 0) {
                    btnRateNow.setEnabled(true);
                }
            }
        });
        // Leaves the rating panel visible, which is the state that onBackPressed checks.
        linRate.setVisibility(View.GONE);
        linRate.setVisibility(View.VISIBLE);

        mRatingDialog.findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animating = true;
                startAgainAnim(linRate);
            }
        });

        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating is read before the bar is disabled and shrunk, and the final value is
                // carried into the delayed task.
                final float value = mRatingBar.getRating();

                mRatingDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                mRatingDialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);
                mRatingDialog.findViewById(R.id.rel_bottom).setVisibility(View.INVISIBLE);
                animating = true;
                mRatingBar.setEnabled(false);
                ViewCompat.setScaleX(mRatingBar, 0.35f);
                ViewCompat.setScaleY(mRatingBar, 0.35f);
                onLog(value);
                // Waits 2 seconds so the thank-you title is visible before the panel slides out
                // and the next screen opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAgainAnim(linRate);
                        // Ratings below 4 go to feedback, for example 3.5; ratings of 4 or more,
                        // for example 4.0, go to the store listing.
                        if (value < 4) {
                            feedback();
                        } else {
                            rates();
                        }
                    }
                }, 2000);

            }
        });

        // Clearing the field here lets the guard in showRatingView accept a new dialog and makes
        // the end-of-animation dismiss call skip an already closed sheet.
        mRatingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mRatingDialog = null;
            }
        });
        mRatingDialog.show();
    }

    /**
     * Logs the launch count, the rating as text and the premium state through the activity's
     * logEvent under review_feedback.
     */
    private void onLog(float value) {
        Bundle bundle = new Bundle();
        bundle.putInt("appcount", appCount);
        bundle.putString("rating", value + "");
        boolean premium = PreferenceSettings.isPremium();
        bundle.putString("premium", premium ? "PREMIUM" : "NOT PREMIUM");
        mActivity.logEvent("review_feedback", bundle);
    }

    /**
     * With a network connection it opens the in-app feedback screen (request 201); otherwise it
     * offers an email chooser (request 200) and quietly does nothing if that cannot start.
     */
    private void feedback() {
        if (IncAppLockApp.isNetworkAvailable(mActivity)) {
            Intent intent = new Intent(mActivity, LicenseActivity.class);
            intent.putExtra("feedback", true);
            intent.putExtra("title", "Send Feedback");
            mActivity.startActivityForResult(intent, 201);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("message/rfc822"); // Set type to "email"
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"}); // Recipients
                intent.putExtra(Intent.EXTRA_SUBJECT, "Improvement suggestions for " + mActivity.getString(R.string.app_name));  // Subject
                mActivity.startActivityForResult(Intent.createChooser(intent, "Send feedback via"), 200);
            } catch (Exception ex) {
                // no way to send feedback
            }
        }

    }

    /**
     * Tries the store app's market scheme first; if starting it throws, it opens the same listing
     * as a web page instead.
     */
    protected void rates() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        } catch (Exception ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        }
    }

    /**
     * Slides the view left by its own width over 300 ms, then hides it, dismisses the sheet and
     * drops linRate, so a later call with the null field returns at once.
     */
    private void startAgainAnim(final View view) {
        if (view == null) return;
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                animating = false;
                if (mRatingDialog != null)
                    mRatingDialog.dismiss();
                linRate = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Returns true when it consumed the Back press: during an animation it does nothing, and while
     * the sheet or panel is up it starts the slide-out; otherwise the caller handles Back.
     */
    public boolean onBackPressed() {
        if (animating) return true;

        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            startAgainAnim(linRate);
            return true;
        }

        if (linRate != null && linRate.getVisibility() == View.VISIBLE) {
            startAgainAnim(linRate);
            return true;
        }

        return false;
    }
}
