// Stand-in for Google Play Billing 3.x's Purchase (not served): a purchase read from its JSON.
package com.android.billingclient.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JsonObject json;

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
        json = JsonParser.parseString(originalJson).getAsJsonObject();
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * A missing productId throws here, while the library's Purchase reads it with optString and
     * returns an empty string.
     */
    public String getSku() {
        return json.get("productId").getAsString();
    }

    public String getPurchaseToken() {
        return json.get("purchaseToken").getAsString();
    }

    public int getPurchaseState() {
        return json.get("purchaseState").getAsInt();
    }

    public boolean isAcknowledged() {
        return json.has("acknowledged") && json.get("acknowledged").getAsBoolean();
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
