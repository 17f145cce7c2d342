package com.altero.pugpig.util;


public class PPLog {
	public static void Log(String fmt, Object... args) {
	}
}
