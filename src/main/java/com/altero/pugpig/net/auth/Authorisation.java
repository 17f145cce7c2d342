/*
 * Contract a purchase provider implements; PPPurchasesManager asks each registered one whether it
 * grants a product, and asks one of them for credentials.
 */
package com.altero.pugpig.net.auth;

/**
 * A provider that decides whether product identifiers (editions) are purchased and fetches the
 * credentials to download them.
 */
public interface Authorisation {
    public enum ChangeType {
        error,
    }

    public boolean hasPurchasedProductIdentifier(String productIdentifier);

    public boolean isSubscribed();

    public String key();

    public String price(String productIdentifier);

    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler);

    /**
     * Boxed, so it may be null; PPPurchasesManager compares it with Boolean.TRUE, so null counts
     * as unavailable.
     */
    public Boolean storeIsAvailable();

    public void subscribe(String productIdentifier);
}
