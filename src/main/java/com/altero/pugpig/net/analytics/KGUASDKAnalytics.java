/*
 * Mirrors the app's analytics calls to the Airship SDK as custom events, and keeps a set of device
 * push tags in step with them. Each override runs the superclass version first, then builds a
 * CustomEvent. Most overrides also add or remove a tag in the shared set and push the whole set to
 * the push manager. Custom user properties are turned into Airship tag groups and a named-user id.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Every override calls super before any Airship work, so the base context's own tracking happens
 * first.
 */
public class KGUASDKAnalytics extends KGAnalyticsContext {
    /**
     * Tags start from those the device already has and build up across calls; the full set is
     * handed to setTags after every change, and only the LoggedIn tag is ever removed.
     */
    private Set<String> mTags = new HashSet<String>(UAirship.shared().getPushManager().getTags());
    /**
     * Field initialisers run before the constructor body, so mTags is filled from
     * UAirship.shared() before this field is assigned; Airship must already be set up when this
     * class is built.
     */
    private final UAirship mUAirship;
    private final String mLoggedInTag;

    public KGUASDKAnalytics() {
        mUAirship = UAirship.shared();
        // trackLogin adds this tag and trackLogout removes it.
        mLoggedInTag = "LoggedIn";
    }

    // -- Custom properties

    private String getStringFromCustomProperty(Object propertyObject) {

        // The empty-string default means callers never get null: a null value, an empty list or
        // any other type all give "".
        String result = "";

        // A property may be a String or a list whose first entry is used.
        if (propertyObject instanceof ArrayList) {
            // The cast is unchecked, so list entries must be Strings for the assignment below to
            // succeed.
            ArrayList<String> listValue = (ArrayList<String>)propertyObject;
            if (listValue.size() > 0) {
                result = listValue.get(0);
            }
        }
        else if (propertyObject instanceof String) {
            result = (String)propertyObject;
        }

        return result;

    }

    @Override
    public void setCustomUserProperties(Dictionary customUserProperties) {

        // A null argument is treated as an empty dictionary, so clearing the properties still goes
        // through the comparison and the super call.
        if (customUserProperties == null) {
            customUserProperties = new Dictionary();
        }
        // If the maps are equal the method returns here, so super is not called and no tag groups
        // are pushed again.
        if (customUserProperties.map().equals(customUserProperties().map())) {
            return;
        }
        super.setCustomUserProperties(customUserProperties);

        for (String key : (ArrayList<String>) customUserProperties().allKeys()) {
            if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                // The tag group is the rest of the key after the prefix: a key ending in
                // "custom_tags/interests" gives the group "interests".
                String tagGroup = key.substring("http://schema.pugpig.com/custom_tags/".length());
                String value = getStringFromCustomProperty(customUserProperties().objectForKey(key));
                // A value of "sport, news" splits to ["sport", " news"], and the trim gives
                // {"sport", "news"}; an empty value gives one empty-string entry.
                String[] splitValue = value.split(",");
                for (int i=0;i<splitValue.length;i++) {
                    splitValue[i] = splitValue[i].trim();
                }
                // setTags replaces every tag in that group with this set, and apply commits the
                // edit.
                UAirship.shared().getPushManager().editTagGroups()
                        .setTags(tagGroup, new HashSet<String>(Arrays.asList(splitValue)))
                        .apply();
            }
            else if (key.startsWith("http://schema.pugpig.com/custom_analytics/UserID")) {
                String userID = getStringFromCustomProperty(customUserProperties().objectForKey(key));
                if (userID != null) {
                    UAirship.shared().getNamedUser().setId(userID);
                }
            }
        }

    }

    // -- Analytics

    @Override
    public void trackDocumentOpen(Document document) {

        super.trackDocumentOpen(document);

        // The event and the tag share one name per document uuid, so the tag set grows by one tag
        // for each distinct document opened.
        String eventName = "EditionOpened:" + document.uuid();
        CustomEvent.Builder customEvent = new CustomEvent.Builder(eventName);
        mTags.add(eventName);

        mUAirship.getAnalytics().addEvent(customEvent.create());
        // The whole accumulated set is sent rather than only the new tag, because setTags replaces
        // the device's tags.
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackDownloadEnd(Document document) {

        super.trackDownloadEnd(document);

        String eventName = "DownloadCompleted:" + document.uuid();
        CustomEvent.Builder customEvent = new CustomEvent.Builder(eventName);
        mTags.add(eventName);

        mUAirship.getAnalytics().addEvent(customEvent.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackDownloadFailed(Document document) {

        super.trackDownloadFailed(document);

        // Failed downloads are recorded only as events; no tag is added.
        CustomEvent.Builder customEvent = new CustomEvent.Builder("DownloadFailed:" + document.uuid());
        mUAirship.getAnalytics().addEvent(customEvent.create());
    }

    @Override
    public void trackLogin() {

        super.trackLogin();

        CustomEvent.Builder customEvent = new CustomEvent.Builder("Login");
        // mTags is a Set, so repeated logins leave a single LoggedIn tag.
        mTags.add(mLoggedInTag);

        mUAirship.getAnalytics().addEvent(customEvent.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {

        super.trackLoginFailedWithError(error);

        CustomEvent.Builder customEvent = new CustomEvent.Builder("LoginFailed");

        mUAirship.getAnalytics().addEvent(customEvent.create());
    }


    @Override
    public void trackLogout() {

        super.trackLogout();

        CustomEvent.Builder customEvent = new CustomEvent.Builder("Logout");
        // Removing a tag that is absent does nothing, so a logout without a login still sends the
        // unchanged set.
        mTags.remove(mLoggedInTag);

        mUAirship.getAnalytics().addEvent(customEvent.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackSingleIssuePurchase(String productId, String issueLocalizedTitle, double price, String currencyCode, String transactionId) {

        super.trackSingleIssuePurchase(productId, issueLocalizedTitle, price, currencyCode, transactionId);

        CustomEvent.Builder customEvent = new CustomEvent.Builder("SingleIssuePurchase:" + productId);
        // Only the price goes on the event; the currency code and transaction id are not sent.
        customEvent.setEventValue(price);
        // The tag uses "Purchased" while the event uses "Purchase", and each product gets its own
        // tag.
        mTags.add("SingleIssuePurchased:" + productId);

        mUAirship.getAnalytics().addEvent(customEvent.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackSubscriptionPurchase(String productId, String subscriptionLabel, double price, String currencyCode, String transactionId) {

        super.trackSubscriptionPurchase(productId, subscriptionLabel, price, currencyCode, transactionId);

        CustomEvent.Builder customEvent = new CustomEvent.Builder("SubscriptionPurchase:" + productId);
        customEvent.setEventValue(price);

        mUAirship.getAnalytics().addEvent(customEvent.create());
        // Unlike single issues, this tag has no product id, so every subscription product shares
        // one tag.
        mTags.add("SubscriptionPurchased");
        mUAirship.getPushManager().setTags(mTags);
    }

}
