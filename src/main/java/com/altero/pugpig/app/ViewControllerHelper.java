/*
 * Bridges Android activity lifecycle callbacks to ViewController-style events and app-wide
 * notifications. Each activity forwards its create, start, stop, resume, pause, configuration and
 * result callbacks to its own helper, which calls the controller's init, viewDidLoad, appearance,
 * rotation and memory hooks. Static fields shared by every helper count started activities and
 * track the foreground activity. This lets the application delegate hear launch, active, resign,
 * background, foreground and terminate events for the whole app rather than for each activity.
 * Presenting a controller packs a ViewLauncher's init method, arguments and runnables into the
 * intent, and onCreate unpacks them.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

class ViewControllerHelper
{
  /**
   * Set by presentViewController and cleared only in the next global layout callback registered by
   * onPreStart.
   */
  static boolean           isPresenting;

  private Activity         activity;
  private int              layoutResID;
  private ViewGroup        view;
  private Runnable         sizeRunnable;
  private int              currentOrientation;
  private boolean          wasCreated                  = false;
  private ViewController.IntentCompletionHandler
                           intentCompletionHandler     = null;
  /**
   * Incremented before each launch, so the first request code used is 9001; onActivityResult
   * accepts only the latest code.
   */
  private int              intentRequestCode           = 9000;
  private boolean          isFinished                  = false;
  
  /**
   * Shared by all helpers: incremented in onPostStart and decremented in onPreStop, so zero means
   * no activity is currently started.
   */
  private static int       activityCount;
  private static boolean   isActive;
  private static boolean   appDidEnterBackground;
  private static boolean   finishedLaunching;
  /**
   * Claimed by the first activity resumed while it is null, and released only by that same
   * activity's pause.
   */
  private static Activity  foregroundActivity;
  
  
  ViewControllerHelper(Activity activity)
  {
    this.activity = activity;
  }
  
  
  ViewControllerHelper(Activity activity, int layoutResID)
  {
    this.activity = activity;
    this.layoutResID = layoutResID;
  }
  
  
  /**
   * Runs 100 ms after a pause, or at once when the last activity stops. If no activity has resumed
   * by then, the app resigns active, so switching quickly between two activities posts neither
   * resign nor become-active.
   */
  private void checkForegroundActivityState()
  {
    if (isActive && foregroundActivity == null)
    {
      NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
      Application.delegate.willResignActive();
      isActive = false;
    }
  }
  
  
  /**
   * Nests the launcher data in an "initBundle" whose class loader can unpack
   * ParcelableIntentExtra. The class name goes in separately so presentViewController can push it
   * and finish can pop it.
   */
  static Intent getIntent(ViewLauncher launcher, Context context)
  {
    Intent intent = new Intent(context, launcher.cls);
    Bundle bundle = new Bundle();
    bundle.setClassLoader(ParcelableIntentExtra.class.getClassLoader());
    bundle.putParcelable("initMethod", new ParcelableIntentExtra(launcher.method));
    bundle.putParcelable("initArguments", new ParcelableIntentExtra(launcher.args));
    bundle.putParcelable("onInitRunnable", new ParcelableIntentExtra(launcher.onInitRunnable));
    bundle.putParcelable("onLoadRunnable", new ParcelableIntentExtra(launcher.onLoadRunnable));      
    intent.putExtra("initBundle", bundle);
    intent.putExtra("launchClass", launcher.cls.getCanonicalName());
    return intent;
  }
  
  
  /**
   * Returns null when the intent, the bundle or the key is absent, which onCreate treats as having
   * no launcher data.
   */
  static ParcelableIntentExtra getIntentExtra(Intent intent, String key)
  {
    Bundle bundle = intent != null ? intent.getBundleExtra("initBundle") : null;
    return bundle != null ? (ParcelableIntentExtra)bundle.getParcelable(key) : null;
  }


  /**
   * The push here pairs with the pop in finish for the same class name.
   */
  static void presentViewController(Context context, Intent intent)
  {
    isPresenting = true;
    ParcelableIntentExtra.pushIntent(intent.getStringExtra("launchClass"));
    context.startActivity(intent);
  }

  
  void dismissViewController()
  {
    activity.finish();
  }
  
  
  /**
   * Reports isPresenting, which is true from presentation until the new view's first layout after
   * start.
   */
  boolean dispatchTouchEvent(MotionEvent event)
  {
    return isPresenting;
  }
  
  
  /**
   * Clears topViewController only if this activity holds it. isFinished makes the pop happen at
   * most once, and it also suppresses the appearance callbacks in the layout listener.
   */
  void finish()
  {
    if (Application.topViewController == activity)
    {
      Application.topViewController = null;
    }
    Intent intent = activity.getIntent();
    if (!isFinished && intent.hasExtra("launchClass"))
    {
      ParcelableIntentExtra.popIntent(intent.getStringExtra("launchClass"));
    }
    isFinished = true;
  }
  
  
  Context getContext()
  {
    return activity;
  }
  
  
  /**
   * Allows one pending request per helper and returns false while a handler is waiting. Each
   * launch bumps the request code so an older result can't match, and a failed send clears the
   * handler so a later launch can proceed.
   */
  boolean launchIntent(IntentSender intent, ViewController.IntentCompletionHandler handler)
  {
    if (intentCompletionHandler != null)
    {
      return false;
    }
    
    try
    {
      intentCompletionHandler = handler;
      intentRequestCode++;
      activity.startIntentSenderForResult(intent, intentRequestCode, new Intent(), 0, 0, 0);
      return true;
    }
    catch (IntentSender.SendIntentException e)
    {
      intentCompletionHandler = null;
      return false;
    }
  }
  

  /**
   * Clearing after the run is what allows launchIntent to accept the next request.
   */
  void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if ((intentCompletionHandler != null) && (requestCode == intentRequestCode))
    {
      intentCompletionHandler.run(resultCode, data);
      intentCompletionHandler = null;
    }
  }


  /**
   * Cancels any size poll still pending, then calls willRotate. It then polls until the view's
   * size changes before calling didRotate. Example: a 1080x1920 view still reading 1080x1920 on
   * the first run is rechecked every 25 ms until it reads 1920x1080.
   */
  void onConfigurationChanged(Configuration newConfig)
  {
    final int newOrientation = newConfig.orientation;
    
    if (sizeRunnable != null)
    {
      if (view().getHandler() != null)
      {
        view().getHandler().removeCallbacks(sizeRunnable);
      }
      sizeRunnable = null;
    }
    
    ((ViewController)activity).willRotateToInterfaceOrientation(newOrientation);
    
    // Polls the view until its size differs from the pre-rotation size
    class SizeChecker implements Runnable
    {
      /**
       * The size captured before rotation, passed on to each reposted checker.
       */
      Size currentSize;
    
      public SizeChecker(Size currentSize)
      {
        this.currentSize = currentSize;
      }

    
      @Override
      public void run()
      {
        // While the orientation has changed and the view's size still equals the size captured
        // before rotation, it checks again every 25 ms. didRotate then gets the old orientation,
        // and the new one is stored afterwards.
        Size newSize = new Size(view.getWidth(), view.getHeight());
        // If the new orientation equals the stored one, didRotate runs on the first pass without
        // waiting for a size change.
        if (newSize.equals(currentSize) && newOrientation != currentOrientation)
        {
          sizeRunnable = new SizeChecker(currentSize);
          view().postDelayed(sizeRunnable, 25);
        }
        else
        {
          ((ViewController)activity).didRotateFromInterfaceOrientation(currentOrientation);
          currentOrientation = newOrientation;
        }
      }
    }

    // The size is captured here, before the posted runnable runs after the layout for the new
    // configuration.
    sizeRunnable = new SizeChecker(new Size(view.getWidth(), view.getHeight()));
    view.post(sizeRunnable);
  }


  /**
   * The topViewController is claimed only if none is set. The init method runs before the onInit
   * runnable, and both run before the content view is prepared.
   */
  void onCreate(Bundle savedInstanceState)
  {
    Application.initialiseFromActivity(activity);
    currentOrientation = activity.getResources().getConfiguration().orientation;
    if (Application.topViewController == null)
    {
      Application.topViewController = (ViewController)activity;
    }
    
    Intent intent = activity.getIntent();
    ParcelableIntentExtra initMethod = getIntentExtra(intent, "initMethod");
    ParcelableIntentExtra initArguments = getIntentExtra(intent, "initArguments");
    // Both extras are required; an activity started without launcher data falls back to init().
    if (initMethod != null && initArguments != null)
    {
      Method method = (Method)initMethod.object();
      Object[] args = (Object[])initArguments.object();
      // A null method finishes the activity instead of initialising it.
      if (method == null)
      {
        activity.finish();
      }
      else
      {
        if (args == null)
        {
          Dispatch.invokeMethod(method, activity);
        }
        else
        {
          Dispatch.invokeMethod(method, activity, args);
        }
      }
    }
    else
    {
      ((ViewController)activity).init();
    }

    ParcelableIntentExtra onInitRunnable = getIntentExtra(intent, "onInitRunnable");
    if (onInitRunnable != null)
    {
      RunnableWith<Activity> initRunnable = (RunnableWith<Activity>)onInitRunnable.object();
      if (initRunnable != null)
      {
        initRunnable.run(activity);
      }
    }
    
    // Static, so only the first activity created in the process posts the launch notification.
    if (!finishedLaunching)
    {
      finishedLaunching = true;
      NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);
      Application.delegate.didFinishLaunching();
    }
    
    // With a layout resource, the view is the content container holding it. Otherwise existing
    // content is reused, and an empty or missing container is replaced by a full-size FrameLayout.
    if (layoutResID != 0)
    {
      activity.setContentView(layoutResID);
      view = (ViewGroup)activity.findViewById(android.R.id.content);
    }
    else
    {
      view = (ViewGroup)activity.findViewById(android.R.id.content);
      if (view == null || view.getChildCount() == 0)
      {
        view = new FrameLayout(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(view);
      }
    }
    
    // Tells the next layout listener to run the one-time load steps.
    wasCreated = true;
  }


  void onDestroy()
  {
    finish();
    ((ViewController)activity).viewDidUnload();
    // onPreStop has already decremented the count, so zero means no other activity is started.
    if (activityCount == 0)
    {
      NotificationCenter.postNotification(Application.WillTerminateNotification, null);
    }
  }


  void onLowMemory()
  {
    ((ViewController)activity).didReceiveMemoryWarning();
  }


  void onPause()
  {
    if (foregroundActivity == activity)
    {
      foregroundActivity = null;
    }
    // The delay gives the next activity's onResume time to claim foregroundActivity before the
    // check runs.
    Dispatch.mainQueue().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        checkForegroundActivityState();
      }
    }, 100);
  }


  void onPostStart()
  {
    activityCount++;
  }


  void onPostStop()
  {
    ((ViewController)activity).viewDidDisappear();
    // Zero here means the last started activity has stopped; onPreStart clears the flag and posts
    // will-enter-foreground.
    if (activityCount == 0)
    {
      appDidEnterBackground = true;
      NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);
      Application.delegate.didEnterBackground();
    }
  }


  void onPreStart()
  {
    if (appDidEnterBackground)
    {
      appDidEnterBackground = false;
      NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);
      Application.delegate.willEnterForeground();
    }

    // The listener removes itself first, so it fires once per start. After onCreate it also runs
    // viewDidLoad, invalidates a single child and runs the onLoad runnable. Resetting wasCreated
    // makes later restarts call only viewWillAppear and viewDidAppear.
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        DeprecatedUtils.removeOnGlobalLayoutListener(view, this);
        if (!isFinished)
        {
          if (wasCreated)
          {
            ((ViewController)activity).viewDidLoad();
            if (view.getChildCount() == 1)
            {
              view.getChildAt(0).invalidate();
            }
            
            ParcelableIntentExtra onLoadRunnable = getIntentExtra(activity.getIntent(), "onLoadRunnable");
            if (onLoadRunnable != null)
            {
              RunnableWith<Activity> loadRunnable = (RunnableWith<Activity>)onLoadRunnable.object();
              if (loadRunnable != null)
              {
                loadRunnable.run(activity);
              }
            }
          }

          ((ViewController)activity).viewWillAppear();
          ((ViewController)activity).viewDidAppear();
        }
        
        isPresenting = false;
        wasCreated = false;
      }
    });
    
    // Requesting layout when none is pending ensures the listener above receives a callback.
    if (!view.isLayoutRequested())
    {
      view.requestLayout();
    }
  }


  void onPreStop()
  {
    // The decrement runs before viewWillDisappear. When it reaches zero, resign-active is checked
    // at once instead of waiting for the pause timer.
    activityCount--;
    if (activityCount == 0)
    {
      checkForegroundActivityState();
    }
    ((ViewController)activity).viewWillDisappear();
  }


  void onRestart()
  {
  }


  void onResume()
  {
    // Only an activity resumed while no foreground activity is held becomes top controller.
    // Become-active is posted only when the app is inactive.
    if (foregroundActivity == null)
    {
      foregroundActivity = activity;
      Application.topViewController = (ViewController)activity;
    }
    if (!isActive)
    {
      NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
      Application.delegate.didBecomeActive();
      isActive = true;
    }
  }


  void presentViewController(ViewLauncher launcher)
  {
    presentViewController(activity, getIntent(launcher, activity));
  }


  ViewGroup view()
  {
    return view;
  }


}
