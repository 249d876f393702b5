/* Stand-in for Google Play Billing v2 (com.android.billingclient.api.SkuDetailsParams):
   the skus to look up (the stand-in store has in-app products only). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SkuDetailsParams {

    private final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private List<String> skusList = Collections.emptyList();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList == null
                    ? Collections.<String>emptyList()
                    : new ArrayList<>(skusList);
            return this;
        }

        /**
         * The type is dropped here, while the real params keep it for getSkuType.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(Collections.unmodifiableList(skusList));
        }
    }
}
