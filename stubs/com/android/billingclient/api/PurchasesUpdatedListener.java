// Stand-in for Google Play Billing's PurchasesUpdatedListener (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
