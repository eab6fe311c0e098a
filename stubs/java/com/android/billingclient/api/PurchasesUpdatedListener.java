// Stand-in for Play Billing's PurchasesUpdatedListener (not served by any registry): told of purchases (here only those a test reports).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
