// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (not served by any registry): answer to an acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
