/*
 * Creates its single instance lazily under the class lock. Providers sit in a copy-on-write list,
 * so a track method can iterate while registerProvider changes the list. Each track method takes a
 * new list of the providers enabled at that moment and forwards the call to each. providers()
 * returns a copy that includes disabled ones.
 */
package com.altero.pugpig.net.analytics;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the app's events to every enabled provider that the app registered at its start.
 */
public class KGAnalyticsManager
{
	private static KGAnalyticsManager sharedInstance;
	private final CopyOnWriteArrayList<KGAnalyticsContext> providers = new CopyOnWriteArrayList<KGAnalyticsContext>();

	/**
	 * Package-private; other code reaches the manager through sharedInstance.
	 */
	KGAnalyticsManager()
	{
	}

	public static synchronized KGAnalyticsManager sharedInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new KGAnalyticsManager();
		return sharedInstance;
	}

	/**
	 * Registers a provider (after its init()). There is one provider of each class: registering
	 * another of the same class replaces the earlier one.
	 */
	public synchronized void registerProvider(KGAnalyticsContext provider)
	{
		// The loop runs over a snapshot of the copy-on-write list, so removing during it is
		// allowed. Classes must match exactly, so a subclass and its parent are both kept.
		for (KGAnalyticsContext registered : providers)
		{
			if (registered.getClass() == provider.getClass())
				providers.remove(registered);
		}
		providers.add(provider);
	}

	public ArrayList<KGAnalyticsContext> providers()
	{
		return new ArrayList<KGAnalyticsContext>(providers);
	}

	/**
	 * Checked on every event, so setEnabled takes effect from the next call.
	 */
	private ArrayList<KGAnalyticsContext> enabledProviders()
	{
		ArrayList<KGAnalyticsContext> enabled = new ArrayList<KGAnalyticsContext>();
		for (KGAnalyticsContext provider : providers)
		{
			if (provider.isEnabled())
				enabled.add(provider);
		}
		return enabled;
	}

	// MARK: - Background events (AppService, DownloadService)

	public void trackBackgroundPushReceived()
	{
		for (KGAnalyticsContext provider : enabledProviders())
			provider.trackBackgroundPushReceived();
	}

	public void trackBackgroundDownloadDeferred()
	{
		for (KGAnalyticsContext provider : enabledProviders())
			provider.trackBackgroundDownloadDeferred();
	}

	public void trackBackgroundPushFailed(String reason)
	{
		for (KGAnalyticsContext provider : enabledProviders())
			provider.trackBackgroundPushFailed(reason);
	}

	// MARK: - Application life cycle (AppDelegate)

	public void trackApplicationWillEnterForeground()
	{
		for (KGAnalyticsContext provider : enabledProviders())
			provider.trackApplicationWillEnterForeground();
	}

	public void trackApplicationDidEnterBackground()
	{
		for (KGAnalyticsContext provider : enabledProviders())
			provider.trackApplicationDidEnterBackground();
	}

	// MARK: - Feeds (AppDelegate.setOPDSUpdated)

	public void trackOPDSFeedChecked(String opdsName)
	{
		for (KGAnalyticsContext provider : enabledProviders())
			provider.trackOPDSFeedChecked(opdsName);
	}

	public void trackOPDSFeedError(String opdsName)
	{
		for (KGAnalyticsContext provider : enabledProviders())
			provider.trackOPDSFeedError(opdsName);
	}
}
