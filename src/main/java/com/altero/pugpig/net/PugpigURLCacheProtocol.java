package com.altero.pugpig.net;

import java.net.URL;

public class PugpigURLCacheProtocol {
	public static boolean canInitWithURL(URL u) {
		return false;
	}
	public static android.webkit.WebResourceResponse responseForURL(URL u) {
		return null;
	}
}
