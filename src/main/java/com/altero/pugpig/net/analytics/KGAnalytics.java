/*
 * Declares only the enabled flag; the tracking methods live on KGAnalyticsContext, which does not
 * implement this interface.
 */
package com.altero.pugpig.net.analytics;

/**
 * An analytics provider. Its tracking methods are those of {@link KGAnalyticsContext}, the base
 * every provider extends; the manager hands events only to providers that are enabled.
 */
public interface KGAnalytics
{
	boolean isEnabled();

	void setEnabled(boolean enable);
}
