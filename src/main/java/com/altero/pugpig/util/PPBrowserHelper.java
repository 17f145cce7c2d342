package com.altero.pugpig.util;

import java.net.URL;

public class PPBrowserHelper {
	public static void openURL(URL url) {
	}
}
