/*
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing is not served here): what a purchase flow is for (a product with its offer, or an older SkuDetails).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a purchase flow's product-details list and SkuDetails exactly as given and checks neither.
 */
public final class BillingFlowParams {
    private final List<ProductDetailsParams> productDetailsParamsList;
    private final SkuDetails skuDetails;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList, SkuDetails skuDetails) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.skuDetails = skuDetails;
    }

    /** The product ids that the flow is for. */
    List<String> getProductIds() {
        ArrayList<String> ids = new ArrayList<>();
        if (skuDetails != null) {
            ids.add(skuDetails.getSku());
        }
        for (ProductDetailsParams params : productDetailsParamsList) {
            if (params != null && params.productDetails != null) {
                ids.add(params.productDetails.getProductId());
            }
        }
        return ids;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.productDetailsParamsList = new ArrayList<>(list);
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * Play Billing's build() throws IllegalArgumentException when no product details are
         * given. This stub builds anyway, with an empty list and a null SkuDetails.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(productDetailsParamsList, skuDetails);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
