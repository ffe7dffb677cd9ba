// Stand-in for Google Play Billing's ConsumeResponseListener (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
