// Stand-in for Play Billing's BillingClient (not served by any registry): it connects at once and answers
// unpaid: no purchase is owned and a launched flow never completes. Only a test can report a purchase,
// through reportPurchasesForTest; the purchases it reports are owned from then on, as Play would keep them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private static final String TAG = "BillingClient";

    private static volatile BillingClient lastBuilt;
    private static List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test-only: hands {@code result} and {@code purchases} to the PurchasesUpdatedListener of the last
     * client built, directly on the calling thread (call it from the main thread); an OK result makes them
     * the owned purchases. Nothing else ever reports a purchase.
     */
    public static void reportPurchasesForTest(BillingResult result, List<Purchase> purchases) {
        BillingClient client = lastBuilt;
        if (client == null || client.listener == null) {
            throw new IllegalStateException("No BillingClient with a listener has been built");
        }
        if (result.getResponseCode() == BillingResponseCode.OK) {
            ownedPurchases = new ArrayList<>(purchases);
        }
        client.listener.onPurchasesUpdated(result, purchases);
    }

    /** Connects; the listener is told (on the main looper) that setup finished with OK. */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Answers (on the main looper) OK with the owned purchases: none, unless a test reported some. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>(ownedPurchases);
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(ok(), owned));
    }

    /** Answers (on the main looper) OK with one ProductDetails for each product asked. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails());
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(ok(), Collections.unmodifiableList(details)));
    }

    /** "Launches" the purchase flow (returns OK), but no purchase ever completes. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow for " + params.productDetailsParamsList.size() + " product(s)");
        return ok();
    }

    /** Answers (on the main looper) OK. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        Log.d(TAG, "acknowledgePurchase " + params.purchaseToken);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            lastBuilt = client;
            return client;
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
