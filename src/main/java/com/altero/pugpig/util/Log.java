/*
 * Forwards printf-style messages to PPLog.Log under a lower-case name.
 */
package com.altero.pugpig.util;

public class Log {
	public static void log(String fmt, Object... args) {
		PPLog.Log(fmt, args);
	}
}
