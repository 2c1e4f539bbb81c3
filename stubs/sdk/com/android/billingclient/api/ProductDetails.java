// Stand-in for Google Play Billing Library's ProductDetails: the product as the store lists it.
package com.android.billingclient.api;

public final class ProductDetails {

    /**
     * Only the id is kept here, while Play Billing's ProductDetails also gives the type, title and
     * price offers.
     */
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
