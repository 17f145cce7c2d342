package com.urbanairship.analytics;

/**
 * Stand-in for the Airship SDK's CustomEvent and its Builder (no registry here serves the SDK):
 * an event name with an optional value.
 */
public class CustomEvent extends Event {
	private final String eventName;
	private final Double eventValue;

	private CustomEvent(String eventName, Double eventValue) {
		this.eventName = eventName;
		this.eventValue = eventValue;
	}

	@Override
	public String toString() {
		return eventValue == null ? eventName : eventName + " value " + eventValue;
	}

	public static class Builder {
		private final String eventName;
		private Double eventValue;

		public Builder(String eventName) {
			this.eventName = eventName;
		}

		/**
		 * Accepts NaN and infinity, which the Airship SDK's setEventValue rejects with
		 * NumberFormatException.
		 */
		public CustomEvent.Builder setEventValue(double v) {
			eventValue = v;
			return this;
		}

		public CustomEvent create() {
			return new CustomEvent(eventName, eventValue);
		}
	}
}
