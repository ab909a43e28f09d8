// Stand-in for Google Play Billing 3.x's AcknowledgePurchaseResponseListener (not served).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
