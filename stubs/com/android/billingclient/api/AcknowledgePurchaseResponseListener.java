// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
