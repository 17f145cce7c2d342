/*
 * Lifecycle hooks with no return values; each one only tells the delegate that a transition is
 * happening.
 */
package com.altero.pugpig.app;

/**
 * The application's lifecycle callbacks, called by {@link ViewControllerHelper} as the app's
 * screens come and go.
 */
public interface ApplicationDelegate
{
  void willResignActive();
  void didFinishLaunching();
  void didEnterBackground();
  void willEnterForeground();
  void didBecomeActive();
}
