package com.altero.pugpig.net.auth;


public class PPPurchasesManager {
	public static PPPurchasesManager sharedManager() {
		return null;
	}
	public boolean hasPugpigProviders() {
		return false;
	}
	public boolean canBuySubscription() {
		return false;
	}
}
