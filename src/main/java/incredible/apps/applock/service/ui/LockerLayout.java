/*
 * Draws a full-screen lock overlay that the app-lock service places in the window manager over a
 * locked app until the user unlocks it. The constructor attaches the view hidden, builds the UI
 * through setupUi and picks an unlock mode. show() with extras makes it visible and resets state;
 * null extras or hide() hide it and release resources through destroy(). onModeChange swaps a
 * pattern, passcode or fingerprint widget into the lock container and rebuilds the overflow menu.
 * Each widget reports success to lockService.onSuccess and failures to onFailed, which counts
 * attempts, alerts, captures an intruder photo or closes the lock, while wallpapers are decoded
 * off the main thread into a static cache.
 */
package incredible.apps.applock.service.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.ui.FingerPrintActivity;
import incredible.apps.applock.ui.activity.SetLockActivity;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.util.SelfieTaker;
import incredible.apps.applock.widget.FingerPrintLockLayout;
import incredible.apps.applock.widget.ForgetPasswordLayout;
import incredible.apps.applock.widget.PasscodeLockLayout;
import incredible.apps.applock.widget.PatternLockLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LockerLayout extends FrameLayout {

    /**
     * Shared by all instances and keyed "<wallpaper folder path>_<orientation>", for example
     * "/t1_1" for portrait and "/t1_2" for landscape; loading a new wallpaper evicts and recycles
     * entries whose key does not start with the new folder's prefix.
     */
    public static Map<String, Bitmap> mLocalCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(2));
    private final WindowManager mWindowManager;
    private final SelfieTaker selfieTaker;
    private final LockService lockService;
    private final boolean showFinger;
    private TextView txtAppName;
    private PatternLockLayout mPatternLock;
    private FingerPrintLockLayout mFingerPrint;
    private PasscodeLockLayout mPinLock;
    private FrameLayout mFrameLock;
    private ListPopupWindow mPopup;
    /**
     * Failed unlock attempts since the last reset(); onFailed compares it with the preference
     * thresholds, and reloadAll carries it across rebuilds.
     */
    private int attempt = 0;
    /**
     * Configuration orientation the current view tree was built for; show() and
     * onOrientationChanged compare it with the live configuration to decide whether to rebuild.
     */
    private int orientation;
    /**
     * Whether fingerprint unlock is offered; set in setupUi and reset(), and always false while
     * the locked package is the system UI.
     */
    private boolean finger = false;
    /**
     * True while the forgot-password layout replaces the lock widget; it is passed to getViewParam
     * and makes reset() rebuild the widget.
     */
    private boolean isForget = false;
    /**
     * One of the MODE_* constants, or -1, which tells reset() to rebuild and onModeChange to fall
     * back to the stored style.
     */
    private int cMode = MODE_PATTERN;
    /**
     * Whether the window manager accepted this view; updateViewLayout is skipped in reloadAll and
     * resetView while false.
     */
    private boolean added = false;
    private String activityName;
    private String pName;
    /**
     * Extras from the last show(); handed back to lockService.onSuccess and re-applied by
     * reloadAll so the app name survives a rebuild.
     */
    private Bundle mBundle = null;
    private boolean isVisible = false;

    /**
     * Main-thread handler that brings bitmaps decoded on the executor thread back to the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private NativeAd mNativeAd;
    private View mRootView;
    private ExecutorService mExecutor;

    /**
     * Looks up the platform status bar dimension by name and returns 0 when the resource is
     * missing or the lookup throws, so callers can apply the result without further checks.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        try {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                //status bar height
                height = resources.getDimensionPixelSize(id);
            }
        } catch (Exception ignored) {
        }

        return height;
    }

    public LockerLayout(LockService lockService) {
        super(lockService);
        // Preferences must be ready before the fingerprint and lock-style reads below.
        PreferenceSettings.init(lockService.getApplicationContext());
        this.lockService = lockService;
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mWindowManager = (WindowManager) lockService.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        selfieTaker = new SelfieTaker(this.lockService);
        // Fingerprint is offered only above Android 5.1 (API 23 and up) and only when enabled in
        // preferences.
        this.showFinger = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && PreferenceSettings.isFingerPrintEnable(lockService.getApplicationContext());
        pName = this.lockService.getPackageName();
        this.isVisible = false;
        this.attempt = 0;
        this.orientation = this.lockService.getResources().getConfiguration().orientation;
        // Starts hidden but attached at once, so later show() and hide() calls only switch
        // visibility and swap widgets.
        setVisibility(GONE);
        try {
            // If addView throws, added stays false and later layout updates are skipped.
            mWindowManager.addView(this, LockService.getViewParam(getContext(), orientation, false));
            added = true;
        } catch (Exception ignore) {

        }
        setBackgroundColor(Color.BLACK);
        setupUi();
        // finger was just computed by setupUi, so fingerprint wins over the stored lock style when
        // it is offered.
        onModeChange(finger ? MODE_FINGERPRINT : PreferenceSettings.getLockStyleType());

    }

    private void setupUi() {
        // The whole tree is re-inflated, so the fingerprint listener is stopped and the reference
        // dropped first; otherwise the old widget would keep listening after it leaves the screen.
        removeAllViews();
        if (mFingerPrint != null) {
            mFingerPrint.stopListener();
            mFingerPrint = null;
        }

        mRootView = LayoutInflater.from(lockService).inflate(R.layout.service_lock, this, true);
        this.finger = showFinger && PreferenceSettings.isFinger();
        mFrameLock = mRootView.findViewById(R.id.lock_container);
        txtAppName = mRootView.findViewById(R.id.tv_appname);
        // Recorded here so every rebuild, such as one after rotation, brings the field back in
        // line with the live configuration.
        orientation = lockService.getResources().getConfiguration().orientation;
        int statusbar = getStatusBarHeight(getContext());
        // Pads the main container by the status bar height on KitKat and later, so the top bar
        // starts below the status bar.
        if (statusbar >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View parent = mRootView.findViewById(R.id.main);
            parent.setPadding(0, statusbar, 0, 0);
        }

        // This second computation is the one that stands; it keeps fingerprint off for the system
        // UI package, which the lock labels as the recents screen.
        this.finger = showFinger && PreferenceSettings.isFinger() && !"com.android.systemui".equals(pName);
        initTheme();
        // Runs last because it needs mRootView and the orientation set above.
        loadWallpaper();
    }

    /**
     * Rebuilds everything while keeping progress: for example, after a rotation with 2 failed
     * attempts in passcode mode, the new tree is still in passcode mode with attempt 2. The order
     * matters: setupUi clears the views, init refills the app name from mBundle, and onModeChange
     * installs the widget into the new container.
     */
    private void reloadAll(int cMode, int attempt) {
        setupUi();
        this.attempt = attempt;
        if (mBundle != null)
            init(mBundle);

        // switch to desired mode
        onModeChange(cMode);

        if (added)
            mWindowManager.updateViewLayout(this, LockService.getViewParam(getContext(), this.orientation, isForget));
        initNativeAds();
    }

    private void initTheme() {
        mRootView.findViewById(R.id.lock_top_container).setBackgroundColor(LockThemeUtils.getInstance().getLockTopBarColor());
        mFrameLock.setBackgroundColor(LockThemeUtils.getInstance().getLockBottomBarColor());
        Typeface appNameFont = LockThemeUtils.getInstance().getAppNameTypeFace();
        if (appNameFont != null)
            txtAppName.setTypeface(appNameFont);
        txtAppName.setTextColor(LockThemeUtils.getInstance().getLockNameTextColor());
        mRootView.findViewById(R.id.topbar).setBackgroundColor(LockThemeUtils.getInstance().getLockActionBarColor());
        mRootView.setBackgroundColor(LockThemeUtils.getInstance().getLockWindowColor());
    }

    public void onOrientationChanged(Configuration configuration) {
        // Rebuilds only when attached and the orientation really changed, so repeated
        // configuration callbacks with the same orientation cost nothing.
        if (this.added && orientation != configuration.orientation) {
            reloadAll(this.cMode, attempt);
        }
    }

    public void removeFromWindow() {
        try {
            // Releases the ad, the camera helper and the listeners before detaching; if detaching
            // throws, the exception is swallowed and the fields keep their values.
            destroy();
            this.mWindowManager.removeViewImmediate(this);
            this.added = false;
            mFingerPrint = null;
            mPatternLock = null;
        } catch (Exception ignore) {
        }

    }

    /**
     * Recycles every cached bitmap and then empties the cache, so any ImageView still showing one
     * must be cleared first, as loadWallpaper does.
     */
    private void clearBitmaps() {
        for (Map.Entry<String, Bitmap> e : mLocalCache.entrySet()) {
            Bitmap b = e.getValue();
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        mLocalCache.clear();
    }

    public void resetMode() {
        // Applies a changed lock-style preference only while the lock is on screen; a hidden lock
        // picks it up in reset() on the next show().
        if (this.isVisible) {
            int mode = PreferenceSettings.getLockStyleType();
            if (mode != this.cMode) {
                onModeChange(mode);
            }
        }
    }

    private void resetView(int cMode) {
        if (added) {
            reloadAll(cMode, attempt);
        }
    }

    public void show(@Nullable Bundle extras) {
        // If the device rotated while the lock was hidden, the tree is rebuilt now, and cMode -1
        // makes the reset() below install a fresh widget.
        if (this.orientation != lockService.getResources().getConfiguration().orientation) {
            setupUi();
            this.cMode = -1;
            try {
                mWindowManager.updateViewLayout(this, LockService.getViewParam(getContext(), orientation, false));
            } catch (Exception ignore) {
            }
        }
        this.mBundle = extras;
        if (mBundle != null) {
            init(mBundle);
            // Only the first show() after a hide resets attempts, mode, wallpaper and ad; a
            // repeated show() while visible just refreshes the package and app name from the new
            // extras.
            if (!isVisible) {
                this.isVisible = true;
                setVisibility(VISIBLE);
                reset();
            }
        } else {
            // Null extras mean there is nothing to lock, so the overlay hides instead.
            hide();
        }

    }

    public void hide() {
        setVisibility(GONE);
        destroy();
    }

    private void init(Bundle extras) {
        // Without a package key the lock shows this app's own package; the activity name is
        // cleared so a previous value cannot leak into an intruder record.
        if (extras != null && extras.containsKey(PACKAGE_NAME))
            this.pName = extras.getString(PACKAGE_NAME);
        else
            this.pName = getContext().getPackageName();

        if (extras != null && extras.containsKey(ACTIVITY_NAME))
            this.activityName = extras.getString(ACTIVITY_NAME);
        else
            this.activityName = null;

        // The system UI package gets the recents label instead of a looked-up app name.
        String appName = this.pName.equals("com.android.systemui") ?
                getContext().getString(R.string.app_recent) :
                AppListHelper.getInstance().getAppName(getContext(), this.pName);

        txtAppName.setText(appName);
    }

    private void reset() {
        // Each showing starts a fresh failure count.
        attempt = 0;
        int mode = PreferenceSettings.getLockStyleType();
        // When fingerprint is offered and chosen in preferences, it overrides the stored lock
        // style.
        if (showFinger) {
            this.finger = showFinger && PreferenceSettings.isFinger() && !"com.android.systemui".equals(pName);
            if (finger)
                mode = MODE_FINGERPRINT;
        }

        // Rebuilds the widget when the mode changed, is unknown (-1), or the forgot-password
        // layout is still showing; otherwise the existing widget is reused and only reset below.
        if (mode != this.cMode || this.cMode == -1 || isForget) {
            onModeChange(mode);
        }
        if (this.cMode == MODE_PATTERN && mPatternLock != null) {
            mPatternLock.reset();
        }

        // The fingerprint listener stopped by destroy() on hide is restarted here for a reused
        // widget.
        if (this.cMode == MODE_FINGERPRINT && mFingerPrint != null) {
            mFingerPrint.startListener(LockerLayout.this);
        }
        // Wallpaper and ad are refreshed on every showing, so theme changes made while the lock
        // was hidden appear.
        loadWallpaper();
        initNativeAds();
    }

    /**
     * Switches the lock container to the widget for the given mode and rebuilds the overflow menu
     * to match.
     */
    public synchronized void onModeChange(int mode) {
        // Stops any running fingerprint listener, so only the widget for the new mode reacts to
        // input.
        if (mFingerPrint != null)
            mFingerPrint.stopListener();
        isForget = false;
        mRootView.findViewById(R.id.lock_top_container).setVisibility(VISIBLE);
        this.cMode = mode;
        // -1 resolves to the stored style, or to fingerprint when it is offered.
        if (cMode == -1) {
            cMode = PreferenceSettings.getLockStyleType();
            if (finger) cMode = MODE_FINGERPRINT;
        }
        if (cMode == MODE_PATTERN) {
            initPattern();
        } else if (cMode == MODE_PASSCODE) {
            initPin();
        } else if (cMode == MODE_FINGERPRINT) {
            initFingerPrint();
        }
        // The menu offers each other mode that has a stored recovery value, fingerprint when
        // offered, and a forget entry for the current pattern or passcode. For example, in
        // passcode mode with both recovery values set and fingerprint offered, it lists unlock
        // with pattern, unlock with fingerprint and forget passcode.
        final List<String> items = new ArrayList<>();

        if (cMode != MODE_PASSCODE && PreferenceSettings.getRecoveryPasscode() != null) {
            items.add(lockService.getString(R.string.unlock_using_passcode));
        }

        if (cMode != MODE_PATTERN && PreferenceSettings.getRecoveryPattern() != null) {
            items.add(lockService.getString(R.string.unlock_using_pattern));
        }

        if (cMode != MODE_FINGERPRINT && finger) {
            items.add(lockService.getString(R.string.unlock_using_finger));
        }

        final boolean canRecover = cMode == MODE_PASSCODE && PreferenceSettings.getRecoveryPasscode() != null ||
                cMode == MODE_PATTERN && PreferenceSettings.getRecoveryPattern() != null;

        if (canRecover) {
            items.add(cMode == MODE_PATTERN ? lockService.getString(R.string.unlock_forget, lockService.getString(R.string.locktype_pattern)) : lockService.getString(R.string.unlock_forget, lockService.getString(R.string.locktype_passcode)));
        }

        // The layout may lack the menu icon; then the menu is skipped.
        ImageView overflowMenu = findViewById(R.id.lock_overflow_menu);
        if (overflowMenu == null)
            return;
        if (items.size() > 0) {

            overflowMenu.setColorFilter(LockThemeUtils.getInstance().getMenuColor(), PorterDuff.Mode.SRC_ATOP);
            overflowMenu.setVisibility(VISIBLE);
            overflowMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the cMode field at click time, so the forget entry acts on the mode
                    // current when the menu opens.
                    showPopUpMenu(cMode, v, items);
                }
            });
        } else
            overflowMenu.setVisibility(INVISIBLE);
    }

    /**
     * The fingerprint widget is created once and reused across mode switches, with only its theme
     * refreshed; setupUi drops it when the tree is rebuilt.
     */
    private void initFingerPrint() {
        mFrameLock.removeAllViews();
        if (mFingerPrint == null)
            mFingerPrint = new FingerPrintLockLayout(lockService);
        else
            mFingerPrint.initTheme();
        mFrameLock.addView(mFingerPrint);
        mFingerPrint.setListener(new FingerPrintLockLayout.IUnlockListener() {
            @Override
            public void onSuccess() {
                stop();
                lockService.onSuccess(mBundle);
            }

            @Override
            public void error() {
                // A late error from the sensor after the user switched to another mode is ignored
                // and is not counted as a failed attempt.
                if (cMode == MODE_FINGERPRINT)
                    onFailed();
            }
        });
    }

    /**
     * A new pattern widget is built on every switch; the UNLOCK stage makes it check input against
     * the saved pattern.
     */
    private void initPattern() {
        mFrameLock.removeAllViews();
        mPatternLock = new PatternLockLayout(getContext(), true);
        mFrameLock.addView(mPatternLock);
        mPatternLock.setListener(new PatternLockLayout.IOnPatternListener() {
            @Override
            public void onPatternWrong(PatternLockLayout.Stage s) {
                onFailed();
            }

            @Override
            public void onPatternSuccess(PatternLockLayout.Stage s, List<BaseLockPatternView.Cell> newPattern) {
                stop();
                lockService.onSuccess(mBundle);
            }
        });
        mPatternLock.updateStage(PatternLockLayout.Stage.UNLOCK);
        mPatternLock.initPref();
    }

    /**
     * A new passcode widget is built in verify mode on every switch.
     */
    private void initPin() {
        mFrameLock.removeAllViews();
        mPinLock = new PasscodeLockLayout(lockService, true);
        mFrameLock.addView(mPinLock);
        mPinLock.setListener(new PasscodeLockLayout.IPasscodeListener() {
            @Override
            public void onPasscodeSuccess(PasscodeLockLayout.MODE s) {
                stop();
                lockService.onSuccess(mBundle);
            }

            @Override
            public void onPasscodeWrong(PasscodeLockLayout.MODE s) {
                onFailed();
            }

            @Override
            public void onPasscodeCancel() {
                // Cancelling goes straight to the service's failure path without counting an
                // attempt or taking a photo.
                lockService.onFailed();
            }
        });
        mPinLock.init(PasscodeLockLayout.MODE.MODE_VERIFY);
    }

    /**
     * The mode values also go into preferences through getLockStyleType and into
     * Intruder.setPassType, so the numbers must stay as they are.
     */
    private static final int MODE_PATTERN = 0;
    private static final int MODE_PASSCODE = 1;
    private static final int MODE_FINGERPRINT = 2;
    private static final String PACKAGE_NAME = "package";
    private static final String ACTIVITY_NAME = "activity";

    /**
     * Replaces the lock widget with the recovery screen for the given mode and hides the top
     * container. On success, the lock closes through lockService.onFailed, the mode widget is
     * restored, and SetLockActivity opens so a new credential can be set. On cancel, the whole
     * tree is rebuilt in that mode.
     */
    public void onForget(final int type) {
        mFrameLock.removeAllViews();

        isForget = true;
        ForgetPasswordLayout layout = new ForgetPasswordLayout(getContext());
        // Only portrait gets the extra top margin; landscape has less height to spare.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            layout.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin), 0, 0);
        mFrameLock.addView(layout);
        layout.setMode(type);
        mRootView.findViewById(R.id.lock_top_container).setVisibility(GONE);
        layout.setListener(new ForgetPasswordLayout.IOnForgetListener() {
            @Override
            public void onSuccess() {
                isForget = false;
                stop();
                lockService.onFailed();
                onModeChange(type);
                SetLockActivity.startIntentForReset(getContext(), type);
            }

            @Override
            public void onCancel() {
                isForget = false;
                resetView(type);
            }
        });
    }

    /**
     * Opens a themed list popup anchored to the menu icon and shifted left by 80% and up by 20% of
     * its width: with a 200 px width, the offsets are -160 and -40. Any exception is swallowed, so
     * a failed popup leaves the lock working.
     */
    @SuppressLint("NewApi")
    private void showPopUpMenu(final int current, View view, final List<String> items) {
        try {
            final int color = LockThemeUtils.getInstance().getMenuTextColor();
            final int bgcolor = LockThemeUtils.getInstance().getMenuBgColor();
            mPopup = new ListPopupWindow(getContext());
            mPopup.setAnchorView(view);
            int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.lock_menu_pop_width);
            mPopup.setWidth(maxWidth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mPopup.setDropDownGravity(Gravity.LEFT);
            }
            mPopup.setHorizontalOffset(-(int) (maxWidth * 0.8f));
            mPopup.setVerticalOffset(-(int) (maxWidth * 0.2f));

            mPopup.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.layout_row_popup, android.R.id.text1, items) {
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    tv.setTextColor(color);
                    view.setBackgroundColor(bgcolor);
                    return view;
                }
            });

            mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Items are identified by comparing their text with the same string resources
                    // used to build them; anything that matches none of them is the forget entry.
                    if (items.get(position).equals(getContext().getString(R.string.unlock_using_pattern))) {
                        onModeChange(MODE_PATTERN);
                    } else if (items.get(position).equals(getContext().getString(R.string.unlock_using_passcode))) {
                        onModeChange(MODE_PASSCODE);
                    } else if (items.get(position).equals(getContext().getString(R.string.unlock_using_finger))) {
                        onModeChange(MODE_FINGERPRINT);
                        // onModeChange installs the fingerprint widget but does not start
                        // listening, so the listener is started here.
                        if (mFingerPrint != null)
                            mFingerPrint.startListener(LockerLayout.this);
                    } else
                        onForget(current);
                    mPopup.dismiss();
                }
            });

            mPopup.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Decodes the whole file on a single-thread executor, then on the main thread crops and scales
     * it to w by h, shows it and caches it. A decode that fails or returns null leaves the image
     * view unchanged.
     */
    public void startLoadImage(final File file, final ImageView imageView, final int w, final int h) {
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // OPTIONS_RECYCLE_INPUT frees the full-size decoded bitmap once
                                // the scaled copy exists.
                                Bitmap scaled = ThumbnailUtils.extractThumbnail(bitmap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                imageView.setImageBitmap(scaled);

                                // drop cached wallpapers that belong to another theme folder
                                Iterator<Map.Entry<String, Bitmap>> iterator = mLocalCache.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, Bitmap> entry = iterator.next();
                                    // Keeps only entries from the same folder: loading from "/t1"
                                    // keeps "/t1_1" and "/t1_2" and recycles "/t2_1", so at most
                                    // the current theme's two orientations stay in memory.
                                    if (!entry.getKey().startsWith(file.getParentFile().getAbsolutePath() + "_")) {
                                        Bitmap b = entry.getValue();
                                        if (b != null && !b.isRecycled())
                                            b.recycle();
                                        iterator.remove();
                                    }
                                }

                                // Cached under the orientation current when the decode finishes.
                                mLocalCache.put(file.getParentFile().getAbsolutePath() + "_" + orientation, scaled);
                            }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
        // The submitted task still runs; shutdown only lets the thread end afterwards.
        mExecutor.shutdown();
    }

    private void loadWallpaper() {
        ImageView wallpaperView = mRootView.findViewById(R.id.bg_lock);

        // A null path means no wallpaper theme is set, which takes the else branch.
        File file = LockThemeUtils.getInstance().getWallpaperPath();
        if (file != null) {
            initTheme();
            wallpaperView.setVisibility(VISIBLE);
            int height = wallpaperView.getHeight();
            int width = wallpaperView.getWidth();
            // In landscape the landscape image is preferred when the theme has one; the cache key
            // then comes from that file's folder.
            if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                File fileLand = LockThemeUtils.getInstance().getWallpaperPathLand();
                if (fileLand != null)
                    file = fileLand;
            }
            String key = file.getParentFile().getAbsolutePath() + "_" + orientation;
            if (mLocalCache.containsKey(key)) {
                Bitmap b = mLocalCache.get(key);
                // A cached bitmap that was recycled is ignored and reloaded.
                if (b != null && !b.isRecycled()) {
                    wallpaperView.setImageBitmap(b);
                    return;
                }
            }
            // Before the first layout the view measures 0 by 0, so the display size is used as the
            // thumbnail size instead.
            if (width == 0 || height == 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                width = dm.widthPixels;
                height = dm.heightPixels;
            }
            startLoadImage(file, wallpaperView, width, height);

        } else {
            // The image is cleared before clearBitmaps recycles, so the view never draws a
            // recycled bitmap.
            wallpaperView.setImageBitmap(null);
            wallpaperView.setVisibility(INVISIBLE);
            if (mLocalCache.size() > 0) {
                clearBitmaps();
            }
        }
    }

    /**
     * Counts a failure and applies the preference thresholds. For example, with getAttempt 3 and
     * getSelfieAttempt 2, attempt 2 takes a photo when intruder capture is on; attempts 3 and 4
     * also play the alert when enabled; attempt 5 is above 4 and closes the lock through
     * lockService.onFailed with neither sound nor photo.
     */
    private void onFailed() {
        ++this.attempt;
        // The selfie taker is prepared on every failure, before any photo is requested below.
        selfieTaker.init();

        boolean playSound = PreferenceSettings.isAlertSound();
        if (attempt >= PreferenceSettings.getAttempt()) {
            if (attempt > 4) {
                lockService.onFailed();
            } else if (playSound)
                playSound(PreferenceSettings.getSoundLoudness());
        }

        if (attempt <= 4 && attempt >= PreferenceSettings.getSelfieAttempt()) {

            if (PreferenceSettings.catchIntruder()) {
                takePicture();
            }
        }

    }

    private void playSound(int loudness) {
        try {
            // The application cast or the sound call may throw; either is swallowed so the lock
            // stays usable.
            final IncAppLockApp app = (IncAppLockApp) lockService.getApplication();
            app.playSound(loudness);
        } catch (Exception ignore) {
        }

    }

    /**
     * Stops any alert sound before the service is told of success, and pulls focus back to this
     * view.
     */
    private void stop() {
        try {
            IncAppLockApp app = (IncAppLockApp) lockService.getApplication();
            app.stop();
            requestFocus();
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the alert sound is enabled, both volume keys are consumed here and never reach the
        // system.
        if (PreferenceSettings.isAlertSound() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void takePicture() {
        Intruder intruder = new Intruder();
        intruder.setTime(System.currentTimeMillis());
        // Records the time, the locked package (falling back to this app), the current mode as
        // pass type and, when known, the activity, then hands the record to the selfie taker.
        intruder.setPackageName(this.pName != null ? this.pName : getContext().getPackageName());
        intruder.setPassType(cMode);
        if (selfieTaker != null) {
            if (activityName != null) intruder.setActivity(activityName);
            selfieTaker.mIntruder = intruder;
            selfieTaker.takePicture();
        }

    }

    /**
     * Clears any old ad and loads a new one each time; nothing loads below API 15 or for premium
     * users, and an exception from the ad constructor just leaves the container empty.
     */
    private void initNativeAds() {
        FrameLayout adContainer = findViewById(R.id.ad_frame);
        adContainer.removeAllViews();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return;
        }
        if (PreferenceSettings.isPremium())
            return;

        try {
            mNativeAd = new NativeAd(getContext(), "YOUR_APPNEXT_PLACEMENT_ID");
        } catch (Exception ex) {
            return;
        }
        mNativeAd.setPrivacyPolicyPosition(1);
        mNativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                super.onAdLoaded(ad);
                // Callbacks from an ad replaced by a later load or cleared by destroy() are
                // ignored, so a stale ad cannot fill the container.
                if (ad != mNativeAd)
                    return;
                Log.e("LockerLayout", "NativeAd" + ad.getAdTitle());
                addLayout(ad);
            }

            @Override
            public void onError(NativeAd ad, AppnextError error) {
                super.onError(ad, error);
                Log.e("LockerLayout", "" + error.getErrorMessage());
            }
        });
        // Requests only static creatives, with static-only caching.
        mNativeAd.loadAd(new NativeAdRequest()
                .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                .setCreativeType(NativeAdRequest.CreativeType.STATIC_ONLY));
    }

    /**
     * Inflates the ad template into the container, fills in title, description, downloads and
     * call-to-action text, and loads the icon.
     */
    private void addLayout(NativeAd ad) {
        final FrameLayout adContainer = findViewById(R.id.ad_frame);
        adContainer.removeAllViews();

        final View newView = LayoutInflater.from(lockService).inflate(R.layout.layout_native_fan_ad, adContainer, false);
        adContainer.addView(newView);

        TextView nativeAdTitle = newView.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = newView.findViewById(R.id.native_ad_body);
        TextView nativeAdSocialContext = newView.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = newView.findViewById(R.id.native_ad_call_to_action);

        ImageView nativeAdIcon = newView.findViewById(R.id.native_ad_icon);
        nativeAdTitle.setText(ad.getAdTitle());
        nativeAdBody.setText(ad.getAdDescription());
        nativeAdSocialContext.setText(ad.getStoreDownloads());
        nativeAdCallToAction.setText(ad.getCTAText());

        ad.downloadAndDisplayImage(nativeAdIcon, ad.getIconURL());

        List<View> views = new ArrayList<>();
        views.add(nativeAdCallToAction);
        views.add(nativeAdTitle);
        views.add(nativeAdIcon);
        // Only the call-to-action button, the title and the icon respond to taps; the body and
        // social text do not.
        ad.registerClickableViews(views);

        if (newView instanceof NativeAdView) ad.setNativeAdView((NativeAdView) newView);
    }

    /**
     * Clearing isVisible makes the next show() run reset(). Ad, camera helper, passcode input,
     * fingerprint listeners and popup are released, but the view stays attached to the window.
     */
    private void destroy() {
        this.isVisible = false;

        if (mNativeAd != null)
            mNativeAd.destroy();
        mNativeAd = null;

        if (selfieTaker != null)
            selfieTaker.release();

        if (mPinLock != null)
            mPinLock.reset();

        if (mFingerPrint != null)
            mFingerPrint.stopListener();

        if (mPopup != null && mPopup.isShowing())
            mPopup.dismiss();
        FingerPrintActivity.stopFinger();
    }
}
