package com.altero.pugpig.net.analytics;


public interface KGAnalytics {
}
