// Stand-in for Play Billing's BillingClientStateListener (not served by any registry): told when the (stand-in) connection is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
