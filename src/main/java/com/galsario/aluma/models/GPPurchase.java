/*
 * Purchase record of package, product and token; the no-argument constructor marks it a
 * subscription by default.
 */
package com.galsario.aluma.models;

public class GPPurchase {

    public String packageName;
    public String productId;

    public String purchaseToken;

    public boolean subscription;

    public GPPurchase() {
        this.subscription = true;
    }
}
