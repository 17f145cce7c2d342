package com.altero.pugpig.util;


public class Dispatch {
	public static void performSelectorOnMainThread(Object target, String selector, Object arg) {
	}
	public static android.os.Handler mainQueue() {
		return null;
	}
	public static String describeMethod(Class<?> cls, String name) {
		return null;
	}
	public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object arg) {
	}
	public static void performSelectorAfterDelay(Object target, String selector, Object arg, double delay) {
	}
	public static Object invokeMethod(java.lang.reflect.Method m, Object target, Object... args) {
		return null;
	}
}
