/*
 * Drives StandardViewController subclasses through Robolectric activity lifecycles to check screen
 * launching, application-wide notifications, rotation callbacks and intent results. setUp resets
 * ViewControllerHelper's static state by reflection, registers one observer for the six
 * application notifications and installs a recording AppDelegate; tearDown removes the observer.
 * Tests advance the paused main looper with idle so posted and delayed work runs, and deliver
 * round-trips intents through a Parcel so extras behave as between processes.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewControllerTest
{
  static final String[] NAMES = { Application.DidFinishLaunchingNotification, Application.DidBecomeActiveNotification,
    Application.WillResignActiveNotification, Application.DidEnterBackgroundNotification,
    Application.WillEnterForegroundNotification, Application.WillTerminateNotification };

  final List<String> posted = new ArrayList<String>();
  final List<String> delegateHeard = new ArrayList<String>();
  final NotificationCenter.Observer observer = new NotificationCenter.Observer()
  {
    @Override
    public void onNotification(String name, Object sender, Dictionary info)
    {
      // Stripping the prefix and suffix gives entries such as "DidBecomeActive", the same spelling
      // the delegate records, so the two lists can be compared directly.
      posted.add(name.replace("Application", "").replace("Notification", ""));
    }
  };

  /** A screen that records its rotation callbacks. */
  public static class RotatingController extends StandardViewController
  {
    /**
     * Each entry pairs the callback with the orientation constant it received, for example "will
     * 2" for landscape.
     */
    final List<String> calls = new ArrayList<String>();

    @Override
    public void willRotateToInterfaceOrientation(int orientation)
    {
      calls.add("will " + orientation);
    }

    @Override
    public void didRotateFromInterfaceOrientation(int orientation)
    {
      calls.add("did " + orientation);
    }
  }

  /** A screen launched with an init method, recording what it is called. */
  public static class OrderedController extends StandardViewController
  {
    /**
     * Static because Robolectric builds the screen from an intent rather than the test holding the
     * instance; the test clears it before each use.
     */
    static final List<String> order = new ArrayList<String>();

    /**
     * The launcher is expected to find this by its argument types: the test's launcher with an int
     * finds no matching init method and fails with NoSuchMethodError.
     */
    private Object initWithTitle(String title)
    {
      order.add("init " + title);
      return this;
    }

    @Override public void viewDidLoad() { order.add("viewDidLoad"); }
    @Override public void viewWillAppear() { order.add("viewWillAppear"); }
    @Override public void viewDidAppear() { order.add("viewDidAppear"); }
  }

  /** Each test is a fresh process start: the helper's per-process state starts over. */
  public static void resetProcessState() throws Exception
  {
    // Ints go back to 0, booleans to false and the rest to null, as in a new process; otherwise an
    // activity count or flag left by an earlier test would change which notifications post.
    for (String name : new String[] { "activityCount", "isActive", "appDidEnterBackground", "finishedLaunching",
      "foregroundActivity", "isPresenting" })
    {
      Field field = ViewControllerHelper.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, field.getType() == int.class ? (Object)0 : field.getType() == boolean.class ? (Object)false : null);
    }
  }

  @Before
  public void setUp() throws Exception
  {
    resetProcessState();
    for (String name : NAMES)
    {
      NotificationCenter.addObserver(name, observer);
    }
    // Each override records and then calls super so the base behaviour still runs; WillTerminate
    // has no override, which is why the delegate list equals only the first eight posted names.
    Application.delegate = new AppDelegate()
    {
      @Override public void didFinishLaunching() { delegateHeard.add("DidFinishLaunching"); super.didFinishLaunching(); }
      @Override public void didBecomeActive() { delegateHeard.add("DidBecomeActive"); super.didBecomeActive(); }
      @Override public void willResignActive() { delegateHeard.add("WillResignActive"); super.willResignActive(); }
      @Override public void didEnterBackground() { delegateHeard.add("DidEnterBackground"); super.didEnterBackground(); }
      @Override public void willEnterForeground() { delegateHeard.add("WillEnterForeground"); super.willEnterForeground(); }
    };
  }

  @After
  public void tearDown()
  {
    for (String name : NAMES)
    {
      NotificationCenter.removeObserver(name, observer);
    }
  }

  private static void idle(long ms)
  {
    // idleFor advances the simulated clock by that much and runs whatever falls due on the main
    // looper.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Delivers an intent as the platform does: parcelled, then read back with the app's class loader. */
  public static Intent deliver(Intent sent)
  {
    // Writing to a Parcel and reading back drops the in-memory extras, so extras must survive real
    // marshalling; the class loader is set so ParcelableIntentExtra can be rebuilt from the bytes.
    Parcel parcel = Parcel.obtain();
    sent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent intent = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    intent.setExtrasClassLoader(ParcelableIntentExtra.class.getClassLoader());
    return intent;
  }

  @Test
  public void launcherInitsScreenThenRunsItsRunnablesAndLayoutCallbacks()
  {
    StandardViewController host = Robolectric.buildActivity(StandardViewController.class).setup().get();
    OrderedController.order.clear();
    // The onInit and onLoad hooks are recorded in the same list as the screen's own callbacks so
    // their position among them can be checked.
    host.presentViewController(ViewLauncher.launcherForClass(OrderedController.class, "Title")
      .onInit(c -> OrderedController.order.add("onInit " + (c instanceof OrderedController)))
      .onLoad(c -> OrderedController.order.add("onLoad")));
    // Touches are swallowed until the presented screen is laid out
    final List<MotionEvent> touched = new ArrayList<MotionEvent>();
    host.view().setOnTouchListener((v, e) -> touched.add(e));
    // The host reports the touch as handled while its listener sees nothing, because the launch is
    // still pending.
    assertTrue(host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0)));
    assertTrue(touched.isEmpty());

    // The screen is started from the intent the host really sent, so that intent must carry all
    // the launcher needs to call initWithTitle.
    Robolectric.buildActivity(OrderedController.class, deliver(shadowOf(host).getNextStartedActivity())).setup();
    idle(100);
    // The init method runs first, onInit sees the new instance, onLoad comes after viewDidLoad,
    // and the appear callbacks come last.
    assertEquals(Arrays.asList("init Title", "onInit true", "viewDidLoad", "onLoad", "viewWillAppear", "viewDidAppear"),
      OrderedController.order);
    // Once the presented screen is up, touches reach the listener again.
    host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
    assertEquals(1, touched.size());

    try
    {
      // No init method takes an int, so building the launcher fails at once with the class named
      // in the message.
      ViewLauncher.launcherForClass(OrderedController.class, 42);
      fail();
    }
    catch (NoSuchMethodError e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("OrderedController"));
    }
  }

  @Test
  public void lifecyclePostsApplicationNotificationsAndCallsDelegate()
  {
    // Two screens started together count as one launch: a single DidFinishLaunching and a single
    // DidBecomeActive.
    ActivityController<StandardViewController> first = Robolectric.buildActivity(StandardViewController.class).setup();
    ActivityController<StandardViewController> second = Robolectric.buildActivity(StandardViewController.class).setup();
    idle(200);
    assertEquals(Arrays.asList("DidFinishLaunching", "DidBecomeActive"), posted);

    // Moving between screens resigns nothing; stopping the last one sends the app to the background
    second.pause();
    first.pause().stop();
    // Only the first screen is stopped and the second is merely paused, so one screen is still
    // started and nothing posts.
    idle(50);
    assertEquals(2, posted.size());
    second.stop();
    // Stopping the last started screen posts WillResignActive then DidEnterBackground.
    idle(200);
    assertEquals(Arrays.asList("DidFinishLaunching", "DidBecomeActive", "WillResignActive", "DidEnterBackground"), posted);

    // Restarting posts WillEnterForeground then DidBecomeActive; destroying the last screen
    // afterwards adds WillTerminate after the second background pair.
    second.restart().resume();
    idle(200);
    first.destroy();
    second.pause().stop().destroy();
    idle(200);
    assertEquals(Arrays.asList("DidFinishLaunching", "DidBecomeActive", "WillResignActive", "DidEnterBackground",
      "WillEnterForeground", "DidBecomeActive", "WillResignActive", "DidEnterBackground", "WillTerminate"), posted);
    assertEquals(posted.subList(0, 8), delegateHeard);
  }

  @Test
  public void rotationCallsDidRotateOnceWithOldOrientation()
  {
    android.app.Application app = RuntimeEnvironment.getApplication();
    // Declaring orientation, size, layout and UI mode in configChanges makes Robolectric pass the
    // change to the running activity instead of recreating it, so the same instance keeps its call
    // list.
    ActivityInfo info = new ActivityInfo();
    info.name = RotatingController.class.getName();
    info.packageName = app.getPackageName();
    info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT | ActivityInfo.CONFIG_UI_MODE;
    shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

    ActivityController<RotatingController> controller = Robolectric.buildActivity(RotatingController.class).setup();
    idle(100);
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    idle(500);
    // willRotate receives the new orientation and didRotate the old one, each once even after 500
    // ms of idling.
    assertEquals(Arrays.asList("will " + Configuration.ORIENTATION_LANDSCAPE, "did " + Configuration.ORIENTATION_PORTRAIT),
      controller.get().calls);

    // A change that keeps the size, such as night mode, ends at once
    RuntimeEnvironment.setQualifiers("+night");
    controller.configurationChange();
    idle(500);
    // The orientation stays landscape, so both halves of the second pair carry landscape.
    assertEquals(Arrays.asList("will " + Configuration.ORIENTATION_LANDSCAPE, "did " + Configuration.ORIENTATION_PORTRAIT,
      "will " + Configuration.ORIENTATION_LANDSCAPE, "did " + Configuration.ORIENTATION_LANDSCAPE), controller.get().calls);
  }

  @Test
  public void launchIntentHandsTheResultToItsHandler()
  {
    StandardViewController activity = Robolectric.buildActivity(StandardViewController.class).setup().get();
    final List<Object> results = new ArrayList<Object>();
    ViewController.IntentCompletionHandler handler = new ViewController.IntentCompletionHandler()
    {
      @Override
      public void run(int resultCode, Intent data)
      {
        results.add(resultCode);
        results.add(data);
      }
    };
    // The sender wraps an activity PendingIntent, which is what launchIntent hands to the shadow.
    IntentSender sender = PendingIntent.getActivity(activity, 0, new Intent("pick"), PendingIntent.FLAG_IMMUTABLE).getIntentSender();

    // A failed send frees the slot for the next launch
    shadowOf(activity).setThrowIntentSenderException(true);
    // With the shadow set to throw, launchIntent returns false; the next call succeeding shows the
    // failure left no request outstanding.
    assertFalse(activity.launchIntent(sender, handler));
    shadowOf(activity).setThrowIntentSenderException(false);
    assertTrue(activity.launchIntent(sender, handler));
    assertSame(sender, shadowOf(activity).getLastIntentSenderRequest().intentSender);
    // While a request is outstanding, another launch is refused.
    assertFalse(activity.launchIntent(sender, handler));

    // Only the result for the latest request code reaches the handler, once
    Intent data = new Intent("picked");
    // A result for 9001 is ignored, the first 9002 result reaches the handler, and the repeat of
    // it does not.
    shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK, data);
    assertTrue(results.isEmpty());
    shadowOf(activity).callOnActivityResult(9002, Activity.RESULT_OK, data);
    shadowOf(activity).callOnActivityResult(9002, Activity.RESULT_OK, data);
    assertEquals(Arrays.<Object>asList(Activity.RESULT_OK, data), results);
  }
}
