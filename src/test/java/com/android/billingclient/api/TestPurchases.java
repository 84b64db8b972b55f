package com.android.billingclient.api;

/** Test-only way to give the billing stand-in a held subscription (and take it back). */
public final class TestPurchases {
    public static Purchase hold(String sku) {
        Purchase purchase = new Purchase(sku, "token-" + sku);
        BillingClient.purchases.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.purchases.clear();
    }
}
