package com.altero.pugpig.util;


public class NotificationCenter {
	public static void postNotification(String name, Object sender) {
	}
	public static void postNotification(String name, Object sender, Dictionary info) {
	}
}
