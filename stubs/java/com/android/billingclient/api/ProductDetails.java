// Stand-in for Play Billing's ProductDetails (not served by any registry): the details of one product.
package com.android.billingclient.api;

public final class ProductDetails {
    ProductDetails() {
    }
}
