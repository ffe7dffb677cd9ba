// Stand-in for Google Play Billing's BillingClientStateListener (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
