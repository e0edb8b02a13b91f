/*
 * Hosts the theme store. It shows a progress bar and starts billing setup; once setup completes,
 * it loads the theme catalogue and shows a five-page pager of ThemeFragment pages linked to a
 * bottom navigation bar. Navigation item ids map to fixed page indices, and each page change
 * checks the menu item at the same index, so menu order and page order must match. When
 * setInventory receives SKUs, it stores the premium price and broadcasts DOWNLOAD_APPLIED so
 * detail screens refresh their buy labels. When opened with ACTION_OPEN_THEMES, it starts the lock
 * service for itself and goes back to MainActivity on back.
 */
package incredible.apps.applock.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.iab.Inventory;
import incredible.apps.applock.iab.SkuDetails;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.theme.LocalThemeManager;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.fragment.ThemeFragment;
import incredible.apps.applock.util.PreferenceSettings;

public class ThemesActivity extends BaseBillingActivity {

    private Inventory mInventory;

    private BottomNavigationView navigation;

    /**
     * The mapping is category to page 0, all to 1, featured to 2, top to 3 and installed to 4.
     * Selection is refused until the pager has an adapter, that is, until themes have loaded.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (mViewPagerTheme.getAdapter() == null) {
                return false;
            }
            hideKeyboard();
            switch (item.getItemId()) {
                case R.id.navigation_theme_all:
                    mViewPagerTheme.setCurrentItem(1);
                    return true;
                case R.id.navigation_theme_category:
                    mViewPagerTheme.setCurrentItem(0);
                    return true;
                case R.id.navigation_theme_featured:
                    mViewPagerTheme.setCurrentItem(2);
                    return true;
                case R.id.navigation_theme_installed:
                    mViewPagerTheme.setCurrentItem(4);
                    return true;
                case R.id.navigation_theme_top:
                    mViewPagerTheme.setCurrentItem(3);
                    return true;

            }
            return false;
        }

    };

    private ViewPager mViewPagerTheme;

    /**
     * An inventory without SKUs, or a null one, is only stored: no price is saved and no refresh
     * is broadcast.
     */
    public void setInventory(Inventory inventory) {
        mInventory = inventory;
        if (mInventory != null && mInventory.hasSku()) {
            PreferenceSettings.setPremiumPrice(getPrice("premium_adfree"));
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent("DOWNLOAD_APPLIED"));
        }
    }

    /**
     * Returns an empty string when no inventory is set yet or the product has no details.
     */
    public String getPrice(String productId) {
        String price = "";
        if (mInventory != null) {
            SkuDetails skuDetails = mInventory.getSkuDetails(productId);
            if (skuDetails != null) {
                price = skuDetails.getPrice();
            }
        }
        return price;
    }

    private void hideKeyboard() {
        View v = getCurrentFocus();

        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and the local theme manager are initialised before any view, because later
        // steps read them.
        PreferenceSettings.init(getApplicationContext());
        LocalThemeManager.getInstance().init();
        setContentView(R.layout.activity_themes);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mViewPagerTheme = findViewById(R.id.viewpager_theme);
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        mViewPagerTheme.setVisibility(View.GONE);
        // Item 1 is checked up front to match page 1, which is selected once themes load.
        navigation.getMenu().getItem(1).setChecked(true);

        // Loading continues in initiCompleted after billing setup.
        initPayment();

        // savedInstanceState is null only on first creation, so the lock service is not started
        // again after a configuration change.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            if (action != null && action.equals("incredible.apps.applock.ACTION_OPEN_THEMES")) {
                LockService.startLock(getApplicationContext(), getPackageName(),
                        "incredible.apps.applock.ui.activity.ThemesActivity");
            }
        }
    }

    @Override
    protected void initiCompleted() {
        super.initiCompleted();
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        ThemeManager.getInstance().startLoad(this, new ThemeManager.ILoadThemeListener() {
            @Override
            public void onThemeLoaded() {
                // Product details are queried only when billing exists and at least one theme has
                // a product key; the answer arrives later through setInventory.
                if (mBillingPurchase != null && ThemeManager.getInstance().getProductKeys().size() > 0) {
                    mBillingPurchase.queryInverory(ThemesActivity.this);
                }
                findViewById(R.id.progressbar).setVisibility(View.GONE);
                mViewPagerTheme.setVisibility(View.VISIBLE);
                // The adapter is set only here, which is what lets the navigation listener start
                // switching pages.
                mViewPagerTheme.setAdapter(new ThemePagerAdapter(ThemesActivity.this.getSupportFragmentManager()));
                mViewPagerTheme.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The page index doubles as the menu item index.
                        navigation.getMenu().getItem(position).setChecked(true);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // Jumps to the "all" page without animation.
                mViewPagerTheme.setCurrentItem(1, false);
            }

            @Override
            public void onThemeError() {
                // A load error always closes the screen; the toast is shown only when the network
                // is down.
                if (!IncAppLockApp.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent is not replaced here, so onBackPressed still sees the action that first
        // launched the activity.
        super.onNewIntent(intent);
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        // When launched with ACTION_OPEN_THEMES, back first brings MainActivity forward with
        // CLEAR_TOP, then finishes this activity.
        if (getIntent().getAction() != null && getIntent().getAction().equals("incredible.apps.applock.ACTION_OPEN_THEMES")) {
            startActivity(new Intent(ThemesActivity.this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class ThemePagerAdapter extends FragmentPagerAdapter {

        public ThemePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a position whose fragment is not already in
            // the manager.
            return ThemeFragment.getInstance(position);
        }

        @Override
        public int getCount() {
            // Five pages, one for each navigation item mapped above.
            return 5;
        }
    }
}
