// Stand-in for Play Billing's Purchase (not served by any registry): a purchase read from its JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;

    /**
     * Reads "productIds" (array of strings), "purchaseState" (a {@link PurchaseState} value),
     * "acknowledged" and "purchaseToken" from {@code originalJson}. The signature is not checked.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        List<String> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        }
        products = Collections.unmodifiableList(ids);
        purchaseState = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
        acknowledged = json.optBoolean("acknowledged", false);
        purchaseToken = json.optString("purchaseToken", "");
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
