package com.altero.pugpig.util;

import java.net.URL;

public class DataUtils {
	public static byte[] dataWithContentsOfURL(URL u) {
		return null;
	}
}
