// Stand-in for Google Play Billing's ProductDetails (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
