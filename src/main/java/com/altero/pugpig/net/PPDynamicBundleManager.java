package com.altero.pugpig.net;


public class PPDynamicBundleManager {
	public static String pathForResource(String p) {
		return null;
	}
}
