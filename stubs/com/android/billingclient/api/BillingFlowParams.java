/* Stand-in for Google Play Billing v2 (com.android.billingclient.api.BillingFlowParams):
   the product to buy and the app's account id. */
package com.android.billingclient.api;

public class BillingFlowParams {

    private final String accountId;
    private final SkuDetails skuDetails;

    private BillingFlowParams(String accountId, SkuDetails skuDetails) {
        this.accountId = accountId;
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSku() {
        return skuDetails == null ? null : skuDetails.getSku();
    }

    /**
     * This stub's builder keeps only an account id and SkuDetails, while the Play Billing builder
     * takes further settings, such as an old SKU to replace.
     */
    public static class Builder {
        private String accountId;
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(accountId, skuDetails);
        }
    }
}
