package com.urbanairship.analytics;

/**
 * Stand-in for the Airship SDK's Event (no registry here serves the SDK).
 */
public abstract class Event {
}
