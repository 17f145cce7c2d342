/*
 * A small key-value observing scheme: ObservationManager keeps (observer, keyPath, context)
 * records for one owner, and didChangeValueForKey calls each matching observer's
 * observeValueForKeyPath through reflection. willChangeValueForKey does nothing, the options are
 * ignored, and the change dictionary passed is always empty.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Key-value observing by name: observers of a key are called back with
 * observeValueForKeyPath(keyPath, owner, change, context) when the owner's value for that key changes.
 */
public interface Observable {
	public void addObserver(Object observer, String keyPath, int options, Object context);
	public void removeObserver(Object observer, String keyPath);
	public void willChangeValueForKey(String key);
	public void didChangeValueForKey(String key);

	public static class ObservationManager implements Observable {
		private final Object owner;
		/**
		 * Each entry is {observer, keyPath, context}; the same observer and key can be registered
		 * more than once.
		 */
		private final List<Object[]> observations = new ArrayList<Object[]>();

		public ObservationManager(Object owner) {
			this.owner = owner;
		}

		public synchronized void addObserver(Object observer, String keyPath, int options, Object context) {
			observations.add(new Object[] { observer, keyPath, context });
		}

		public synchronized void removeObserver(Object observer, String keyPath) {
			// The scan runs backwards so a removal does not skip the next entry, and every
			// matching registration is removed.
			for (int i = observations.size() - 1; i >= 0; i--) {
				Object[] o = observations.get(i);
				// The observer is matched by identity and the key path by equals.
				if (o[0] == observer && o[1].equals(keyPath))
					observations.remove(i);
			}
		}

		public void willChangeValueForKey(String key) {
		}

		public void didChangeValueForKey(String key) {
			List<Object[]> copy;
			synchronized (this) {
				// The callbacks run on a snapshot, outside the lock, so a callback may add or
				// remove observers.
				copy = new ArrayList<Object[]>(observations);
			}
			for (Object[] o : copy) {
				synchronized (this) {
					// An observer removed by an earlier callback hears nothing more.
					if (!o[1].equals(key) || !observations.contains(o))
						continue;
				}
				// An observer without the four-argument method is skipped without any error.
				Method m = callback(o[0].getClass());
				if (m != null)
					Dispatch.invokeMethod(m, o[0], key, owner, new Dictionary(), o[2]);
			}
		}

		private static Method callback(Class<?> cls) {
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				try {
					// Only the exact parameter types String, Object, Dictionary, Object match;
					// invokeMethod also makes a non-public method callable.
					return c.getDeclaredMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class);
				} catch (NoSuchMethodException e) {
					// look in the superclass
				}
			}
			return null;
		}
	}
}
