// Part of the Play Billing stand-in (see BillingClient): a product offered with no price list.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "not for sale here";
    }
}
