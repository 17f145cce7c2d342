/*
 * Grants per-product credentials when the Amazon user is logged in and owns a parent subscription
 * SKU. Requests are queued as identifier and handler pairs and handled one identifier at a time.
 * validateAccess fills a URL template with the user id, SKU and token and fetches XML
 * asynchronously. The download callback completes or fails the matching handlers, posts
 * KGAuthChangeNotification on failure, then calls processPendingCredentialRequests again for the
 * next identifier. The processingRequests flag keeps only one download in flight.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

public class AmazonSubscriptionAuthorisation implements Authorisation {

    /**
     * A flat list alternating a String identifier with its AuthCompletionHandler; even indices
     * hold identifiers and the next index holds the handler.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList();
    /**
     * Stays true across each download and callback; it is cleared only when the queue is empty or
     * the subscription check fails.
     */
    private boolean processingRequests;
    private String endPoint;
    private String parentSubscriptionSku;
    AmazonManager manager = AmazonManager.registerInstance();

    public AmazonSubscriptionAuthorisation(String baseUrl, String parentSubscriptionSku, String subscriptionSku)
    {
        // The four %s slots are filled in order by String.format in validateAccess: user id,
        // product SKU, parent SKU, token.
        endPoint = baseUrl + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";
        // The uuid parameter is added only for a non-empty SKU, and it is fixed for the object's
        // lifetime.
        if (subscriptionSku != null && subscriptionSku.length() != 0) {
            endPoint += "&uuid=" + DeprecatedUtils.urlEncode(subscriptionSku);
        }
        this.parentSubscriptionSku = parentSubscriptionSku;
    }

    /**
     * The identifier is ignored: once the parent subscription is owned, every product counts as
     * purchased.
     */
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        return isSubscribed();
    }

    public boolean isSubscribed()
    {
        return manager.hasPurchased(parentSubscriptionSku);
    }

    public String key()
    {
        return null;
    }

    public String price(String productIdentifier)
    {
        return manager.price(productIdentifier);
    }

    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler completionHandler)
    {
        // These checks answer at once without queuing; -1 and -4 map to the generic and
        // "subscription expired" messages in AuthHelper.displayAuthError.
        if (!manager.isLoggedIn())
            completionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
        else if (!isSubscribed())
            completionHandler.run(productIdentifier, null, null, null, new AuthError(-4));
        else
        {
            // The identifier must be added before its handler, because the notification loops read
            // the handler at index i + 1.
            pendingCredentialsRequests.add(productIdentifier);
            pendingCredentialsRequests.add(completionHandler);
            // When a download is already running, the new pair waits; that download's callback
            // will reach it.
            if (!processingRequests)
                processPendingCredentialRequests();
        }
    }

    public Boolean storeIsAvailable()
    {
        return AmazonManager.storeIsAvailableFlag;
    }

    public void subscribe(String productIdentifier)
    {
        manager.subscribe(productIdentifier, parentSubscriptionSku);
    }


    private void processPendingCredentialRequests()
    {
        if (pendingCredentialsRequests.size() > 0)
        {
            processingRequests = true;
            final String productIdentifier = (String)pendingCredentialsRequests.get(0);
            // The subscription is checked again because it may have changed while the request
            // waited in the queue.
            if (manager.hasPurchased(parentSubscriptionSku))
            {
                validateAccess(productIdentifier);
            }
            else
            {
                // Code -4 fails every pending request, not only this identifier, and
                // suppressDisplay is true, so AuthHelper shows no alert for it.
                sendFailedNotifications(-4, null, true);
                processingRequests = false;
                NotificationCenter.postNotification("KGAuthChangeNotification", this, 
						AmazonManager.buildNotificationDictionary(Authorisation.ChangeType.error, productIdentifier, null));
            }
        }
        else
            processingRequests = false;
    }

    private void sendFailedNotifications(int error, String message, boolean suppressDisplay)
    {
        AuthError authError = new AuthError(error, message, null, suppressDisplay);
        // The list must not be empty here, or get(0) throws.
        String firstRequest = (String)pendingCredentialsRequests.get(0);
        int i = 0;
        // An expired subscription fails every pending request; other errors only those for the first identifier
        while (i < pendingCredentialsRequests.size())
        {
            String request = (String)pendingCredentialsRequests.get(i);
            if (error == -4 || request.equals(firstRequest))
            {
                AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i + 1);
                handler.run(request, null, null, null, authError);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
            }
            else
                i += 2;
        }
    }
    
    /**
     * Every handler queued for the first identifier gets the same credentials, so duplicate
     * requests share one download.
     */
    private void sendSuccessfulNotifications(String userID, String password, Dictionary credentialHTTPHeaders)
    {
        if (pendingCredentialsRequests.size() > 0)
        {
            String firstRequest = (String)pendingCredentialsRequests.get(0);
            int i = 0;

            while (i < pendingCredentialsRequests.size())
            {
                String request = (String)pendingCredentialsRequests.get(i);
                if (request.equals(firstRequest))
                {
                	AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i + 1);
                	handler.run(request, userID, password, credentialHTTPHeaders, null);
                    pendingCredentialsRequests.remove(i);
                    pendingCredentialsRequests.remove(i);
                }
                else
                    i += 2;
            }
        }
    }

    private void validateAccess(final String productIdentifier)
    {
        // Each value is URL-encoded before it is put into the template.
        String token = manager.tokenForSku(parentSubscriptionSku);
        String credentialsURLOnline = String.format(endPoint,
                                                    DeprecatedUtils.urlEncode(manager.activeUserId()),
                                                    DeprecatedUtils.urlEncode(productIdentifier),
                                                    DeprecatedUtils.urlEncode(parentSubscriptionSku),
                                                    DeprecatedUtils.urlEncode(token));
		URL credentialsURL = URLUtils.URLWithString(credentialsURLOnline);

		URLRequest request = new URLRequest(credentialsURL);
        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
        @Override
        public void run(URLResponse response, byte[] data, Exception error)
        {
            // errorCode stays -1 when the XML parses but holds neither credentials nor a
            // recognised status.
            boolean processOK = false;
            int errorCode = -1;
            String errorMessage = null;
            
            if (data != null && error == null)
            {
                XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData(data);
                // A top-level error status is used first, then one nested under credentials; the
                // message is read only from the nested form.
                String errorString = parser.stringFromQuery("/error/@status");
                if (errorString == null)
                    errorString = parser.stringFromQuery("/credentials/error/@status");
                errorMessage = parser.stringFromQuery("/credentials/error/@message");

                if (errorString != null && errorString.length() > 0)
                {
                    // Only these two status strings change the code; with -4 the failure clears
                    // the whole queue.
                    if (errorString.equalsIgnoreCase("PurchaseCancelled"))
                        errorCode = -3;
                    else if (errorString.equalsIgnoreCase("SubscriptionExpired"))
                        errorCode = -4;
                }
                
                String userID = parser.stringFromQuery("/credentials/userid");
                String password = parser.stringFromQuery("/credentials/password");
                // The header dictionary is keyed by each header element's name attribute.
                Dictionary httpHeaderDictionary = parser.dictionaryFromQuery("/credentials/header", "@name");
                
                // Success needs a non-empty user id and password, or at least one header; an error
                // status in the same XML is then ignored.
                if ((userID != null && password != null && userID.length() > 0 && password.length() > 0) || (httpHeaderDictionary != null && httpHeaderDictionary.count() > 0))
                {
                    processOK = true;
                    sendSuccessfulNotifications(userID, password, httpHeaderDictionary);
                }
            }
            else
                errorCode = -2;

            if (!processOK)
            {
                // suppressDisplay is false here, so an alert may be shown for these failures.
                sendFailedNotifications(errorCode, errorMessage, false);
                NotificationCenter.postNotification("KGAuthChangeNotification", AmazonSubscriptionAuthorisation.this, 
						AmazonManager.buildNotificationDictionary(Authorisation.ChangeType.error, productIdentifier, null));
            }

            // Runs after success and failure alike, moving on to the next queued identifier or
            // clearing processingRequests.
            processPendingCredentialRequests();
        }
        });
    }
}
