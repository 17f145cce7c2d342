/*
 * Everything the instance reports comes from a user id and a sku-to-token map, which only the
 * package-private record methods fill. reset discards the instance and turns the flag off, so the
 * next registerInstance builds a new one with no records. The flag is static, but the records
 * belong to the instance, and apart from registerInstance and reset, nothing is synchronized.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.util.HashMap;

/**
 * STAND-IN for the Amazon Appstore billing service, which cannot run here. It answers from the
 * purchase records the store would have delivered, and no store delivers any: not logged in,
 * nothing purchased, no token, no price. subscribe() starts nothing and records nothing. Only a
 * test's own call (the package-private recordLogin / recordPurchase) records a login or a purchase.
 */
public class AmazonManager {
    /** Whether the store can sell; it cannot here. */
    public static Boolean storeIsAvailableFlag = false;

    /**
     * Set by registerInstance and cleared by reset.
     */
    private static AmazonManager instance;

    /**
     * Null means logged out; isLoggedIn tests exactly that.
     */
    private String userId;
    /** Purchased sku → receipt token. */
    private final HashMap<String, String> purchases = new HashMap<String, String>();

    /** The one instance. */
    public static synchronized AmazonManager registerInstance() {
        if (instance == null)
            instance = new AmazonManager();
        return instance;
    }

    /** A fresh connection to the store at the app's start: no records, store unavailable. */
    static synchronized void reset() {
        // A caller still holding the old instance keeps its records; only later registerInstance
        // calls see the new one.
        instance = null;
        storeIsAvailableFlag = false;
    }

    /** For tests only: the store reports this user as logged in. */
    void recordLogin(String userId) {
        this.userId = userId;
    }

    /** For tests only: the store delivers a purchase receipt of this sku. */
    void recordPurchase(String sku, String token) {
        purchases.put(sku, token);
    }

    public boolean isLoggedIn() {
        return userId != null;
    }

    public String activeUserId() {
        return userId;
    }

    /**
     * A null sku is false at once rather than being looked up.
     */
    public boolean hasPurchased(String sku) {
        return sku != null && purchases.containsKey(sku);
    }

    /**
     * Null for a sku never purchased; a purchase recorded with a null token also gives null, and
     * hasPurchased tells the two apart.
     */
    public String tokenForSku(String sku) {
        return purchases.get(sku);
    }

    /** No product data is delivered here. */
    public String price(String sku) {
        return null;
    }

    public void subscribe(String sku, String parentSku) {
        PPLog.Log("AmazonManager: no store here to subscribe to %s (parent %s)", sku, parentSku);
    }

    /** The userInfo of a KGAuthChangeNotification. */
    public static Dictionary buildNotificationDictionary(Authorisation.ChangeType t, String productIdentifier, Object error) {
        Dictionary d = new Dictionary();
        d.setObject(t, "changeType");
        d.setObject(productIdentifier, "productIdentifier");
        d.setObject(error, "error");
        return d;
    }
}
