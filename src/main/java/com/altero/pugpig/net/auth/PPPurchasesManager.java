/*
 * Holds the registered authorisation providers in one shared instance and answers purchase
 * questions by asking them in registration order. registerProviders replaces the instance as a
 * whole, so a reference taken from sharedManager before that call keeps the old provider list.
 * requestCredentials picks a provider and wraps the caller's handler. On success the wrapper
 * installs the credentials as HTTP headers in DocumentManager before the caller hears back.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The authorisation providers the app registers at its start, and what they say about purchases.
 * An AmazonSubscriptionAuthorisation is registered only when the settings name its credentials URL
 * and parent subscription SKU (the app's default SharedPreferences, falling back to the string
 * resources of the same names, which are empty); otherwise there is no provider.
 */
public class PPPurchasesManager {
    public static final String CREDENTIALS_URL_SETTING = "pugpig_amazon_credentials_url";
    public static final String PARENT_SUBSCRIPTION_SKU_SETTING = "pugpig_amazon_parent_subscription_sku";
    public static final String SUBSCRIPTION_SKU_SETTING = "pugpig_amazon_subscription_sku";

    /**
     * Created lazily by sharedManager and replaced by registerProviders; both are static
     * synchronized, so they never race on this field.
     */
    private static PPPurchasesManager sharedManager;
    /**
     * Queried in registration order, and the first entry is the fallback provider in
     * requestCredentials.
     */
    private final ArrayList<Authorisation> authorisations = new ArrayList<Authorisation>();

    public static synchronized PPPurchasesManager sharedManager() {
        if (sharedManager == null)
            sharedManager = new PPPurchasesManager();
        return sharedManager;
    }

    /** Called at the app's start: a fresh store connection and the providers the settings name. */
    public static synchronized void registerProviders() {
        // Done before the new manager and its provider are built, so the provider is created after
        // the reset.
        AmazonManager.reset();
        sharedManager = new PPPurchasesManager();
        String url = setting(CREDENTIALS_URL_SETTING);
        String parentSku = setting(PARENT_SUBSCRIPTION_SKU_SETTING);
        // setting trims stored values, so whitespace-only settings count as empty and register
        // nothing; the child subscription SKU may be empty.
        if (url.length() > 0 && parentSku.length() > 0)
            sharedManager.authorisations.add(new AmazonSubscriptionAuthorisation(url, parentSku, setting(SUBSCRIPTION_SKU_SETTING)));
    }

    private static String setting(String key) {
        Context context = Application.context();
        // Computed first so that it is the answer even when there is no context yet.
        String fallback = StringUtils.getLocalizedString(key, "");
        if (context == null)
            return fallback;
        // Uses the same file name as AppDelegate.settings, so both read one store. A stored value
        // wins over the resource default.
        String value = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(key, fallback);
        // Only this path trims; the fallback returned above when the context is null is not
        // trimmed.
        return value == null ? "" : value.trim();
    }

    public ArrayList<Authorisation> authorisations() {
        // Returns the live list, not a copy, so a caller that changes it changes what the manager
        // queries.
        return authorisations;
    }

    /** Whether a login-based (publisher account) provider is registered: this project has none. */
    public boolean hasPugpigProviders() {
        return false;
    }

    /** Whether a registered provider's store is available to sell a subscription. */
    public boolean canBuySubscription() {
        for (Authorisation a : authorisations) {
            // Boolean.TRUE.equals treats a null answer as no, where plain unboxing would throw a
            // NullPointerException.
            if (Boolean.TRUE.equals(a.storeIsAvailable()))
                return true;
        }
        return false;
    }

    /** Whether a registered provider grants this (paid) product identifier. */
    public boolean hasPurchased(String productIdentifier) {
        return providerFor(productIdentifier) != null;
    }

    private Authorisation providerFor(String productIdentifier) {
        for (Authorisation a : authorisations) {
            // The first match wins. With no providers nothing matches and null is returned, so
            // hasPurchased is false.
            if (a.hasPurchasedProductIdentifier(productIdentifier))
                return a;
        }
        return null;
    }

    /**
     * Fetches the credentials of a paid product identifier from the provider that grants it (else
     * from the first provider, whose error says why; with none, error -1). On success the
     * credentials become HTTP headers (the server's headers, or Basic authorisation from its user id
     * and password) that DocumentManager adds to every request under urlPrefix; then the handler
     * runs with the provider's answer.
     */
    public void requestCredentials(String productIdentifier, final String urlPrefix, final AuthCompletionHandler handler) {
        Authorisation provider = providerFor(productIdentifier);
        // Asking the first provider anyway means the caller gets that provider's own error rather
        // than a bare -1.
        if (provider == null && authorisations.size() > 0)
            provider = authorisations.get(0);
        if (provider == null) {
            handler.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }
        provider.requestCredentialsForProductIdentifier(productIdentifier, new AuthCompletionHandler() {
            public void run(String productIdentifier, String userID, String password, Dictionary httpHeaders, AuthError error) {
                if (error == null) {
                    Dictionary headers = httpHeaders;
                    // Headers supplied by the server are used as they are; only an absent or empty
                    // set falls back to Basic authorisation.
                    if (headers == null || headers.count() == 0) {
                        headers = new Dictionary();
                        // Example: user "ann" with password "pw" gives "ann:pw", which encodes to
                        // "Basic YW5uOnB3". String concatenation turns a null userID or password
                        // into the text "null".
                        byte[] pair = (userID + ":" + password).getBytes(StandardCharsets.UTF_8);
                        // NO_WRAP keeps the encoded value on one line, as a header value must be.
                        headers.setObject("Basic " + Base64.encodeToString(pair, Base64.NO_WRAP), "Authorization");
                    }
                    // Installed before the caller's handler runs, so a request the handler starts
                    // under urlPrefix already carries the headers.
                    DocumentManager.sharedManager().setHTTPHeaderFieldsForURLPrefix(headers, urlPrefix);
                }
                // Runs on failure too. The caller gets the provider's original httpHeaders, not
                // the Basic header built above.
                handler.run(productIdentifier, userID, password, httpHeaders, error);
            }
        });
    }
}
