// Stand-in for Google Play Billing's ProductDetailsResponseListener (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
