package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

public class AmazonManager {
	public static Boolean storeIsAvailableFlag;
	public static AmazonManager registerInstance() {
		return null;
	}
	public boolean hasPurchased(String sku) {
		return false;
	}
	public String price(String sku) {
		return null;
	}
	public boolean isLoggedIn() {
		return false;
	}
	public void subscribe(String sku, String parentSku) {
	}
	public static Dictionary buildNotificationDictionary(Authorisation.ChangeType t, String productIdentifier, Object x) {
		return null;
	}
	public String tokenForSku(String sku) {
		return null;
	}
	public String activeUserId() {
		return null;
	}
}
