/*
 * Stand-in for the Play Store billing service, written for this project: answers unpaid. Every
 * asked sku gets a price, nothing is owned, and a purchase is refused as cancelled unless the sku
 * is already in the owned set (which only a test in this package can fill).
 */
package com.android.vending.billing;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PlayStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static final String PRICE = "$1.99";

    static final Set<String> owned = new HashSet<>();

    private PlayStore() {
    }

    public static Map<String, String> querySkuPrices(Collection<String> skus) {
        Map<String, String> prices = new LinkedHashMap<>();
        for (String sku : skus) {
            prices.put(sku, PRICE);
        }
        return prices;
    }

    public static Set<String> getOwnedSkus() {
        return new HashSet<>(owned);
    }

    public static int purchase(String sku) {
        return owned.contains(sku) ? RESULT_OK : RESULT_USER_CANCELED;
    }
}
