/*
 * Forwards printf-style messages to PPLog.Log.
 */
package com.altero.pugpig.util;

public class Helper {
	public static void Log(String fmt, Object... args) {
		PPLog.Log(fmt, args);
	}
}
