/*
 * Process-wide publish and subscribe keyed by name, with one static registry that every caller
 * shares.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named notifications: observers register for a name and hear, on the posting thread, each
 * notification posted under that name with its sender and info.
 */
public class NotificationCenter {
	public interface Observer {
		void onNotification(String name, Object sender, Dictionary info);
	}

	/**
	 * Guarded by the class lock; a name's list is only ever emptied, never removed.
	 */
	private static final Map<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

	public static synchronized void addObserver(String name, Observer o) {
		List<Observer> list = observers.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			observers.put(name, list);
		}
		// Duplicates are allowed: an observer added twice is called twice for each post.
		list.add(o);
	}

	public static synchronized void removeObserver(String name, Observer o) {
		List<Observer> list = observers.get(name);
		// Takes out one registration, matched by equals.
		if (list != null)
			list.remove(o);
	}

	public static void postNotification(String name, Object sender) {
		postNotification(name, sender, null);
	}

	public static void postNotification(String name, Object sender, Dictionary info) {
		List<Observer> list;
		synchronized (NotificationCenter.class) {
			list = observers.get(name);
			// The copy is made under the lock and the callbacks run outside it, so observers can
			// add or remove themselves during delivery; an observer removed during a post still
			// hears that post.
			list = list == null ? null : new ArrayList<Observer>(list);
		}
		if (list == null)
			return;
		for (Observer o : list)
			o.onNotification(name, sender, info);
	}
}
