/*
 * Details of one product of the store, as far as the app shows them: its formatted price.
 */
package incredible.apps.applock.iab;

public class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
