package com.altero.pugpig.util;

import java.util.Date;

public class DateUtils {
	public static Date dateWithHTTPDTFString(String s) {
		return null;
	}
}
