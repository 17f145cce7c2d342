/*
 * The callback contract between ViewControllerHelper and a screen. StandardViewController
 * implements each callback as a no-op, so a subclass overrides only the ones it needs.
 */
package com.altero.pugpig.app;

import android.content.Intent;

/**
 * A screen. ViewControllerHelper calls these as its activity is created, laid out, rotated,
 * shown, hidden and destroyed.
 */
public interface ViewController
{
  /** Called on creation when the screen was not launched with an init method. */
  Object init();
  void willRotateToInterfaceOrientation(int orientation);
  void didRotateFromInterfaceOrientation(int orientation);
  void viewDidLoad();
  void viewWillAppear();
  void viewDidAppear();
  void viewWillDisappear();
  void viewDidDisappear();
  void viewDidUnload();
  void didReceiveMemoryWarning();

  /** Receives the result of an IntentSender started by launchIntent. */
  interface IntentCompletionHandler
  {
    void run(int resultCode, Intent data);
  }
}
