/*
 * An Activity base class that forwards each lifecycle callback to a ViewControllerHelper, which
 * turns them into ViewController calls; it also hosts at most one popover fragment. The helper
 * runs before super for start, stop, destroy and finish, and after super for the other callbacks,
 * and overrides should keep these positions. showPopover replaces any current popover, and destroy
 * removes it. onSaveInstanceState also calls destroy, so a popover never outlives a state save.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.PPPopover;
import com.altero.pugpig.ui.PPPopoverDelegate;

/**
 * An activity that is a ViewController: every lifecycle step goes through its ViewControllerHelper,
 * and the ViewController callbacks do nothing unless a subclass overrides them.
 */
public class StandardViewController extends Activity implements ViewController, PPPopoverDelegate
{
  /**
   * One helper for each activity, built with this instance before onCreate runs.
   */
  private ViewControllerHelper helper = new ViewControllerHelper(this);
  /**
   * The popover currently shown, or null when there is none.
   */
  private Fragment popover;
  /**
   * The last layout params a popover gave. They are kept after destroy and used when the next
   * popover's view is added.
   */
  private FrameLayout.LayoutParams popoverLayoutParams;

  public StandardViewController()
  {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    helper.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart()
  {
    // The helper is called on both sides of super.onStart, before and after the platform's own
    // start.
    helper.onPreStart();
    super.onStart();
    helper.onPostStart();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    helper.onRestart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    helper.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    helper.onPause();
  }

  @Override
  protected void onStop()
  {
    helper.onPreStop();
    super.onStop();
    helper.onPostStop();
  }

  @Override
  protected void onDestroy()
  {
    // The helper runs before the activity is torn down by super.onDestroy.
    helper.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    helper.onLowMemory();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    helper.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    helper.onActivityResult(requestCode, resultCode, data);
  }

  /** Touches are swallowed while a screen is being presented. */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // When the helper consumes the event, the || short-circuits and the activity's normal dispatch
    // never sees the touch.
    return helper.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
  }

  @Override
  public void finish()
  {
    // The helper is told before the platform starts finishing the activity.
    helper.finish();
    super.finish();
  }

  public ViewGroup view()
  {
    return helper.view();
  }

  public Context getContext()
  {
    return helper.getContext();
  }

  public void dismissViewController()
  {
    helper.dismissViewController();
  }

  public void presentViewController(ViewLauncher launcher)
  {
    helper.presentViewController(launcher);
  }

  /** Returns false while an earlier intent's result is outstanding or when sending fails. */
  public boolean launchIntent(IntentSender intent, IntentCompletionHandler handler)
  {
    return helper.launchIntent(intent, handler);
  }

  public Object init()
  {
    return this;
  }

  public void willRotateToInterfaceOrientation(int orientation)
  {
  }

  public void didRotateFromInterfaceOrientation(int orientation)
  {
  }

  public void viewDidLoad()
  {
  }

  public void viewWillAppear()
  {
  }

  public void viewDidAppear()
  {
  }

  public void viewWillDisappear()
  {
  }

  public void viewDidDisappear()
  {
  }

  public void viewDidUnload()
  {
  }

  public void didReceiveMemoryWarning()
  {
  }

  /**
   * Shows a popover fragment over this screen, with this screen as its delegate. It is added
   * without a container: its onCreateView inflates its layout without attaching it, so its view
   * is placed here with the layout params it gives.
   */
  public void showPopover(PPPopover thePopover)
  {
    // An existing popover is removed first, so at most one is ever attached.
    destroy();
    // The delegate is set before the fragment is added, because the popover calls setLayoutParams
    // back while it creates its view.
    thePopover.setDelegate(this);
    popover = (Fragment)thePopover;
    getFragmentManager().beginTransaction().add(popover, null).commit();
    // The add runs immediately, so the fragment's view exists and its layout params are known
    // before the view is placed below.
    getFragmentManager().executePendingTransactions();
    // A popover that makes no view stays attached as a fragment only.
    if (popover.getView() != null)
    {
      view().addView(popover.getView(), popoverLayoutParams);
    }
  }

  /** The popover gives its layout params when its view is made and on each configuration change. */
  public void setLayoutParams(FrameLayout.LayoutParams lp)
  {
    popoverLayoutParams = lp;
    // Before the popover's view exists, the params are only stored here for showPopover to use.
    if (popover != null && popover.getView() != null)
    {
      popover.getView().setLayoutParams(lp);
    }
  }

  /**
   * The popover is closed before the screen's state is saved: the platform would bring it back
   * without its delegate and without a place in this screen's view.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // The popover is removed before super saves the state, so the saved state no longer holds it.
    destroy();
    super.onSaveInstanceState(outState);
  }

  /** Removes the popover's view and the popover. */
  public void destroy()
  {
    if (popover == null)
    {
      return;
    }
    // A fragment added without a container does not detach its own view, so the view is removed
    // from this screen by hand.
    if (popover.getView() != null)
    {
      view().removeView(popover.getView());
    }
    getFragmentManager().beginTransaction().remove(popover).commit();
    // The remove runs immediately, so the popover is fully gone when this returns, before
    // showPopover adds a new one.
    getFragmentManager().executePendingTransactions();
    popover = null;
  }
}
