/*
 * Base of the screens that sell (premium and paid themes) and show ads. initPayment, called by the
 * subclass after setContentView, creates the store helper, reads the owned products from the
 * store, creates the AdHelper and then always calls initiCompleted. Activity results and permission
 * results both arrive in onResult; a permission result carries RESULT_OK when all were granted.
 */
package incredible.apps.applock.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.iab.BillingPurchase;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.AdHelper;
import incredible.apps.applock.util.AnalyticsHandler;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.List;

/**
 * Subclasses must call initPayment before showBuyDialog or onPurchaseTheme, which both use
 * mBillingPurchase.
 */
public abstract class BaseBillingActivity extends BaseActivity {

    /**
     * Null before initPayment and again after a premium purchase, which is why the lifecycle
     * methods check it.
     */
    protected AdHelper mAdHelper;
    protected BillingPurchase mBillingPurchase;

    protected void initPayment() {
        mBillingPurchase = new BillingPurchase();
        // The owned products are read on every initPayment, and the premium flag is set from this
        // list, so it is cleared when the store no longer lists the premium product.
        List<String> owned = mBillingPurchase.queryOwnedSkus();
        ThemeManager.getInstance().setOwnSkus(owned);
        PreferenceSettings.setPremium(owned.contains(ThemeManager.SKU_PREMIUM));
        mAdHelper = new AdHelper(this);
        initiCompleted();
    }

    protected void initiCompleted() {
        // Asks for the options menu to be rebuilt now that the owned products are known.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    protected void onPremiumPurchased() {
        PreferenceSettings.setPremium(true);
        // The ad helper is destroyed and dropped, so onResume, onPause and onDestroy skip it from
        // now on.
        if (mAdHelper != null)
            mAdHelper.onDestroy();
        mAdHelper = null;
        // A layout may use either container id or neither, hence the null check.
        for (int id : new int[]{R.id.layout_ads, R.id.layout_ad}) {
            View v = findViewById(id);
            if (v != null)
                v.setVisibility(View.GONE);
        }
        // Added to the owned list so that screens reading ThemeManager see premium without asking
        // the store again.
        ThemeManager.getInstance().addOwnSkus(ThemeManager.SKU_PREMIUM);
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHandler.KEY_KEY, ThemeManager.SKU_PREMIUM);
        bundle.putString(AnalyticsHandler.KEY_PREMIUM, "PREMIUM");
        logEvent(AnalyticsHandler.EVENT_PURCHASE, bundle);
    }

    public void showBuyDialog(boolean auto) {
        // An empty price (the store did not answer) gives the plain buy label; otherwise the price
        // is appended straight to the btn_buyat text, with no separator added.
        String price = mBillingPurchase.getPrice(ThemeManager.SKU_PREMIUM);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.premium_title)
                .setMessage(R.string.premium_message)
                .setPositiveButton(price.isEmpty() ? getString(R.string.btn_buy) : getString(R.string.btn_buyat) + price,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // purchase reports only the store's verdict; any result other than
                                // RESULT_OK shows the not-purchased message.
                                if (mBillingPurchase.purchase(ThemeManager.SKU_PREMIUM))
                                    onPremiumPurchased();
                                else
                                    Toast.makeText(getApplicationContext(), R.string.msg_not_purchased, Toast.LENGTH_LONG).show();
                            }
                        })
                .setNegativeButton(R.string.btn_cancel, null);
        // Only the automatically shown dialog offers the opt-out, which is stored as no_buy_dialog
        // in the review preferences.
        if (auto) {
            builder.setNeutralButton(R.string.btn_no_buy_dialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getSharedPreferences("review", Context.MODE_PRIVATE).edit().putBoolean("no_buy_dialog", true).apply();
                }
            });
        }
        builder.show();
    }

    public void onPurchaseTheme(ThemeBean theme) {
        String sku = theme.getProductKey();
        // A failed purchase leaves the owned list untouched.
        if (!mBillingPurchase.purchase(sku)) {
            Toast.makeText(getApplicationContext(), R.string.msg_not_purchased, Toast.LENGTH_LONG).show();
            return;
        }
        ThemeManager.getInstance().addOwnSkus(sku);
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHandler.KEY_KEY, sku);
        bundle.putString(AnalyticsHandler.KEY_NAME, theme.getName());
        bundle.putString(AnalyticsHandler.KEY_PREMIUM, PreferenceSettings.isPremium() ? "PREMIUM" : "NOT PREMIUM");
        logEvent(AnalyticsHandler.EVENT_PURCHASE, bundle);
        // Sent only after a successful purchase, on the app-local broadcast bus.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(ThemeManager.ACTION_THEME_APPLIED));
    }

    /* No analytics service is bundled: events go to the log */
    public void logEvent(String name, Bundle params) {
        Log.d("Analytics", name + " " + params);
    }

    protected abstract void onResult(int requestCode, int resultCode, Intent data);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // No results at all (an interrupted request) count as cancelled; otherwise a single denial
        // is enough, so [GRANTED, DENIED] gives RESULT_CANCELED. data is always null here, so
        // onResult cannot rely on it for permission requests.
        int resultCode = grantResults.length > 0 ? RESULT_OK : RESULT_CANCELED;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                resultCode = RESULT_CANCELED;
        }
        onResult(requestCode, resultCode, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdHelper != null)
            mAdHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdHelper != null)
            mAdHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ads are torn down before super.onDestroy, while the activity is still alive.
        if (mAdHelper != null)
            mAdHelper.onDestroy();
        super.onDestroy();
    }
}
