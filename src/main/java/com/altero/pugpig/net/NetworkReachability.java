/*
 * Asks the system ConnectivityManager on every call, with no cached value, and reduces the active
 * network to one of three states.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

/**
 * The kind of network the app can reach now, from the ConnectivityManager: a mobile network, or
 * Wifi for any other connected one (Wi-Fi, Ethernet).
 */
public class NetworkReachability {
	public enum State {
		NotReachable, Wifi, Mobile, ;
	}

	public static NetworkReachability.State networkReachabilityState() {
		ConnectivityManager manager = (ConnectivityManager)Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and the lack of any active network are both treated as not reachable.
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected())
			return State.NotReachable;
		return (info.getType() == ConnectivityManager.TYPE_MOBILE) ? State.Mobile : State.Wifi;
	}
}
