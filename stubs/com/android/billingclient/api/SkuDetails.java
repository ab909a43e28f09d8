// Stand-in for Google Play Billing 3.x's SkuDetails (not served): one entry of sku_catalogue.json.
package com.android.billingclient.api;

public class SkuDetails {
    private String sku;
    private String title;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
