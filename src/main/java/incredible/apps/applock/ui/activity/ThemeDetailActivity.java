/*
 * Shows one theme's details and drives a single action button through its download, buy, update,
 * apply and applied states. onCreate parses the theme from a JSON string in the launching intent
 * and sets the first label from the bean's flags, the applied theme's name and the purchase state.
 * It also shows the preview images in a swipeable pager. After that, a local broadcast receiver
 * keeps the button in step with download and apply events for this theme. themeBean is shared
 * state changed by both the receiver and the click handler, and the delete menu item follows its
 * installed flag, so the menu is invalidated after each such change.
 */
package incredible.apps.applock.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.util.DeviceUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeDetailActivity extends BaseBillingActivity {

    private Button btnApply;
    private ThemeThumbPagerAdapter mAdapter;
    private ThemeBean themeBean;

    /**
     * Each DOWNLOAD_* event is ignored unless its THEME_ID extra equals this theme's id; a missing
     * value reads as -1. DOWNLOAD_APPLIED carries no id and instead recomputes the whole label
     * from the current applied theme.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DOWNLOAD_COMPLETED") && intent.hasExtra("THEME_ID")) {
                if (intent.getLongExtra("THEME_ID", -1) == themeBean.getId()) {
                    String path = intent.getStringExtra("THEME_PATH");
                    btnApply.setText(R.string.btn_theme_apply);
                    btnApply.setEnabled(true);
                    themeBean.setLocalPath(path);
                    themeBean.setDownloading(false);
                    themeBean.setInstalled(true);
                    // Copying the remote version into the local one records that the installed
                    // copy matches what was just downloaded.
                    themeBean.setLocalVersion(themeBean.getVersion());
                    // The bean is now installed, so re-preparing the menu makes the delete item
                    // visible.
                    ActivityCompat.invalidateOptionsMenu(ThemeDetailActivity.this);
                }
            } else if (intent.getAction().equals("DOWNLOAD_FAILED") && intent.hasExtra("THEME_ID")) {
                if (intent.getLongExtra("THEME_ID", -1) == themeBean.getId()) {
                    btnApply.setText(R.string.btn_theme_download);
                    btnApply.setEnabled(true);
                    themeBean.setDownloading(false);
                    themeBean.setInstalled(false);
                }
            } else if (intent.getAction().equals("DOWNLOAD_STARTED") && intent.hasExtra("THEME_ID")) {
                if (intent.getLongExtra("THEME_ID", -1) == themeBean.getId()) {
                    btnApply.setText(R.string.btn_theme_downloading);
                    // Disabled while downloading, so repeated taps cannot start a second download;
                    // the click handler also ignores taps while isDownloading is true.
                    btnApply.setEnabled(false);
                    themeBean.setDownloading(true);
                    themeBean.setInstalled(false);
                }
            } else if (intent.getAction().equals("DOWNLOAD_DELETED") && intent.hasExtra("THEME_ID")) {
                if (intent.getLongExtra("THEME_ID", -1) == themeBean.getId()) {
                    btnApply.setEnabled(true);
                    btnApply.setText(R.string.btn_theme_download);
                    themeBean.setDownloading(false);
                    themeBean.setInstalled(false);
                    // Installed is now false, so the delete item is hidden again.
                    ActivityCompat.invalidateOptionsMenu(ThemeDetailActivity.this);
                }
            } else if (intent.getAction().equals("DOWNLOAD_APPLIED")) {
                String appliedTheme = LockThemeUtils.getInstance().getName();
                if (appliedTheme != null && appliedTheme.equals(themeBean.getName())) {
                    btnApply.setEnabled(false);
                    btnApply.setText(R.string.btn_theme_applied);
                    ActivityCompat.invalidateOptionsMenu(ThemeDetailActivity.this);
                } else {
                    // When the theme is not installed, only the text changes; the enabled flag is
                    // left as it was.
                    if (!themeBean.isInstalled()) {
                        btnApply.setText(R.string.btn_theme_download);
                    } else {
                        btnApply.setEnabled(true);
                        btnApply.setText(themeBean.isNeedUpdate() ? R.string.btn_theme_update : R.string.btn_theme_apply);
                    }
                    // The pay check runs last, so a buy label replaces any download, apply or
                    // update label. For example, an installed pro theme whose product key is not
                    // purchased shows the buy text.
                    boolean isNeedPay = themeBean.isPro() && !ThemeManager.getInstance().isProductPurchaged(themeBean.getProductKey());
                    if (isNeedPay) {
                        if (getIntent().hasExtra("price")) {
                            String price = getIntent().getStringExtra("price");
                            // The price extra is appended directly to the resource text, with no
                            // separator added here.
                            btnApply.setText(getString(R.string.btn_buyat) + price);
                        } else {
                            btnApply.setText(R.string.btn_buy);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the JSON cannot be parsed, the activity closes before any view is wired, so the rest
        // of onCreate and every later callback can rely on themeBean being set.
        try {
            themeBean = new ThemeBean(new JSONObject(getIntent().getStringExtra("THEME")));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }


        btnApply = findViewById(R.id.btn_apply_theme);

        setTitle(themeBean.getName());

        // Label rules are applied in order, each able to override the one before: applied, then
        // not installed, then needs payment, then needs update. Because the update rule is last
        // and re-enables the button, an applied theme with a newer version shows the enabled
        // update label.
        String appliedTheme = LockThemeUtils.getInstance().getName();
        if (appliedTheme != null && appliedTheme.equals(themeBean.getName())) {
            btnApply.setEnabled(false);
            btnApply.setText(R.string.btn_theme_applied);
        }
        if (!themeBean.isInstalled()) {
            btnApply.setText(R.string.btn_theme_download);
        }
        boolean isNeedPay = themeBean.isPro() && !ThemeManager.getInstance().isProductPurchaged(themeBean.getProductKey());
        if (isNeedPay) {
            // Billing setup starts only when the theme needs paying; otherwise initiCompleted is
            // called directly.
            initPayment();
            if (getIntent().hasExtra("price")) {
                String price = getIntent().getStringExtra("price");
                btnApply.setText(getString(R.string.btn_buyat) + price);
            } else {
                btnApply.setText(R.string.btn_buy);
            }
        } else {
            initiCompleted();
        }

        if (themeBean.isNeedUpdate()) {
            btnApply.setEnabled(true);
            btnApply.setText(R.string.btn_theme_update);
        }
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an installed, up-to-date theme is applied. Applying switches the lock theme
                // to the local path, confirms it in a snackbar and logs the theme name.
                if (themeBean.isInstalled() && !themeBean.isNeedUpdate()) {
                    LockThemeUtils.getInstance().changeTheme(getApplicationContext(), themeBean.getName(), themeBean.getLocalPath());
                    showMessage(getString(R.string.theme_applied, themeBean.getName()));
                    Bundle bundle = new Bundle();
                    bundle.putString("name", themeBean.getName());
                    logEvent("theme_applied", bundle);
                } else if (themeBean.isDownloading()) {
                    // do nothing
                } else {
                    boolean isNeedPay = themeBean.isPro() && !ThemeManager.getInstance().isProductPurchaged(themeBean.getProductKey());
                    if (isNeedPay) {
                        // An unpaid pro theme starts the purchase flow instead of a download.
                        onPurchaseTheme(themeBean);
                    } else {
                        // startDownload returns a string resource id for the message. Zero means
                        // nothing was started, so nothing is logged and the button stays enabled.
                        int message = ((IncAppLockApp) getApplication()).startDownload(themeBean);
                        if (message != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "download_started");
                            bundle.putString("name", themeBean.getName());
                            logEvent("download_theme", bundle);
                            showMessage(message);
                            v.setEnabled(false);
                        }
                    }
                }
            }
        });
        ViewPager viewPager = findViewById(R.id.viewpager_theme);
        // One pager page is created for each preview URL of the theme.
        mAdapter = new ThemeThumbPagerAdapter(ThemeDetailActivity.this, themeBean.getPreviews());
        viewPager.setAdapter(mAdapter);

        // Registration comes after btnApply and themeBean are set, because the receiver
        // dereferences both.
        register();
        // Asks for the menu to be prepared again, so delete visibility reflects the loaded bean.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // getItemPosition returns POSITION_NONE, so this destroys and re-creates every page,
        // reloading previews for the new configuration.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is shown only for an installed theme; returning true keeps the menu displayed.
        MenuItem delete = menu.findItem(R.id.menu_delete);
        if (delete != null) {
            delete.setVisible(themeBean.isInstalled());
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void register() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("DOWNLOAD_APPLIED");
            filter.addAction("DOWNLOAD_COMPLETED");
            filter.addAction("DOWNLOAD_DELETED");
            filter.addAction("DOWNLOAD_FAILED");
            filter.addAction("DOWNLOAD_STARTED");
            // Registered on the application context's local broadcast manager. Any exception is
            // printed and ignored, leaving the button without live updates.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering here pairs with register(). The try lets super.onDestroy run even if
            // unregistering throws.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void showMessage(@StringRes int stringRes) {
        // Snackbars anchor on the preview pager, the view used to find a parent for the message.
        Snackbar.make(findViewById(R.id.viewpager_theme), stringRes, Snackbar.LENGTH_LONG).show();
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(R.id.viewpager_theme), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_delete) {
            String appliedTheme = LockThemeUtils.getInstance().getName();
            // Deleting the applied theme first resets the lock theme to none, so it is not left
            // pointing at removed files.
            if (appliedTheme != null && appliedTheme.equals(themeBean.getName()))
                LockThemeUtils.getInstance().changeTheme(this, null, null);
            ThemeManager.getInstance().deleteTheme(this, themeBean);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it holds the activity only through mActivity, which is used for inflating views,
     * Glide requests and snackbars.
     */
    private static class ThemeThumbPagerAdapter extends PagerAdapter {
        private ThemeDetailActivity mActivity;
        private LayoutInflater mInflater;
        private List<String> mThumbs;

        ThemeThumbPagerAdapter(ThemeDetailActivity activity, List<String> thumbs) {
            mActivity = activity;
            mInflater = mActivity.getLayoutInflater();
            this.mThumbs = thumbs;
        }

        @Override
        public int getCount() {
            return mThumbs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mInflater.inflate(R.layout.adapter_theme_thumb, container, false);
            final ImageView imageView = view.findViewById(R.id.im_theme_thumb);
            final View progressbar = view.findViewById(R.id.progressbar);
            // Previews are cached on disk. If a load fails, the drawable from
            // DeviceUtils.getDrawableThumb is shown instead.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(DeviceUtils.getDrawableThumb(mActivity));
            Glide.with(mActivity)
                    .asBitmap()
                    .load(mThumbs.get(position))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            progressbar.setVisibility(View.GONE);
                            // FIT_CENTER keeps the error drawable whole. Returning false lets
                            // Glide still place that drawable into the view.
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The no-internet snackbar appears only when a load fails and the
                            // network is down; other failures show only the error drawable.
                            if (!IncAppLockApp.isNetworkAvailable(mActivity)) {
                                mActivity.showMessage(R.string.no_internet);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            progressbar.setVisibility(View.GONE);
                            // Returning false lets Glide put the bitmap into imageView itself; the
                            // listener only hides the spinner.
                            return false;
                        }
                    })
                    .apply(options)
                    .into(imageView);
            // The inflated page view is both added to the container and returned as the page key,
            // which isViewFromObject matches by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
