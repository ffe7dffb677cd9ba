// Stand-in for Google Play Billing's PurchasesResponseListener (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
