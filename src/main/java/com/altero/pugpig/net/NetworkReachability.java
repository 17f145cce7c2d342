package com.altero.pugpig.net;


public class NetworkReachability {
	public static NetworkReachability.State networkReachabilityState() {
		return null;
	}
	public enum State {
		Wifi, Mobile, ;
	}
}
