// Stand-in for Google Play Billing's QueryPurchasesParams (the real client binds the Play Store, which is not here).
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    /** The store sells in-app products only, so the type asked is not kept. */
    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
