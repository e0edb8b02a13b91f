/*
 * The products the store answered for a query, keyed by their sku.
 */
package incredible.apps.applock.iab;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    void addSkuDetails(String sku, String price) {
        skuMap.put(sku, new SkuDetails(price));
    }

    /* True when the store gave details of at least one product */
    public boolean hasSku() {
        return !skuMap.isEmpty();
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
