/*
 * Shows an Appnext banner and interstitial to users who are not premium, and paces interstitials
 * with a static timestamp shared by all instances. The constructor adds the banner, preloads an
 * interstitial that reloads after each close, and schedules the first show. The hosting activity
 * must forward onResume, onPause and onDestroy, so that the Handler runnable is re-posted on
 * resume and removed when the activity pauses or goes away.
 */
package incredible.apps.applock.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.base.Appnext;
import com.appnext.core.AppnextError;
import com.appnext.core.callbacks.OnAdClosed;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.util.PreferenceSettings;

public class AdHelper {


    private final Activity activity;
    private Interstitial mInterstitialAd;
    private BannerView mAdView;
    private LinearLayout linearLayout;
    /**
     * Set in the constructor so that the first onResume does not schedule a second show on top of
     * the one already posted.
     */
    private boolean first = false;
    private Handler mHandler = new Handler();

    static final long MIN_AD_INTERVAL = 30 * 1000;
    static final long RESUME_AD_INTERVAL = 90*1000;
    /**
     * Static and initialised at class load, so showAdOnTime refuses for the first 30 seconds after
     * that and across activities after any show.
     */
    private static long lastAdTime = System.currentTimeMillis();

    public AdHelper(final Activity activity) {
        this.activity = activity;
        linearLayout = activity.findViewById(R.id.layout_ads);
        // Premium users get the ad container hidden and both ad objects left null; later methods
        // check isPremium or null before using them.
        if (PreferenceSettings.isPremium()) {
            View v = activity.findViewById(R.id.layout_ad);
            if (v != null)
                v.setVisibility(View.GONE);
            return;
        } else {
            first = true;
            if (linearLayout != null) {

                mAdView = new BannerView(activity);

                mAdView.setBannerSize(BannerSize.BANNER);
                mAdView.setPlacementId("YOUR_APPNEXT_PLACEMENT_ID");
                loadAds();
                // The first interstitial attempt runs 30 seconds after creation, and only when the
                // banner container exists.
                mHandler.postDelayed(mRunnable, MIN_AD_INTERVAL);
            }


            mInterstitialAd = new Interstitial(activity, "YOUR_APPNEXT_PLACEMENT_ID");
            mInterstitialAd.setOnAdClosedCallback(new OnAdClosed() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        }
    }

    /**
     * Updates lastAdTime only when an ad was actually shown; nothing re-posts this runnable, so
     * the next attempt waits for onResume.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (showAdOrSkip()) {
                lastAdTime = System.currentTimeMillis();
            }
        }
    };


    public static void init(Application application) {
        Appnext.init(application);
    }


    private void loadAds() {
        if (PreferenceSettings.isPremium())
            return;
        // The banner is added only once (empty container) and only online, so onResume retries if
        // the device was offline before.
        if (IncAppLockApp.isNetworkAvailable(activity) && linearLayout.getChildCount() == 0) {
            linearLayout.addView(mAdView);
            final View v = activity.findViewById(R.id.layout_ad);
            if (v != null)
                v.setVisibility(View.GONE);
            mAdView.setBannerListener(new BannerListener() {

                @Override
                public void onError(AppnextError error) {
                    super.onError(error);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                }

            });
            mAdView.loadAd(new BannerAdRequest());
        }
    }

    private void requestNewInterstitial() {
        mInterstitialAd.loadAd();
    }


    /**
     * Example: with the last ad at t, a call at t+20s returns false, while a call at t+31s with a
     * loaded ad shows it and resets the timer.
     */
    public boolean showAdOnTime() {
        if (PreferenceSettings.isPremium()) return false;
        if (System.currentTimeMillis() - lastAdTime < MIN_AD_INTERVAL) {
            return false;
        }
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) {
            mInterstitialAd.showAd();
            lastAdTime=System.currentTimeMillis();
            return true;
        }

        return false;
    }

    /**
     * Ignores the timer and does not touch lastAdTime; pacing is left to the caller.
     */
    public boolean showAdOrSkip() {
        if (PreferenceSettings.isPremium()) return false;

        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) {
            mInterstitialAd.showAd();
            return true;
        }

        return false;
    }


    public void onPause() {
        mHandler.removeCallbacks(mRunnable);
    }

    public void onResume() {

        if (mAdView != null) {
            loadAds();
        }
        if (first) {
            first = false;
            return;
        }
        mHandler.removeCallbacks(mRunnable);

        // Example: 40 s since the last ad posts the runnable after 50 s, while 100 s posts it
        // immediately.
        long diffTime = System.currentTimeMillis()-lastAdTime;

        if (diffTime < RESUME_AD_INTERVAL) {
            mHandler.postDelayed(mRunnable, RESUME_AD_INTERVAL - diffTime);
        } else {
            mHandler.post(mRunnable);
        }
    }


    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        mHandler.removeCallbacks(mRunnable);
    }
}
