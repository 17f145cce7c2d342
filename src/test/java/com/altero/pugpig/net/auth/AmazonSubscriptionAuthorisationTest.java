/*
 * Runs AmazonSubscriptionAuthorisation against a local credentials server whose reply depends on
 * the product_sku query parameter, recording every query's decoded parameters. Each handler call
 * is kept as an array of identifier, user, password, headers and error. Each
 * KGAuthChangeNotification info is collected by an observer that is added in setup and removed in
 * teardown. register writes the credentials URL and SKU settings and reruns provider registration
 * to get the single provider. subscribe records a login and the parent purchase, and await idles
 * the main looper until enough handler calls arrive.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedServer;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AmazonSubscriptionAuthorisationTest {
    private HttpServer server;
    private final List<Map<String, String>> queries = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Object[]> results = new ArrayList<Object[]>();
    private final List<Dictionary> changes = new ArrayList<Dictionary>();
    /**
     * Collects the info of each auth change notification, in posting order.
     */
    private final NotificationCenter.Observer observer = (name, sender, info) -> changes.add(info);
    private final AuthCompletionHandler handler = (id, user, password, headers, error) -> results.add(new Object[] {id, user, password, headers, error});

    /** The credentials server: its answer depends on the product_sku of the query. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/credentials", exchange -> {
            Map<String, String> q = new LinkedHashMap<String, String>();
            // Splits the raw query on "&" and each pair at its first "=", URL-decoding only the
            // value. LinkedHashMap keeps the request's order for the toString comparison.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
                q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            queries.add(q);
            String sku = q.get("product_sku");
            // expired gets a top-level SubscriptionExpired error, and cancelled a
            // PurchaseCancelled error with the message "Refunded". unknown gets empty credentials,
            // and e4 gets an X-Edition-Key header built from the token. Any other sku gets the
            // user id back with the password "pw-" plus the sku.
            String body = sku.equals("expired") ? "<error status=\"SubscriptionExpired\"/>"
                    : sku.equals("cancelled") ? "<credentials><error status=\"PurchaseCancelled\" message=\"Refunded\"/></credentials>"
                    : sku.equals("unknown") ? "<credentials/>"
                    : sku.equals("e4") ? "<credentials><header name=\"X-Edition-Key\">key-" + q.get("token") + "</header></credentials>"
                    : "<credentials><userid>" + q.get("user_id") + "</userid><password>pw-" + sku + "</password></credentials>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        NotificationCenter.addObserver("KGAuthChangeNotification", observer);
    }

    @After
    public void stopServer() {
        NotificationCenter.removeObserver("KGAuthChangeNotification", observer);
        server.stop(0);
    }

    private String credentialsURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/credentials";
    }

    /** Sets the app's settings and runs the start's registration again (the app started before the test). */
    private AmazonSubscriptionAuthorisation register() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PPPurchasesManager.CREDENTIALS_URL_SETTING, credentialsURL())
                .putString(PPPurchasesManager.PARENT_SUBSCRIPTION_SKU_SETTING, "parent.sku")
                .putString(PPPurchasesManager.SUBSCRIPTION_SKU_SETTING, "monthly").commit();
        PPPurchasesManager.registerProviders();
        // These settings yield exactly one provider, which must be the Amazon one.
        assertEquals(1, PPPurchasesManager.sharedManager().authorisations().size());
        return (AmazonSubscriptionAuthorisation)PPPurchasesManager.sharedManager().authorisations().get(0);
    }

    /** The test's own record of a login and of the parent subscription. */
    private static void subscribe() {
        AmazonManager.registerInstance().recordLogin("user 1");
        AmazonManager.registerInstance().recordPurchase("parent.sku", "tok/1");
    }

    private void await(int count) throws Exception {
        // Polls for up to 10 s; the assertion then fails on too few results, or on too many that
        // arrived early.
        for (long end = System.currentTimeMillis() + 10000; results.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, results.size());
    }

    private int code(int i) {
        // Element 4 of a result is the error, here cast to AuthError to read its code.
        return ((AuthError)results.get(i)[4]).code();
    }

    @Test
    public void unpaidStandInFailsAtOnce() {
        AmazonSubscriptionAuthorisation auth = register();
        // With no login the handler is called at once with -1. After a login without the parent
        // purchase it gets -4, and no query reaches the server either time.
        auth.requestCredentialsForProductIdentifier("e3", handler);
        assertEquals(-1, code(0));
        assertFalse(auth.isSubscribed());

        AmazonManager.registerInstance().recordLogin("user 1");
        auth.requestCredentialsForProductIdentifier("e3", handler);
        assertEquals("logged in, not subscribed", -4, code(1));
        assertTrue(queries.isEmpty());
    }

    @Test
    public void queueFetchesOneIdentifierAtATime() throws Exception {
        AmazonSubscriptionAuthorisation auth = register();
        subscribe();
        assertTrue(auth.isSubscribed());
        auth.requestCredentialsForProductIdentifier("e3", handler);
        // The repeated e3 joins the pending e3 request, so three requests make two queries and
        // both e3 handlers get user 1 with pw-e3.
        auth.requestCredentialsForProductIdentifier("e3", handler);
        auth.requestCredentialsForProductIdentifier("e4", handler);
        await(3);

        assertEquals(2, queries.size());
        // The token "tok/1" arrives decoded, and the subscription SKU is sent as uuid.
        assertEquals("{user_id=user 1, product_sku=e3, subs_sku=parent.sku, token=tok/1, uuid=monthly}", queries.get(0).toString());
        assertEquals("e4", queries.get(1).get("product_sku"));
        for (int i = 0; i < 2; i++)
            assertEquals("[e3, user 1, pw-e3]", java.util.Arrays.toString(java.util.Arrays.copyOf(results.get(i), 3)));
        assertEquals("e4", results.get(2)[0]);
        // The e4 reply holds only a header, so it gives no user but a headers Dictionary keyed by
        // header name.
        assertNull(results.get(2)[1]);
        assertEquals("key-tok/1", ((Dictionary)results.get(2)[3]).objectForKey("X-Edition-Key"));
        // Successful fetches post no change notification.
        assertTrue(changes.isEmpty());

        // A parent subscription that lapses while a request waits fails it; later requests run
        auth.requestCredentialsForProductIdentifier("e3", handler);
        auth.requestCredentialsForProductIdentifier("e4", handler);
        // Swaps in a new AmazonManager with a login but no parent purchase before the queued
        // requests run; the fifth result then fails with -4.
        auth.manager = new AmazonManager();
        auth.manager.recordLogin("user 1");
        await(5);
        assertEquals(-4, code(4));
        // Once a new parent purchase is recorded, the next e4 request sends the new token and gets
        // the key built from it.
        auth.manager.recordPurchase("parent.sku", "tok/2");
        auth.requestCredentialsForProductIdentifier("e4", handler);
        await(6);
        assertEquals("key-tok/2", ((Dictionary)results.get(5)[3]).objectForKey("X-Edition-Key"));
    }

    @Test
    public void serverAnswersMapToErrors() throws Exception {
        AmazonSubscriptionAuthorisation auth = register();
        subscribe();
        // PurchaseCancelled fails the handlers of that identifier only; the queue goes on.
        auth.requestCredentialsForProductIdentifier("cancelled", handler);
        auth.requestCredentialsForProductIdentifier("e4", handler);
        auth.requestCredentialsForProductIdentifier("cancelled", handler);
        await(3);
        assertEquals(-3, code(0));
        assertEquals("Refunded", ((AuthError)results.get(0)[4]).customMessage());
        assertEquals("cancelled", results.get(1)[0]);
        assertEquals(-3, code(1));
        assertNull(results.get(2)[4]);
        assertEquals(1, changes.size());
        assertEquals(Authorisation.ChangeType.error, changes.get(0).objectForKey("changeType"));
        assertEquals("cancelled", changes.get(0).objectForKey("productIdentifier"));

        // SubscriptionExpired fails every queued handler.
        results.clear();
        // SubscriptionExpired fails e3 too, with -4, without querying it, since the last query is
        // for expired, and posts one more notification.
        auth.requestCredentialsForProductIdentifier("expired", handler);
        auth.requestCredentialsForProductIdentifier("e3", handler);
        await(2);
        assertEquals(-4, code(0));
        assertEquals("e3", results.get(1)[0]);
        assertEquals(-4, code(1));
        assertEquals(2, changes.size());
        assertEquals("expired", queries.get(queries.size() - 1).get("product_sku"));

        // An answer with neither credentials nor status, then a refused connection.
        results.clear();
        // Empty credentials give -1. After the server stops, the refused connection gives -2, and
        // each failure posts a notification, four in all.
        auth.requestCredentialsForProductIdentifier("unknown", handler);
        await(1);
        assertEquals(-1, code(0));
        server.stop(0);
        auth.requestCredentialsForProductIdentifier("e3", handler);
        await(2);
        assertEquals(-2, code(1));
        assertEquals(4, changes.size());
    }

    @Test
    public void purchasesManagerReadsProvidersAndStoresCredentials() throws Exception {
        PPPurchasesManager manager = PPPurchasesManager.sharedManager();
        // Before register writes the settings, the shared manager holds no providers.
        assertTrue("no settings, no provider", manager.authorisations().isEmpty());
        assertFalse(manager.hasPugpigProviders());
        assertFalse(manager.canBuySubscription());

        register();
        manager = PPPurchasesManager.sharedManager();
        assertFalse("the store is not available here", manager.canBuySubscription());
        // The test sets the static store-availability flag directly, which turns
        // canBuySubscription true.
        AmazonManager.storeIsAvailableFlag = true;
        assertTrue(manager.canBuySubscription());
        assertFalse(manager.hasPurchased("e3"));
        subscribe();
        // Recording the parent purchase is enough for hasPurchased to report e3, a paid edition.
        assertTrue(manager.hasPurchased("e3"));

        // A purchased paid edition is downloaded with the credentials its provider fetched.
        FeedServer feed = new FeedServer();
        try {
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(feed.url("/feed.xml"), true, (flags, error) -> { });
            FeedServer.waitFor(() -> DocumentManager.sharedManager().documentWithUuid("e3") != null);
            Document e3 = DocumentManager.sharedManager().documentWithUuid("e3");
            PPDocumentUtils.download(e3, PPDocumentUtils.RequestedBy.User);
            FeedServer.waitFor(() -> e3.state() == 5);
            // The zip request carries Basic authorisation built from the fetched user and
            // password, while the feed request carries none.
            String basic = Base64.encodeToString("user 1:pw-e3".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            assertEquals("Basic " + basic, feed.authorizations.get("/e3/edition.zip"));
            assertNull(feed.authorizations.get("/feed.xml"));
        } finally {
            // Passes null headers for the e3 prefix on the shared manager, in a finally block so
            // it runs even when an assertion fails.
            DocumentManager.sharedManager().setHTTPHeaderFieldsForURLPrefix(null, feed.url("/e3/").toString());
            feed.stop();
        }
    }
}
