// Stand-in for the Play Store behind BillingClient: its purchases are shared by every client.
// The billing flow answers unpaid (USER_CANCELED) until a test's own call sets another answer;
// only a test's own call adds a purchase without the flow, such as one left unfinished.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayStore {
    static final List<Purchase> purchases = new ArrayList<>();
    static int flowResponse = BillingClient.BillingResponseCode.USER_CANCELED;

    private PlayStore() {}

    public static void setFlowResponse(int responseCode) {
        flowResponse = responseCode;
    }

    public static Purchase addPurchase(String productId) {
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString());
        purchases.add(purchase);
        return purchase;
    }

    public static List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    public static void reset() {
        purchases.clear();
        flowResponse = BillingClient.BillingResponseCode.USER_CANCELED;
    }

    static boolean owns(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static Purchase find(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
