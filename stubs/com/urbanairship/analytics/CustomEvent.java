package com.urbanairship.analytics;


public class CustomEvent extends Event {
	public static class Builder {
		public Builder(String eventName) {
		}
		public CustomEvent.Builder setEventValue(double v) {
			return null;
		}
		public CustomEvent create() {
			return null;
		}
	}
}
