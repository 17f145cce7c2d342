package com.urbanairship.analytics;


public abstract class Event {
}
