/*
 * Sets up process-wide state when the process starts. It stores the application context, tracks
 * the resumed activity through activity lifecycle callbacks, registers the purchase providers,
 * creates the AppDelegate and registers two analytics providers with the shared manager. Other
 * code reads this state through the static accessors. initialiseFromActivity fills in the context
 * only while it is still null.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.analytics.KGLogAnalytics;
import com.altero.pugpig.net.analytics.KGUASDKAnalytics;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;

/**
 * The application named in the manifest: it holds the app's context, its delegate and the screen
 * on top, and names the lifecycle notifications that {@link ViewControllerHelper} posts.
 */
public class Application extends android.app.Application
{
  public static String WillResignActiveNotification = "ApplicationWillResignActiveNotification";
  public static String DidFinishLaunchingNotification = "ApplicationDidFinishLaunchingNotification";
  public static String WillTerminateNotification = "ApplicationWillTerminateNotification";
  public static String DidEnterBackgroundNotification = "ApplicationDidEnterBackgroundNotification";
  public static String WillEnterForegroundNotification = "ApplicationWillEnterForegroundNotification";
  public static String DidBecomeActiveNotification = "ApplicationDidBecomeActiveNotification";

  /**
   * Set once in onCreate; public and static, so it can be read directly or through delegate().
   */
  public static ApplicationDelegate delegate;
  /**
   * Cleared in onCreate; nothing in this class sets it afterwards.
   */
  public static ViewController topViewController;

  /**
   * The application context rather than an activity's, so holding it statically does not keep a
   * screen alive.
   */
  private static Context context;
  private static Activity topActivity;

  @Override
  public void onCreate()
  {
    super.onCreate();
    context = getApplicationContext();
    topActivity = null;
    topViewController = null;
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
    {
      @Override public void onActivityCreated(Activity a, Bundle b) { }
      @Override public void onActivityStarted(Activity a) { }
      // Every resumed activity becomes the top one, replacing any earlier value.
      @Override public void onActivityResumed(Activity a) { topActivity = a; }
      // Cleared only when the paused activity is still the one recorded, so a late pause of an
      // older screen cannot wipe out a newer one that has already resumed.
      @Override public void onActivityPaused(Activity a) { if (topActivity == a) topActivity = null; }
      @Override public void onActivityStopped(Activity a) { }
      @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
      @Override public void onActivityDestroyed(Activity a) { if (topActivity == a) topActivity = null; }
    });
    // The providers are registered before the delegate is created, and this order is kept here.
    PPPurchasesManager.registerProviders();
    delegate = new AppDelegate();
    // The analytics providers: created, set up and registered here only
    KGLogAnalytics logAnalytics = new KGLogAnalytics();
    // Each provider is initialised before it is registered, so the manager never holds one that
    // has not been set up.
    logAnalytics.init();
    KGAnalyticsManager.sharedInstance().registerProvider(logAnalytics);
    KGUASDKAnalytics airshipAnalytics = new KGUASDKAnalytics();
    airshipAnalytics.init();
    KGAnalyticsManager.sharedInstance().registerProvider(airshipAnalytics);
  }

  public static Context context()
  {
    return context;
  }

  public static ApplicationDelegate delegate()
  {
    return delegate;
  }

  /** The resumed activity on top, or null when none is. */
  public static Activity topActivity()
  {
    return topActivity;
  }

  /** Takes the app's context from an activity when the application has not set it. */
  public static void initialiseFromActivity(Activity a)
  {
    // onCreate always overwrites the context, so this only has an effect while the context is
    // still null.
    if (context == null)
    {
      context = a.getApplicationContext();
    }
  }
}
