package com.altero.pugpig.util;

import java.net.URL;

public class PropertyList {
	public static Object withContentsOfURL(URL u) {
		return null;
	}
}
