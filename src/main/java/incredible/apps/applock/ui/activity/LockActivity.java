/*
 * Shows a lock screen that checks the user by pattern, passcode or fingerprint before letting them
 * into the package named in the launch intent, or into this app when no package is given. onCreate
 * checks that a lock is set up, applies the theme and wallpaper, and picks a mode. showStyle then
 * swaps one lock widget into mFrameLock. Each widget reports back through onSuccessVerified,
 * onFailed or onForget. The fields cMode, attempt, pName and isForget hold the screen's state and
 * are saved so a recreated activity shows the same widget and failure count. The wallpaper is
 * decoded on a worker thread and cached in the static map LockerLayout.mLocalCache, and
 * non-premium users see a native ad.
 */
package incredible.apps.applock.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.appnext.core.AppnextError;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.util.SelfieTaker;
import incredible.apps.applock.widget.FingerPrintLayout;
import incredible.apps.applock.widget.ForgetPasswordLayout;
import incredible.apps.applock.widget.PasscodeLockLayout;
import incredible.apps.applock.widget.PatternLockLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LockActivity extends AppCompatActivity {

    /**
     * Set in onCreate and true only on API 23+ when both fingerprint preferences are on; when
     * false, mode 2 falls back to the passcode widget.
     */
    private boolean showFinger = false;
    /**
     * Failed verifications so far, saved across recreation; onFailed compares it with the sound,
     * exit and selfie thresholds.
     */
    private int attempt = 0;
    /**
     * Current lock mode: -1 until showStyle runs, 0 for pattern, 1 for passcode, 2 for
     * fingerprint; openPopup and takePicture read it, and it is saved under the key "type".
     */
    private int cMode = -1;
    private View mMainView;
    private FrameLayout mFrameLock;
    private FingerPrintLayout mFingerPrint;
    private PatternLockLayout mPatternLock;
    private ImageView imageMore;
    /**
     * True while the forget-password layout is on screen, so a recreated activity reopens that
     * layout instead of the lock widget.
     */
    private boolean isForget;
    private SelfieTaker selfieManager;
    /**
     * Package being unlocked: the "package" extra, or this app's own package when the extra is
     * absent.
     */
    private String pName;
    private TextView tvAppName;

    /**
     * The latest ad request; the load callback compares against it so that only this request fills
     * the frame.
     */
    private NativeAd mNativeAd;

    /**
     * Clears the ad frame before anything else, so premium users and devices below API 15 return
     * with an empty frame and no request is made.
     */
    private void initNativeAds() {
        final FrameLayout frameLayout = findViewById(R.id.ad_frame);
        frameLayout.removeAllViews();
        if (PreferenceSettings.isPremium()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) return;
        mNativeAd = new NativeAd(this, "YOUR_APPNEXT_PLACEMENT_ID");
        mNativeAd.setPrivacyPolicyPosition(1);
        mNativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                super.onAdLoaded(nativeAd);
                // A callback for an older NativeAd instance is ignored, so an earlier request
                // can't overwrite the frame.
                if (nativeAd != mNativeAd) return;
                addLayout(mNativeAd);
            }

            @Override
            public void onError(NativeAd nativeAd, AppnextError appnextError) {
                super.onError(nativeAd, appnextError);
            }
        });
        mNativeAd.loadAd(new NativeAdRequest()
                .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                .setCreativeType(NativeAdRequest.CreativeType.STATIC_ONLY));
    }

    /**
     * Replaces the ad frame content with a freshly inflated ad row, fills its text and icon from
     * the loaded ad, and registers the button, title and icon as click targets.
     */
    private void addLayout(NativeAd nativeAd) {
        FrameLayout frameLayout = findViewById(R.id.ad_frame);
        frameLayout.removeAllViews();
        View adView = getLayoutInflater().inflate(R.layout.layout_native_fan_ad, frameLayout, false);
        frameLayout.addView(adView);

        TextView title = adView.findViewById(R.id.native_ad_title);
        TextView desc = adView.findViewById(R.id.native_ad_body);
        TextView social = adView.findViewById(R.id.native_ad_social_context);
        Button action = adView.findViewById(R.id.native_ad_call_to_action);
        final ImageView icon = adView.findViewById(R.id.native_ad_icon);

        title.setText(nativeAd.getAdTitle());
        desc.setText(nativeAd.getAdDescription());
        social.setText(nativeAd.getStoreDownloads());
        action.setText(nativeAd.getCTAText());
        nativeAd.downloadAndDisplayImage(icon, nativeAd.getIconURL());

        // all of the clickable contents
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(action);
        clickableViews.add(title);
        clickableViews.add(icon);

        nativeAd.registerClickableViews(clickableViews);


        // The ad view is only bound to the NativeAd when the inflated root really is a
        // NativeAdView.
        if (adView instanceof NativeAdView) {
            nativeAd.setNativeAdView((NativeAdView) adView);
        }
    }


    /**
     * Passing 0 and 0 suppresses the exit animation, so the lock screen vanishes without a
     * transition.
     */
    @Override
    public void finish() {
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Suppresses the enter animation to match finish().
        overridePendingTransition(0, 0);
        PreferenceSettings.init(getApplicationContext());
        // A lock style of -1 means no lock has been set up yet; the app is marked enabled and the
        // welcome screen opens before any layout is inflated.
        if (PreferenceSettings.getLockStyleType() == -1) {
            PreferenceSettings.saveEnable(this, true);
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        // The theme must be initialised before initTheme and the lock widgets read its colours.
        LockThemeUtils.getInstance().init(this);

        setContentView(R.layout.activity_lock);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initNativeAds();

        mMainView = findViewById(R.id.main);
        mFrameLock = findViewById(R.id.lock_container);
        imageMore = findViewById(R.id.menu_more);
        tvAppName = findViewById(R.id.title);
        showFinger = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PreferenceSettings.isFinger() && PreferenceSettings.isFingerPrintEnable(getApplicationContext());
        // With no "package" extra, the user is opening this app itself, and the overlay service is
        // started or stopped according to the saved enable flag.
        if (getIntent().hasExtra("package")) {
            pName = getIntent().getStringExtra("package");
        } else {
            pName = getPackageName();
            OverlayService.startStop(this, PreferenceSettings.isEnable());
        }
        selfieManager = new SelfieTaker(this);
        imageMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopup(view);
            }
        });
        // The default of 2 survives only on restore when the bundle lacks "type" and fingerprint
        // is available; for example showFinger=true with no key gives fingerprint mode.
        int type = 2;
        // On a fresh start fingerprint is preferred when available, otherwise the saved style is
        // used; on restore the theme is applied first and the saved mode, attempts and package are
        // read back.
        if (savedInstanceState == null) {
            showStyle(showFinger ? 2 : PreferenceSettings.getLockStyleType());
            initTheme();
        } else {
            initTheme();
            if (savedInstanceState.containsKey("type")) {
                type = savedInstanceState.getInt("type");
            } else if (!showFinger) type = PreferenceSettings.getLockStyleType();
            if (savedInstanceState.containsKey("attempt"))
                attempt = savedInstanceState.getInt("attempt");
            if (savedInstanceState.containsKey("pname"))
                pName = savedInstanceState.getString("pname");
            // A saved isForget of true rebuilds the forget layout for the saved mode instead of
            // the lock widget.
            if (savedInstanceState.containsKey("isForget")) {
                isForget = savedInstanceState.getBoolean("isForget");
                if (isForget) {
                    onForget(type);
                } else showStyle(type);
            } else showStyle(type);
        }

    }

    /**
     * cMode is stored as "type", so the restored activity shows whichever mode the user last
     * switched to, not the default.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pname", pName);
        outState.putInt("type", cMode);
        outState.putInt("attempt", attempt);
        outState.putBoolean("isForget", isForget);
    }

    /**
     * Sets the child's scale to 0 before building the animator so the view starts invisible; both
     * axes then grow to 1 over 300 ms, overshooting slightly.
     */
    private AnimatorSet getScaleAndVisibilityAnimator(View child) {
        child.setScaleX(0);
        child.setScaleY(0);
        AnimatorSet ret = new AnimatorSet();
        ret.setDuration(300);
        ret.setInterpolator(new OvershootInterpolator());
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(child, "scaleX", 0.0f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(child, "scaleY", 0.0f, 1.0f);
        ret.playTogether(scaleXAnimator, scaleYAnimator);
        return ret;
    }

    /**
     * Builds the menu options from the current mode. Switching to passcode or pattern is offered
     * only when that recovery value exists, and fingerprint only when showFinger is set. A forget
     * entry is added only for the current pattern or passcode mode with its recovery value set.
     * Example: cMode 0 with both recovery values and no fingerprint gives "passcode" and "forget
     * pattern". An empty list shows no popup.
     */
    private void openPopup(View view) {
        List<String> list = new ArrayList<>();
        if (cMode != 1 && PreferenceSettings.getRecoveryPasscode() != null)
            list.add(getString(R.string.unlock_using_passcode));
        if (cMode != 0 && PreferenceSettings.getRecoveryPattern() != null)
            list.add(getString(R.string.unlock_using_pattern));
        if (cMode != 2 && showFinger)
            list.add(getString(R.string.unlock_using_finger));
        boolean hasForget = (cMode == 1 && PreferenceSettings.getRecoveryPasscode() != null) || (cMode == 0 && PreferenceSettings.getRecoveryPattern() != null);
        if (hasForget) {
            list.add(cMode == 0 ? getString(R.string.unlock_forget, getString(R.string.locktype_pattern)) :
                    getString(R.string.unlock_forget, getString(R.string.locktype_passcode)));
        }
        if (list.size() > 0) showPopUpMenu(cMode, view, list);
    }

    /**
     * Anchors a themed popup to the menu icon, shifted left by 80% and up by 20% of its width;
     * with a 200 px width the offsets are -160 and -40. Any exception while building or showing it
     * is swallowed, so the menu simply does not appear.
     */
    @SuppressLint("NewApi")
    private void showPopUpMenu(final int type, View view, final List<String> items) {
        try {
            final int textColor = LockThemeUtils.getInstance().getMenuTextColor();
            final int menuBgColor = LockThemeUtils.getInstance().getMenuBgColor();
            final int popupWidth = getResources().getDimensionPixelSize(R.dimen.lock_menu_pop_width);
            final ListPopupWindow popup = new ListPopupWindow(this);
            popup.setAnchorView(view);
            popup.setWidth(popupWidth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                popup.setDropDownGravity(Gravity.LEFT);
            popup.setHorizontalOffset(-(int) (popupWidth * 0.8f));
            popup.setVerticalOffset(-(int) (popupWidth * 0.2f));
            popup.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_row_popup, android.R.id.text1, items) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    // Each row is recoloured with the theme's menu colours; the cast requires
                    // layout_row_popup's text1 view to be the row itself.
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view).setTextColor(textColor);
                    view.setBackgroundColor(menuBgColor);
                    return view;
                }
            });
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view1, int position, long id) {
                    // Items are matched by their label text; any label that is not one of the
                    // three switch entries is treated as the forget entry, using the mode captured
                    // when the popup opened.
                    if (items.get(position).equals(getString(R.string.unlock_using_passcode)))
                        showStyle(1);
                    else if (items.get(position).equals(getString(R.string.unlock_using_pattern)))
                        showStyle(0);
                    else if (items.get(position).equals(getString(R.string.unlock_using_finger)))
                        showStyle(2);
                    else onForget(type);
                    popup.dismiss();
                }
            });
            popup.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the application object to stop; any exception, including a failed cast, is ignored so
     * unlocking continues.
     */
    private void stop() {
        try {
            ((IncAppLockApp) getApplication()).stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * While the alert sound is enabled, volume-down is consumed (returns true) so the user can't
     * lower the alarm volume; every other key takes the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (PreferenceSettings.isAlertSound() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            ;
        else return super.onKeyDown(keyCode, event);
        return true;
    }

    // 0 = pattern, 2 = fingerprint, anything else = passcode
    private void showStyle(int cMode) {
        // Clearing the frame first keeps only one lock widget in mFrameLock; note that cMode
        // stores the requested value even when mode 2 falls back to the passcode widget.
        stopFinger();
        if (cMode == 0)
            initPattern();
        else if (cMode == 2 && showFinger)
            initFingerPrint();
        else
            initPin();
        // onForget hides the menu icon, so it is made visible again whenever a lock widget is
        // shown.
        imageMore.setVisibility(View.VISIBLE);
        this.cMode = cMode;
    }

    /**
     * Sets the title to the locked package's app name and paints each bar, the window and the menu
     * icon with theme colours, then loads the wallpaper.
     */
    private void initTheme() {
        final String appName = AppListHelper.getInstance().getAppName(this, pName);
        tvAppName.setText(appName);
        tvAppName.setTextColor(LockThemeUtils.getInstance().getLockNameTextColor());
        imageMore.setColorFilter(LockThemeUtils.getInstance().getMenuColor(), PorterDuff.Mode.SRC_ATOP);
        mMainView.setBackgroundColor(LockThemeUtils.getInstance().getLockWindowColor());
        mFrameLock.setBackgroundColor(LockThemeUtils.getInstance().getLockBottomBarColor());
        findViewById(R.id.lock_top_container).setBackgroundColor(LockThemeUtils.getInstance().getLockTopBarColor());
        findViewById(R.id.toolbar).setBackgroundColor(LockThemeUtils.getInstance().getLockActionBarColor());
        loadWallpaper();

    }

    /**
     * Loads the themed wallpaper into the background view. In landscape the landscape file is used
     * when one exists. The cache key is the file's parent folder plus "_" and the orientation,
     * e.g. "<folder>_2" in landscape. A cached bitmap that is still live is reused directly. With
     * no wallpaper file the view is cleared and hidden.
     */
    private void loadWallpaper() {
        ImageView background = findViewById(R.id.bg_lock);
        File imgFile = LockThemeUtils.getInstance().getWallpaperPath();
        if (imgFile != null) {
            int maxHeight = background.getHeight();
            int maxWidth = background.getWidth();
            final int orientation = getResources().getConfiguration().orientation;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                File imgFileLand = LockThemeUtils.getInstance().getWallpaperPathLand();
                if (imgFileLand != null) imgFile = imgFileLand;
            }
            String key = imgFile.getParentFile().getAbsolutePath() + "_" + orientation;
            if (LockerLayout.mLocalCache.containsKey(key)) {
                Bitmap bitmap = LockerLayout.mLocalCache.get(key);
                if (bitmap != null && !bitmap.isRecycled()) {
                    background.setImageBitmap(bitmap);
                    return;
                }
            }
            // In onCreate the view is not laid out yet and reports 0, so the display size is used
            // as the target instead.
            if (maxWidth == 0 || maxHeight == 0) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                maxWidth = metrics.widthPixels;
                maxHeight = metrics.heightPixels;
            }
            startLoadImage(imgFile, orientation, background, maxWidth, maxHeight);
        } else {
            background.setImageBitmap(null);
            background.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Bound to the main looper so decoded bitmaps are applied to views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;

    /**
     * Creates a one-task executor per call; shutdown right after submit lets its thread end once
     * the decode finishes. The file is decoded at full size off the main thread. The
     * scale-and-crop to w×h and all cache changes then run on the main thread.
     */
    public void startLoadImage(final File file, final int orientation, final ImageView imageView, final int w, final int h) {
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                InputStream stream = null;
                try {
                    stream = new FileInputStream(file);
                    final Bitmap result = BitmapFactory.decodeStream(stream);
                    if (result != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // OPTIONS_RECYCLE_INPUT frees the full-size decode once the w×h
                                // thumbnail is made, so only the thumbnail is kept.
                                final Bitmap bitmap = ThumbnailUtils.extractThumbnail(result, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                imageView.setImageBitmap(bitmap);
                                // Every cached bitmap whose key is from a different folder is
                                // recycled and removed; entries from the same folder stay, e.g.
                                // the other orientation of the same wallpaper.
                                Iterator<Map.Entry<String, Bitmap>> iterator = LockerLayout.mLocalCache.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, Bitmap> entry = iterator.next();
                                    if (!entry.getKey().startsWith(file.getParentFile().getAbsolutePath() + "_")) {
                                        Bitmap b = entry.getValue();
                                        if (b != null && !b.isRecycled()) b.recycle();
                                        iterator.remove();
                                    }
                                }
                                LockerLayout.mLocalCache.put(file.getParentFile().getAbsolutePath() + "_" + orientation, bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // Any decode or file error skips the post and leaves the ImageView as it was;
                    // the stream is closed either way.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        mExecutor.shutdown();
    }


    /**
     * Builds a new fingerprint widget each time; a match unlocks and an error counts as a failed
     * attempt.
     */
    private void initFingerPrint() {
        mFingerPrint = new FingerPrintLayout(this);
        mFrameLock.addView(mFingerPrint);
        mFingerPrint.setListener(new FingerPrintLayout.IUnlockListener() {
            @Override
            public void onSuccess() {
                onSuccessVerified();
            }

            @Override
            public void error() {
                onFailed();
            }
        });
    }

    /**
     * The pattern view is created once and reset when reused, then added back to the frame with a
     * fresh listener and set to the unlock stage.
     */
    private void initPattern() {
        if (mPatternLock == null) mPatternLock = new PatternLockLayout(this, true);
        else
            mPatternLock.reset();
        mFrameLock.addView(mPatternLock);
        mPatternLock.setListener(new PatternLockLayout.IOnPatternListener() {
            @Override
            public void onPatternWrong(PatternLockLayout.Stage stage) {
                onFailed();
            }

            @Override
            public void onPatternSuccess(PatternLockLayout.Stage stage, List<BaseLockPatternView.Cell> pattern) {
                onSuccessVerified();
            }
        });
        mPatternLock.updateStage(PatternLockLayout.Stage.UNLOCK);
        mPatternLock.initPref();
    }

    /**
     * A new passcode widget is built in verify mode; only a success in MODE_VERIFY unlocks, and
     * cancelling sends the user to the home screen.
     */
    private void initPin() {
        PasscodeLockLayout passcode = new PasscodeLockLayout(this, true);
        mFrameLock.addView(passcode);
        passcode.setListener(new PasscodeLockLayout.IPasscodeListener() {
            @Override
            public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
                onFailed();
            }

            @Override
            public void onPasscodeCancel() {
                onFinish();
            }

            @Override
            public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
                if (mode == PasscodeLockLayout.MODE.MODE_VERIFY)
                    onSuccessVerified();
            }
        });
        passcode.init(PasscodeLockLayout.MODE.MODE_VERIFY);
    }

    /**
     * Stops the app-level component, then broadcasts the unlocked package to this app only via
     * setPackage. When the unlocked package is this app, it opens either the themes screen (if
     * "open_theme" was passed) or MainActivity on top of the task. The lock screen finishes in
     * every case.
     */
    public void onSuccessVerified() {
        stop();
        sendBroadcast(new Intent().setAction("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package", pName).setPackage(getPackageName()));
        if (pName == null || pName.equals(getPackageName())) {
            if (getIntent().hasExtra("open_theme")) {
                final Intent intent = new Intent("incredible.apps.applock.ACTION_OPEN_THEMES");
                intent.setPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            } else
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("show_ads", true));
        }
        finish();
    }

    /**
     * Fingerprint has no recovery flow, so mode 2 is mapped to the saved lock style before the
     * forget layout is built. On success the reset screen opens for that type; on cancel the same
     * lock mode is shown again.
     */
    public void onForget(int type) {
        imageMore.setVisibility(View.INVISIBLE);
        stopFinger();
        if (type == 2)
            type = PreferenceSettings.getLockStyleType();
        isForget = true;
        ForgetPasswordLayout forgetPin = new ForgetPasswordLayout(this);
        mFrameLock.addView(forgetPin);
        final int finalType = type;
        forgetPin.setMode(type);
        forgetPin.setListener(new ForgetPasswordLayout.IOnForgetListener() {
            @Override
            public void onSuccess() {
                isForget = false;
                stop();
                finish();
                SetLockActivity.startIntentForReset(LockActivity.this, finalType);
            }

            @Override
            public void onCancel() {
                isForget = false;
                showStyle(finalType);
            }
        });
    }

    /**
     * Every failure increments attempt and prepares the selfie helper. Once attempt reaches the
     * configured limit, attempts up to 4 play the alarm (if enabled) and attempt 5 or more leaves
     * to the home screen. Example: limit 3 sounds on attempts 3 and 4 and exits on 5; limit 6
     * exits on 6.
     */
    public void onFailed() {
        attempt++;
        selfieManager.init();
        if (attempt >= PreferenceSettings.getAttempt()) {
            if (attempt > 4) onFinish();
            else if (PreferenceSettings.isAlertSound())
                playSound(PreferenceSettings.getSoundLoudness());
        }
        // Selfies are taken only from the selfie threshold through attempt 4; e.g. a threshold of
        // 2 captures on attempts 2, 3 and 4.
        if (attempt <= 4 && attempt >= PreferenceSettings.getSelfieAttempt() && PreferenceSettings.catchIntruder())
            takePicture();
    }


    /**
     * Records the time, the package (falling back to this app's own), the current mode and the
     * optional "activity" extra, then hands this record to the selfie helper before asking it to
     * take the picture.
     */
    private void takePicture() {
        final Intruder intruder = new Intruder();
        intruder.setTime(System.currentTimeMillis());
        intruder.setPackageName(pName != null ? pName : getPackageName());
        intruder.setPassType(cMode);
        if (selfieManager != null) {
            if (getIntent().hasExtra("activity")) intruder.setActivity(getIntent().getStringExtra("activity"));
            selfieManager.mIntruder = intruder;
            selfieManager.takePicture();
        }
    }

    /**
     * Releases the fingerprint widget and the selfie helper before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (mFingerPrint != null) mFingerPrint.destroy();
        if (selfieManager != null) selfieManager.release();
        stopFinger();
        super.onDestroy();
    }

    /**
     * Destroys and drops the fingerprint widget, then empties the lock frame, which removes
     * whatever widget was in it, not just the fingerprint one.
     */
    private void stopFinger() {
        if (mFingerPrint != null) {
            mFingerPrint.destroy();
            mFingerPrint = null;
        }
        if (mFrameLock != null)
            mFrameLock.removeAllViews();
    }

    /**
     * Handles configuration changes the activity does not recreate for, resetting any pattern
     * being drawn.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPatternLock != null) mPatternLock.reset();
    }

    /**
     * Back never returns to the locked app; it goes to the launcher like a cancel.
     */
    @Override
    public void onBackPressed() {
        onFinish();
    }

    /**
     * Starts the launcher as a new task and finishes, so the user lands on the home screen instead
     * of the app behind the lock.
     */
    private void onFinish() {
        Intent startMain = new Intent();
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
    }

    /**
     * Alarm playback is done by the application object at the given loudness.
     */
    private void playSound(int loudness) {
        ((IncAppLockApp) getApplication()).playSound(loudness);
    }
}
