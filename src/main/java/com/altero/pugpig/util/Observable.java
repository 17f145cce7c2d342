package com.altero.pugpig.util;


public interface Observable {
	public void addObserver(Object observer, String keyPath, int options, Object context);
	public void removeObserver(Object observer, String keyPath);
	public void willChangeValueForKey(String key);
	public void didChangeValueForKey(String key);
	public static class ObservationManager {
		public ObservationManager(Object owner) {
		}
		public void addObserver(Object observer, String keyPath, int options, Object context) {
		}
		public void removeObserver(Object observer, String keyPath) {
		}
		public void willChangeValueForKey(String key) {
		}
		public void didChangeValueForKey(String key) {
		}
	}
}
