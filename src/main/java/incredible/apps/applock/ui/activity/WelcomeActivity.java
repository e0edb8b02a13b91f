/*
 * Runs a paged onboarding flow: animated intro pages whose background color blends with scroll
 * position, then, unless started with the "help" extra, PIN creation, a security question and
 * answer, and permission prompts that end in showList revealing the app list to lock. onCreate
 * reads help mode first, because initializePages and initializeBackgroundTransitions both branch
 * on it and must produce matching page and color counts. handlePermission refreshes the shared
 * ask, disabled and hasWindowPermission state through askablePermission and raises one prompt at a
 * time. Progress resumes in onRequestPermissionsResult, onActivityResult, onResume (guarded by
 * calledPermission) and onNewIntent, which the AppOps watcher from startWatching triggers.
 */
package incredible.apps.applock.ui.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.redbooth.WelcomeCoordinatorLayout;
import com.redbooth.demo.animators.AlertAnimator;
import com.redbooth.demo.animators.IntroAnimator;
import com.redbooth.demo.animators.LockTypeAnimator;
import com.redbooth.demo.animators.ThemeAnimator;

import incredible.apps.applock.R;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.service.ui.LockerLayout;
import incredible.apps.applock.ui.adapter.TopAppsAdapter;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;
import incredible.apps.applock.widget.PasscodeLockLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Welcome activity.
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * Values returned by checkPermission: PERMITTED when granted or below API 23, DENY when the
     * system would show a rationale, ASK when no rationale is due and the stored first-time flag
     * is still true, and DISABLE otherwise, meaning only the settings screen can grant it.
     */
    public enum PermissionState {ASK, DENY, DISABLE, PERMITTED}

    /**
     * These indices follow the order of layouts in initializePages and are used by onPageSelected
     * and setCurrentPage, so reordering layouts means renumbering them. PAGE_INDEX_PERMISSION (6)
     * exists only in the seven-page set built outside help mode on Lollipop and later.
     */
    private static final int PAGE_INDEX_INTRO = 0;
    private static final int PAGE_INDEX_LOCK_TYPE = 1;
    private static final int PAGE_INDEX_THEME = 2;
    private static final int PAGE_INDEX_ALERT = 3;
    private static final int PAGE_INDEX_LOCK = 4;
    private static final int PAGE_INDEX_SECURITY = 5;
    private static final int PAGE_INDEX_PERMISSION = 6;
    /**
     * One preference file and one key hold a single first-time flag shared by every permission,
     * not one flag per permission.
     */
    private static final String PREF_PERMISSIONS = "lock_permission";
    private static final String ASK_FIRST = "ask_isFirstTime";
    /**
     * Request codes tell callbacks apart: 22 is matched in onRequestPermissionsResult, while 112
     * (overlay settings) and 12 are matched in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_CODE = 22;
    private static final int REQUEST_PERMISSION_WINDOW = 112;
    private static final int REQUEST_PERMISSION_USAGE = 12;
    /**
     * Broadcast with this package as both the extra and the target package when the lock button
     * finishes setup.
     */
    private static final String ACTION_APPLOCK_VERIFY_SUCCESS = "ACTION_APPLOCK_VERIFY_SUCCESS";
    private static final String EXTRA_PACKAGE = "package";
    /**
     * Lock style value saved when a PIN is created successfully.
     */
    private static final int LOCK_PIN = 1;
    private IntroAnimator introAnimator;
    private LockTypeAnimator lockTypeAnimator;
    private ThemeAnimator themeAnimator;
    private AlertAnimator alertAnimator;
    /**
     * Never started; onScrollPage seeks it by hand so the background color follows the pager's
     * scroll position.
     */
    private ValueAnimator backgroundAnimator;
    private WelcomeCoordinatorLayout coordinatorLayout;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt by every addBottomDots call, one TextView per page.
     */
    private TextView[] dots;
    private View vSkip, vNext;
    /*Permission*/

    /**
     * @return Whether or not it is necessary to ask for permission.
     */
    public static boolean shouldAskPermission() {
        // Runtime permissions apply from API 23 (M); below that every permission counts as
        // granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Returns true only on API 23+ when the permission is not granted; otherwise false.
     */
    private static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity. Traces: a permission
     * never requested gives no rationale and the flag defaults to true, so ASK. After one plain
     * denial the rationale is true, so DENY. Once handlePermission has stored false, a denied
     * permission with no rationale becomes DISABLE. Because the flag is shared, this also applies
     * to a permission that was never requested.
     */
    @SuppressLint("NewApi")
    /**
     * Check the states of a permission
     * @param context           Context
     * @param permission        Permission
     * @return  PermissionState
     */

    public static PermissionState checkPermission(Context context, String permission) {
        if (shouldAskPermission(context, permission)) {
            PermissionState state;
            Activity activity = (Activity) context;
            boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(permission);
            if (shouldShowRationale) {
                state = PermissionState.DENY;// User has denied this at least once before, ask again.
            } else {
                if (isFirstTimeAskingPermission(context)) {
                    state = PermissionState.ASK;
                } else {
                    state = PermissionState.DISABLE;//Needs to be enabled by user from settings
                }
            }
            return state;
        }
        return PermissionState.PERMITTED;//Currently permitted;
    }

    /**
     * Save if this is first time asking this permission
     *
     * @param context       Context
     * @param isFirstTime   IsFirstTime
     */
    public static void firstTimeAskingPermission(Context context, boolean isFirstTime) {
        // apply() writes asynchronously; the in-memory value is visible to the next read in this
        // process at once.
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF_PERMISSIONS, MODE_PRIVATE);
        sharedPreference.edit().putBoolean(ASK_FIRST, isFirstTime).apply();
    }

    /**
     * Check if this is fist time asking this permission
     *
     * @param context       Context
     * @return Is asking firs time
     */
    public static boolean isFirstTimeAskingPermission(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF_PERMISSIONS, MODE_PRIVATE);
        // Defaults to true when nothing has been stored, so the first check after install reports
        // ASK.
        return sharedPreference.getBoolean(ASK_FIRST, true);
    }

    /**
     * Show alert when permission denied
     */
    private void showPermissionAlert() {
        // Shown for DISABLE permissions, which a request dialog can no longer grant, so Allow
        // opens this app's details page in system settings. Cancel finishes the activity and ends
        // onboarding. If startActivity throws, the exception is swallowed and the dialog stays
        // open.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Requires Permission!!")
                .setMessage("This AppLock Screen App requires permissions that is only used for app functions,We do not save or store " +
                        "any personal data,Proceed to allow all requested Permission from Settings.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            //Open the specific App Info page:
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Show alert when overlay denied
     */
    private void showAlertWindow() {
        // Does nothing below API 23 or when overlay drawing is already allowed. Otherwise Proceed
        // opens the overlay settings for this package, and the outcome returns to onActivityResult
        // under REQUEST_PERMISSION_WINDOW.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Need \"Draw over other Apps\" Permission")
                    .setMessage("You also need to permit drawing over other apps to show AppLock Screen ,Please proceed by allow")
                    .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_PERMISSION_WINDOW);
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            alertDialog.show();
        }

    }

    /**
     * Filled by askablePermission and read right after it by handlePermission, onActivityResult
     * and the answer button. Call askablePermission before reading, or the values are stale.
     */
    private final List<String> ask = new ArrayList<>();
    private final List<String> disabled = new ArrayList<>();
    /**
     * Starts as true so that below API 23, where askablePermission leaves it untouched, the
     * overlay counts as granted.
     */
    private boolean hasWindowPermission = true;

    @SuppressLint("NewApi")
    private void askablePermission() {
        // Cleared first so repeated calls never accumulate duplicate entries.
        ask.clear();
        disabled.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Perform dangerous permission only add those ungranted permission.
            //check Overlay permission
            hasWindowPermission = Settings.canDrawOverlays(getApplicationContext());
            // Only storage and camera are checked. ASK and DENY entries can still be requested
            // through the system dialog, so they go to ask. DISABLE entries go to disabled and are
            // routed to the settings alert.
            for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}) {
                PermissionState permissionStatus = WelcomeActivity.checkPermission(this, permission);
                if (permissionStatus == PermissionState.ASK || permissionStatus == PermissionState.DENY) {
                    ask.add(permission);
                } else if (permissionStatus == PermissionState.DISABLE) {
                    disabled.add(permission);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the system dialog closes, handlePermission re-checks everything and may raise the
        // next prompt. Once all are granted, a negative isPackageAccessPermitted sets
        // calledPermission so onResume re-checks after the user returns. It also opens
        // usage-access settings, starts the floating service and begins watching the usage-stats
        // op.
        if (REQUEST_PERMISSION_CODE == requestCode) {
            if (handlePermission()) {
                if (!AppListHelper.isPackageAccessPermitted(this)) {
                    calledPermission = true;
                    try {
                        //prompt user to enable access to usage stats
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);
                        OverlayService.startFloatingService(WelcomeActivity.this);
                        startWatching();
                    } catch (Exception e) {
                    }

                } else {
                    showList();
                }
            }
        }
    }

    private boolean handlePermission() {
        askablePermission();
        // True only when both lists are empty and overlay is allowed, e.g. storage and camera
        // granted plus canDrawOverlays true. Otherwise exactly one prompt is raised, in priority
        // order: request dialog, then settings alert, then overlay alert. The next prompt follows
        // when that result comes back.
        boolean isPermitted = !(ask.size() > 0 || disabled.size() > 0 || !hasWindowPermission);
        if (!isPermitted) {
            if (ask.size() > 0) {
                // Cleared before requesting, so any permission later denied without a rationale is
                // classified as DISABLE instead of ASK.
                firstTimeAskingPermission(this, false);
                //Ask all permission
                ActivityCompat.requestPermissions(this, ask.toArray(new String[0]),
                        REQUEST_PERMISSION_CODE);
            } else if (disabled.size() > 0) {
                showPermissionAlert();
            } else if (!hasWindowPermission) {
                showAlertWindow();
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from overlay settings goes straight to the usage-access check without
        // re-running askablePermission, once drawing over other apps is allowed; until then the
        // permission page stays and its button asks again.
        if (requestCode == REQUEST_PERMISSION_WINDOW && Settings.canDrawOverlays(getApplicationContext())) {
            if (AppListHelper.isPackageAccessPermitted(this)) {
                showList();
            } else {
                calledPermission = true;
                try {
                    //prompt user to enable access to usage stats
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                    OverlayService.startFloatingService(WelcomeActivity.this);
                    startWatching();
                } catch (Exception e) {
                }

            }
        } else if (requestCode == REQUEST_PERMISSION_USAGE) {
            // Re-evaluates every permission. A missing overlay raises its alert again; when all
            // are granted, it continues with the same usage-access step as the other paths.
            askablePermission();
            if (!hasWindowPermission) {
                showAlertWindow();
            } else {
                boolean isPermitted = !(ask.size() > 0 || disabled.size() > 0 || !hasWindowPermission);
                if (isPermitted) {
                    if (AppListHelper.isPackageAccessPermitted(this)) {
                        showList();
                    } else {
                        calledPermission = true;
                        try {
                            //prompt user to enable access to usage stats
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            startActivity(intent);
                            OverlayService.startFloatingService(WelcomeActivity.this);
                            startWatching();
                        } catch (Exception e) {
                        }

                    }
                }
            }

        }
    }

    /**
     * Recreates every dot on each call and then enlarges and recolors the selected one. Example:
     * seven pages and position 2 give seven grey dots, with the third at size 45 in yellow.
     * position must be below the page count, or indexing throws.
     */
    private void addBottomDots(int position) {
        dots = new TextView[coordinatorLayout.getNumOfPages()];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(0xffe2e2e2);
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[position].setTextColor(0xfffff858);
            dots[position].setTextSize(45);
        }
    }

    /**
     * Lets onScrollPage set the animator duration only once, on the first scroll callback.
     */
    private boolean animationReady = false;
    /**
     * Set from the "help" extra in onCreate; in help mode only the four intro pages are built and
     * no setup views are wired.
     */
    private boolean isForHelpOnly = false;

    /*Screen lock*/
    private boolean calledPermission = false;
    private PasscodeLockLayout mPasscodeLockLayout;
    private AppOpsManager.OnOpChangedListener mOpListener;


    /**
     * Pads the content frame by the status bar height on KitKat and later. The spinner lists the
     * questions; choosing one loads any saved answer into the field and enables the save button
     * only if that answer is non-empty.
     */
    private void initSecurity() {
        // keep the content below the status bar
        int statusBarHeight = LockerLayout.getStatusBarHeight(this);
        if (statusBarHeight >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                findViewById(R.id.frame).setPadding(0, statusBarHeight, 0, 0);
            }
        }
        Spinner spinner = findViewById(R.id.sp_seq);
        final EditText etAnswer = findViewById(R.id.et_answer);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_row_popup, android.R.id.text1, getResources().getStringArray(R.array.pref_questions_list_titles));
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String answer = PreferenceSettings.getUserAnswer(position);
                findViewById(R.id.fab_answer).setEnabled(answer != null && !answer.isEmpty());
                etAnswer.setText(answer);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Disabled until an answer exists; the TextWatcher below then enables it whenever the
        // field is non-empty.
        findViewById(R.id.fab_answer).setEnabled(false);
        findViewById(R.id.fab_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the question index and the answer, then decides the next step. On Lollipop
                // and later, showList runs only when usage access and all permissions are granted,
                // and otherwise the pager jumps to the permission page. Below Lollipop, showList
                // runs with no checks, since there is no permission page.
                PreferenceSettings.saveQuestionIndex(spinner.getSelectedItemPosition());
                PreferenceSettings.saveUserAnswer(etAnswer.getText().toString(), spinner.getSelectedItemPosition());

                askablePermission();
                boolean isAllPermitted = !(ask.size() > 0 || disabled.size() > 0 || !hasWindowPermission);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppListHelper.isPackageAccessPermitted(WelcomeActivity.this) && isAllPermitted) {
                    showList();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    showList();
                } else {
                    coordinatorLayout.setCurrentPage(PAGE_INDEX_PERMISSION, true);

                }
            }
        });
        etAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                findViewById(R.id.fab_answer).setEnabled(charSequence.length() > 0);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Final step of setup: it stores the enabled flag, calls OverlayService.startStop with true,
     * hides the pager and dots, and shows the recommended-apps frame. Several callbacks can reach
     * it, so it may run more than once.
     */
    private void showList() {
        PreferenceSettings.saveEnable(WelcomeActivity.this, true);
        OverlayService.startStop(this, true);
        dotsLayout.setVisibility(View.INVISIBLE);
        coordinatorLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.frame_recomendded).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Stops the service that startFloatingService starts before each visit to usage-access
        // settings, and the watcher from startWatching.
        OverlayService.stopFloatingService(getApplicationContext());
        if (mOpListener != null)
            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(mOpListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a settings visit; the list shows only once the overlay is allowed too.
        // The flag is cleared even if access is still missing, so later resumes skip the check.
        if (calledPermission) {
            Log.e("requestPermission", "" + AppListHelper.isPackageAccessPermitted(this));
            askablePermission();
            if (AppListHelper.isPackageAccessPermitted(this) && hasWindowPermission) {
                showList();
            }
            calledPermission = false;
        }
    }

    /**
     * The listener is removed before setChecked so that setting the state in code does not call
     * adapter.check and toggle every item. It is reattached afterwards.
     */
    public void setCheck(final TopAppsAdapter adapter, boolean check) {
        CheckBox checkBox = findViewById(R.id.switch_all);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(check);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                adapter.check(b);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        coordinatorLayout = findViewById(R.id.coordinator);
        // Must be read before initializePages and initializeBackgroundTransitions, which choose
        // the page and color sets from it.
        if (getIntent().hasExtra("help")) {
            isForHelpOnly = getIntent().getBooleanExtra("help", false);
        }
        dotsLayout = findViewById(R.id.layoutDots);

        initializeListeners();
        initializePages();
        initializeBackgroundTransitions();

        vSkip = findViewById(R.id.skip);
        vNext = findViewById(R.id.next);
        // In help mode none of the list, passcode, lock or question views are touched.
        if (!isForHelpOnly) {
            final CheckBox checkbox = findViewById(R.id.switch_all);
            RecyclerView recyclerView = findViewById(R.id.recyclerApps);
            final TopAppsAdapter adapter = new TopAppsAdapter(WelcomeActivity.this);
            recyclerView.setLayoutManager(new GridLayoutManager(WelcomeActivity.this, 1));
            recyclerView.setAdapter(adapter);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    adapter.check(b);
                }
            });

            findViewById(R.id.btn_lock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing until a recovery passcode exists. Then it saves the adapter's
                    // selection, sends the success broadcast only to this package, opens
                    // MainActivity and finishes.
                    if (PreferenceSettings.getRecoveryPasscode() != null) {
                        adapter.saveToPreference();
                        sendBroadcast(new Intent(ACTION_APPLOCK_VERIFY_SUCCESS).putExtra(EXTRA_PACKAGE, getPackageName()).setPackage(getPackageName()));
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        finish();
                    }
                }
            });

            mPasscodeLockLayout = findViewById(R.id.layout_passcode_create);
            mPasscodeLockLayout.setTextView((TextView) findViewById(R.id.lin_pass).findViewById(R.id.subtitle));
            // Success stores the PIN lock style and moves to the question page. Cancel turns
            // scrolling back on, since the lock page turns it off, and returns to the alert page.
            mPasscodeLockLayout.setListener(new PasscodeLockLayout.IPasscodeListener() {
                @Override
                public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
                    PreferenceSettings.saveLockStyle(LOCK_PIN);
                    coordinatorLayout.setCurrentPage(PAGE_INDEX_SECURITY, true);

                }

                @Override
                public void onPasscodeCancel() {
                    coordinatorLayout.setScrollingEnabled(true);
                    coordinatorLayout.setCurrentPage(PAGE_INDEX_ALERT, true);
                }

                @Override
                public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
                }
            });

            // Also re-initialized in create mode whenever the lock page is selected while no
            // recovery passcode is saved.
            mPasscodeLockLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);

            View v = findViewById(R.id.btn_setOn_new);
            // The layout may lack this button, so the listener is attached only when it exists.
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set before handlePermission so that onResume re-checks usage access
                        // after whichever settings screen the user visits.
                        calledPermission = true;
                        if (handlePermission()) {
                            try {
                                //prompt user to enable access to usage stats
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivity(intent);
                                OverlayService.startFloatingService(WelcomeActivity.this);
                                startWatching();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }

            initSecurity();
        }

        vSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In help mode Skip just closes the screen. Otherwise it jumps to the lock page,
                // where onPageSelected disables scrolling.
                if (isForHelpOnly) {
                    finish();
                } else {
                    vSkip.setVisibility(View.INVISIBLE);
                    vNext.setVisibility(View.INVISIBLE);
                    coordinatorLayout.setCurrentPage(PAGE_INDEX_LOCK, true);
                }
            }
        });
        vNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one page but never past the last one.
                if (coordinatorLayout.getPageSelected() < coordinatorLayout.getNumOfPages() - 1) {
                    coordinatorLayout.setCurrentPage(coordinatorLayout.getPageSelected() + 1, true);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when an intent is delivered to the running instance, for example the one sent by
        // the watcher in startWatching once usage access is granted.
        if (AppListHelper.isPackageAccessPermitted(this)) {
            showList();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startWatching() {
        // The usage-stats op is watched only from Lollipop on; earlier versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        if (mOpListener != null) appOpsManager.stopWatchingMode(mOpListener);
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                getPackageName(), mOpListener = new AppOpsManager.OnOpChangedListener() {
                    @Override
                    public void onOpChanged(String op, String packageName) {
                        // Ignores callbacks with null arguments and reacts only to the usage-stats
                        // op for this package. Once access is granted, it brings this screen
                        // forward and unregisters itself, so it fires at most once. If access is
                        // never granted, it stays registered until the next startWatching or
                        // onDestroy.
                        if (op == null || packageName == null) {
                            return;
                        }

                        if (op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS)) {
                            if (packageName.equals(getPackageName())) {
                                if (AppListHelper.isPackageAccessPermitted(WelcomeActivity.this)) {
                                    // bring the existing welcome screen back to the front
                                    Intent intent = new Intent(WelcomeActivity.this, WelcomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                    appOpsManager.stopWatchingMode(this);
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Builds 4 pages in help mode, 6 below Lollipop (no permission page) and 7 otherwise. These
     * counts must match the color stops in initializeBackgroundTransitions, and the page indices
     * follow this order.
     */
    private void initializePages() {
        if (isForHelpOnly) {
            coordinatorLayout.addPage(
                    R.layout.welcome_page_intro,
                    R.layout.welcome_page_locktype,
                    R.layout.welcome_page_theme,
                    R.layout.welcome_page_alert
            );
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                coordinatorLayout.addPage(
                        R.layout.welcome_page_intro,
                        R.layout.welcome_page_locktype,
                        R.layout.welcome_page_theme,
                        R.layout.welcome_page_alert,
                        R.layout.welcome_page_pin,
                        R.layout.welcome_page_question
                );
            } else {
                coordinatorLayout.addPage(
                        R.layout.welcome_page_intro,
                        R.layout.welcome_page_locktype,
                        R.layout.welcome_page_theme,
                        R.layout.welcome_page_alert,
                        R.layout.welcome_page_pin,
                        R.layout.welcome_page_question,
                        R.layout.welcome_page_permission
                );
                addBottomDots(0);
            }

        }
    }

    private void initializeListeners() {
        coordinatorLayout.setOnPageScrollListener(new WelcomeCoordinatorLayout.OnPageScrollListener() {
            @Override public void onScrollPage(View v, float progress, float maximum) {
                // The first callback sets the duration to maximum; each callback then seeks to
                // progress. Example: with seven colors and progress at half of maximum, the
                // fraction is 0.5, which the default interpolator leaves at 0.5. That is exactly 3
                // of the 6 intervals, so the fourth color is shown.
                if (!animationReady) {
                    animationReady = true;
                    backgroundAnimator.setDuration((long) maximum);
                }
                backgroundAnimator.setCurrentPlayTime((long) progress);
            }

            @SuppressLint("NewApi") @Override public void onPageSelected(View v, int pageIndex) {
                // Each animator is created and played only on the first visit to its page; later
                // visits leave it alone.
                addBottomDots(pageIndex);
                switch (pageIndex) {
                    case PAGE_INDEX_INTRO:
                        if (introAnimator == null) {
                            introAnimator = new IntroAnimator(coordinatorLayout);
                            introAnimator.play();
                        }
                        break;
                    case PAGE_INDEX_LOCK_TYPE:
                        if (lockTypeAnimator == null) {
                            lockTypeAnimator = new LockTypeAnimator(coordinatorLayout);
                            lockTypeAnimator.play();
                        }
                        break;
                    case PAGE_INDEX_THEME:
                        if (themeAnimator == null) {
                            themeAnimator = new ThemeAnimator(coordinatorLayout);
                            themeAnimator.play();
                        }
                        break;
                    case PAGE_INDEX_ALERT:
                        if (alertAnimator == null) {
                            alertAnimator = new AlertAnimator(coordinatorLayout);
                            alertAnimator.play();
                        }break;
                    case PAGE_INDEX_PERMISSION:

                        break;
                    // Scrolling is turned off so the user cannot swipe past PIN creation, and Skip
                    // and Next are hidden. In help mode mPasscodeLockLayout stays null, so the
                    // re-init is skipped.
                    case PAGE_INDEX_LOCK:
                        coordinatorLayout.setScrollingEnabled(false);
                        vSkip.setVisibility(View.INVISIBLE);
                        vNext.setVisibility(View.INVISIBLE);
                        if (mPasscodeLockLayout != null && PreferenceSettings.getRecoveryPasscode() == null) {
                            mPasscodeLockLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
                        }
                        break;

                }
            }
        });
    }

    /**
     * Gives one color stop per page, in page order: 4 in help mode, 6 below Lollipop, 7 otherwise,
     * matching initializePages so each page maps to its own stop.
     */
    private void initializeBackgroundTransitions() {
        Resources resources = getResources();
        int color1 = ResourcesCompat.getColor(resources, R.color.page1, getTheme());
        int color2 = ResourcesCompat.getColor(resources, R.color.page2, getTheme());
        int color3 = ResourcesCompat.getColor(resources, R.color.page3, getTheme());
        int color4 = ResourcesCompat.getColor(resources, R.color.page3, getTheme());
        if (isForHelpOnly) {
            backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2, color3, color4);

        } else {
            int color5 = ResourcesCompat.getColor(resources, R.color.page4, getTheme());
            int color6 = ResourcesCompat.getColor(resources, R.color.page5, getTheme());
            int color7 = ResourcesCompat.getColor(resources, R.color.page6, getTheme());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2, color3, color4, color5, color6);

            } else {
                backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2, color3, color4, color5, color6, color7);

            }


        }
        // Each seek from onScrollPage fires this listener, which paints the blended color on the
        // pager background.
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                coordinatorLayout.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
    }
}
