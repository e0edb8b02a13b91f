/*
 * Talks to the store (com.android.vending.billing.PlayStore): which products are owned, what the
 * products cost and buying one. Every answer comes straight from the store, so nothing counts as
 * bought unless the store says so.
 */
package incredible.apps.applock.iab;

import com.android.vending.billing.PlayStore;

import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.activity.ThemesActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BillingPurchase {

    public List<String> queryOwnedSkus() {
        return new ArrayList<>(PlayStore.getOwnedSkus());
    }

    public Inventory querySkuDetails(Collection<String> skus) {
        Inventory inventory = new Inventory();
        for (Map.Entry<String, String> entry : PlayStore.querySkuPrices(skus).entrySet()) {
            inventory.addSkuDetails(entry.getKey(), entry.getValue());
        }
        return inventory;
    }

    /* Price of one product, "" when the store does not know it */
    public String getPrice(String sku) {
        SkuDetails details = querySkuDetails(Collections.singletonList(sku)).getSkuDetails(sku);
        return details == null ? "" : details.getPrice();
    }

    /* Hands the prices of the theme products and of the premium product to the themes screen */
    public void queryInverory(ThemesActivity activity) {
        activity.setInventory(querySkuDetails(ThemeManager.getInstance().getProductKeys()));
    }

    /* True only when the store completed the purchase */
    public boolean purchase(String sku) {
        return PlayStore.purchase(sku) == PlayStore.RESULT_OK;
    }
}
