// Stand-in for Google Play Billing's BillingClient: it deals with the stand-in PlayStore in this
// folder instead of binding the Play Store's billing service, which is not here. Listeners are
// answered at once, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The real API's documented values. */
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Connects and reports OK at once on the calling thread, unlike the real client, which binds
     * the billing service and reports setup later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
    }

    private BillingResult result(int responseCode) {
        return new BillingResult(connected ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        if (connected) {
            // Any product id gets details here. The real store returns only the products it has
            // configured.
            for (QueryProductDetailsParams.Product product : params.productList) {
                productDetailsList.add(new ProductDetails(product.productId));
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), productDetailsList);
    }

    /**
     * No purchase screen is shown: the set answer is applied and the listener is called before
     * this returns. The real client reports the purchase later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = result(PlayStore.flowResponse);
        List<Purchase> purchases = null;
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
            if (PlayStore.owns(productId)) {
                billingResult = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            } else {
                purchases = Collections.singletonList(PlayStore.addPurchase(productId));
            }
        }
        listener.onPurchasesUpdated(billingResult, purchases);
        return billingResult;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = connected ? PlayStore.getPurchases() : new ArrayList<>();
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = connected ? PlayStore.find(params.purchaseToken) : null;
        if (purchase != null) {
            PlayStore.purchases.remove(purchase);
        }
        responseListener.onConsumeResponse(owned(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = connected ? PlayStore.find(params.purchaseToken) : null;
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(owned(purchase));
    }

    private BillingResult owned(Purchase purchase) {
        return result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }
}
