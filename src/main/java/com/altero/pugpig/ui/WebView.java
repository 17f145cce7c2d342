/*
 * Extends the platform WebView to load HTML strings with a base URL and to tell a delegate when
 * the load finishes. That notice waits until drawing settles, using a visual-state callback on API
 * 23+, a picture listener below that, and a 500 ms timeout in every case. Requests the cache
 * protocol accepts are answered from its cache, and link navigations are handed to the delegate on
 * the main queue. JavaScript results can be read synchronously: each call pushes a result slot and
 * pumps this thread's message queue until a callback fills the slot. bringToFront is deferred
 * until rendering looks settled, using invalidate timing on API 19+ and idle-queue callbacks below
 * that. Touch and scroll handling keep the view in place unless code moves it, zoom is active, or
 * vertical dragging is under way; fullscreen custom views are shown over the window's decor view.
 */
package com.altero.pugpig.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

/**
 * Registers itself as an idle handler of the current thread's message queue while attached, so
 * queueIdle() runs whenever that queue empties. Much of its behaviour depends on the hidden
 * platform members that initControl() reaches by reflection; each lookup that fails simply leaves
 * the related feature inactive.
 */
@SuppressWarnings("deprecation")
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class WebView extends android.webkit.WebView implements MessageQueue.IdleHandler
{
  /*
   * WebViewClient
   */

  private class WebViewClient extends android.webkit.WebViewClient
  {

    public WebViewClient()
    {
    }

    /**
     * Only the finish of the page started by loadHTMLString counts. Calls made when no such load
     * is in progress, or for any URL other than the base URL string that load recorded, return
     * without effect.
     */
    @Override
    public void onPageFinished(android.webkit.WebView webView, String url)
    {
      if (isLoading == false)
        return;

      if (activeBaseURLString == null || !url.equals(activeBaseURLString))
        return;

      isLoading = false;

      // Provide an update to client when the web view is ready.
      // We want to delay this until the drawing has settled. On M+, we use the visualState API. On lower, the
      // pictureListener signals it. In both cases a 500ms timeout acts as fallback.
      if (delegate != null)
      {
        // Does nothing on API 23+, where the visual-state callback below plays the same role.
        startPictureListener();

        final WebView loadedView = (WebView)webView;

        // delegateRunnable is shared by up to three triggers: the visual-state callback, the
        // picture listener and the 500 ms timeout. Whichever runs first removes the timeout post
        // and clears the field, so the others see null and skip. For example, if the visual state
        // completes at 120 ms, the delegate is told then, the 500 ms post is cancelled, and no
        // timeout is logged.
        delegateRunnable = new Runnable()
        {
          @Override
          public void run()
          {
            if (!snapshotSettled)
            {
              Helper.Log("Webview snapshot timed out on %s", (url == null ? "(unknown)" : url));
            }

            // Cleared before the delegate is called, so isLoading() already reports false inside
            // webViewDidFinishLoad and the later triggers find nothing to run.
            delegateRunnable = null;

            if (delegate != null)
            {
              delegate.webViewDidFinishLoad(loadedView);
            }
          }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
          // loadKey is used as the request id. Because loadHTMLString increments it, a callback
          // left over from an earlier load carries an older id and is ignored.
          postVisualStateCallback(loadKey, new VisualStateCallback()
          {
            @Override
            public void onComplete(long requestId)
            {
              if (requestId == loadKey)
              {
                if (delegateRunnable != null)
                {
                  if (getHandler() != null)
                  {
                    getHandler().removeCallbacks(delegateRunnable);
                  }
                  // snapshotSettled is true only while the runnable runs directly from here, which
                  // suppresses the timeout log message. It is reset at once so that a real timeout
                  // on a later load still logs.
                  snapshotSettled = true;
                  delegateRunnable.run();
                  snapshotSettled = false;
                }
              }
            }
          });
        }

        // Posted on every API level as the fallback; it is removed only when one of the other
        // triggers runs first.
        postDelayed(delegateRunnable, 500);

      }
    }

    /**
     * Wraps the platform error into an Exception whose message joins the description and code, for
     * example "Timeout (ErrorCode=8)". isLoading is not changed here.
     */
    @Override
    public void onReceivedError(android.webkit.WebView webView, int errorCode, String description, String failingUrl)
    {
      if (delegate != null)
      {
        String errorDescription = String.format("%s (ErrorCode=%d)", description, errorCode);
        Exception error = new Exception(errorDescription);
        delegate.webViewDidFailLoadWithError((WebView)webView, error);
      }
    }

    /**
     * A cached response is returned only when the URL parses, the cache protocol accepts it and it
     * yields a non-null response; in every other case the default handling decides.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url)
    {
      WebResourceResponse response = null;

      URL overriddenURL = URLUtils.URLWithString(url);
      if (overriddenURL != null && PugpigURLCacheProtocol.canInitWithURL(overriddenURL))
      {
        response = PugpigURLCacheProtocol.responseForURL(overriddenURL);
        if (response != null)
        {
          return response;
        }
      }

      return super.shouldInterceptRequest(view, url);
    }

    /**
     * While a load is in progress, any navigation that is not a pugpig URL is left to the WebView
     * itself by returning false. Otherwise every URL that parses is passed to the delegate as a
     * URLRequest on the main queue, and returning true stops the WebView from loading it. The
     * delegate is checked again inside the runnable because setDelegate may clear it before the
     * post runs.
     */
    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url)
    {
      URL u = URLUtils.URLWithString(url);

      boolean isPugpigScheme = false;
      if (u != null && u.getProtocol().equals("pugpig") == true)
      {
        isPugpigScheme = true;
      }

      if (isLoading == true && isPugpigScheme == false)
      {
        return false;
      }

      if (delegate != null && u != null)
      {
        final WebView webViewFinal = (WebView)webView;
        Dispatch.mainQueue().post(new Runnable()
        {
          @Override
          public void run()
          {
            if (delegate != null)
            {
              URLRequest request = new URLRequest(u);
              delegate.webViewShouldStartLoadWithRequest(webViewFinal, request, 0);
            }
          }
        });

        return true;
      }

      return false;
    }

  }

  /*
   * PrivateVariables
   */

  private WebViewDelegate delegate;
  // Set by loadHTMLString and cleared by the matching onPageFinished or by stopLoading. While it
  // is true, touches are swallowed and navigation is left to the WebView.
  private boolean isLoading;
  // The base URL string given to the current loadHTMLString, used to recognise that load's finish;
  // null after stopLoading.
  protected String activeBaseURLString;
  protected boolean userInteractionEnabled = true;
  // Non-null while a finish notice is still waiting to reach the delegate; isLoading() counts this
  // as still loading.
  private Runnable delegateRunnable;
  private boolean snapshotSettled;
  private boolean pictureListenerActive;
  // True from bringToFront until the deferred platform bringToFront runs or the view is detached.
  // While it is true, onTouchEvent swallows every event.
  private boolean pendingBringToFront;
  // A stack of result slots, one per stringByEvaluatingJavaScriptFromString call still waiting;
  // the top slot belongs to the innermost call.
  private ArrayList<String> pendingJsResults = new ArrayList<>(4);
  private Runnable pendingBringToFrontFallback;
  // Opened when a JavaScript result arrives. It is null while no evaluation is pending and is
  // created by the first pending call.
  private ConditionVariable jsEventWait;
  private Runnable pendingBringToFrontAction;
  private boolean firstBringToFront = true;
  private int startZoomX;
  private FrameLayout customViewContainer;
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  private WebViewCustomViewDelegate webViewCallback;
  // The object returned by the hidden getWebViewProvider method, or null when that method is
  // unavailable. Reflective field and method lookups try it before the platform WebView class.
  private Object rWebViewProvider;
  private Field rSelectingText;
  private Field rSelectionStarted;
  private ScrollView2D scrollViewParent;

  // The colour avoidBlankScreen restores after its temporary background.
  private int backgroundColor = Color.WHITE;
  private boolean trackingTouches;
  private Point startTouch = new Point();
  private int touchSlop;
  private boolean activeZoomState;
  // 0 until first read, then the getScale() value treated as zoom 1.0 by zoomScale(),
  // isZoomActive() and the zoom animation.
  private float initialZoomScale;
  // Set around programmatic scrolls so that onScrollChanged accepts them instead of snapping back.
  private boolean inScrollTo;
  private boolean inOverScroll;
  private int defaultSystemVisibility;
  private int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  // The last scroll position onScrollChanged accepted; scrolls that are not allowed are reverted
  // to it.
  private int lastScrollX;
  private int lastScrollY;

  /*
   * PrivateConstants
   */

  private final int pendingBringToFrontRenderDurationMin = 100;
  // Together with the 100 ms minimum render time above: gaps between invalidates count only after
  // 100 ms have passed since bringToFront, and only gaps shorter than 200 ms are learned.
  private final int pendingBringToFrontInvalidateGapMax = 200;

  // Reset by bringToFront on API 19+ and updated by invalidate() while a bring-to-front is
  // pending.
  private long pendingBringToFrontInvalidateGap = 0;
  private long pendingBringToFrontFirstInvalidate = 0;
  private long pendingBringToFrontLastInvalidate = 0;

  /*
   * ProtectedVariables
   */

  protected boolean scrollEnabled;
  protected boolean pagingEnabled;
  // Static, so the counter is shared by every instance; each loadHTMLString increments it, and it
  // serves as the visual-state request id.
  protected static int loadKey;

  /*
   * Public functions
   */

  public Point contentOffset()
  {
    return new Point(this.getScrollX(), this.getScrollY());
  }

  // On API 19+ the result arrives asynchronously through evaluateJavascript. Below that, the
  // blocking synchronous path runs and the callback, if any, is invoked before this method
  // returns.
  public void evaluateJavaScriptFromString(String javascriptString, ValueCallback<String> valueCallback)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      evaluateJavascript(javascriptString, valueCallback);
    } else {
      String result = stringByEvaluatingJavaScriptFromString(javascriptString);
      if (valueCallback != null) {
        valueCallback.onReceiveValue(result);
      }
    }
  }

  // Returns null when the view has zero width or height, when the bitmap cannot be created, or,
  // below API 19, when capturePicture yields nothing. The canvas is filled with white first, so
  // transparent areas come out white.
  public Bitmap getImageFromView()
  {
    if (this.getWidth() > 0 && this.getHeight() > 0)
    {
      Bitmap bitmap = BitmapUtils.createBitmap(this.getWidth(), this.getHeight(), BitmapUtils.preferredConfig);
      if (bitmap != null)
      {
        Canvas canvas = new Canvas(bitmap);

        // API19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
          canvas.clipRect(0, 0, this.getWidth(), this.getHeight());
          canvas.drawColor(Color.WHITE);
          this.draw(canvas);
          return bitmap;
        }
        else
        {
          Picture picture = this.capturePicture();
          if (picture != null)
          {
            float zoom = getScale();
            canvas.scale(zoom, zoom);
            canvas.clipRect(0, 0, this.getWidth(), this.getHeight());
            canvas.drawColor(Color.WHITE);
            canvas.drawPicture(picture);
            return bitmap;
          }
        }
      }
    }
    return null;
  }

  // The bitmap takes the rectangle's size, and the canvas is shifted left by rect.origin.x. Below
  // API 19 the canvas is already scaled, so the shift is divided by zoom: origin.x 300 at zoom 1.5
  // becomes -200 in scaled units, which is 300 pixels on the bitmap.
  public Bitmap getImageFromViewInRect(Rect rect)
  {
    if (this.getWidth() > 0 && this.getHeight() > 0)
    {
      Bitmap bitmap = BitmapUtils.createBitmap(rect.size.width, rect.size.height, BitmapUtils.preferredConfig);
      if (bitmap != null)
      {
        Canvas canvas = new Canvas(bitmap);

        // API19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
          canvas.clipRect(0, 0, rect.size.width, rect.size.height);
          canvas.drawColor(Color.WHITE);
          canvas.translate(-rect.origin.x, 0);
          this.draw(canvas);
          return bitmap;
        } else
        {
          Picture picture = this.capturePicture();
          if (picture != null)
          {
            float zoom = getScale();
            canvas.scale(zoom, zoom);
            canvas.clipRect(0, 0, rect.size.width, rect.size.height);
            canvas.drawColor(Color.WHITE);
            canvas.translate(-rect.origin.x / zoom, 0);
            canvas.drawPicture(picture);
            return bitmap;
          }
        }
      }
    }
    return null;
  }

  public boolean isBringingToFront()
  {
    return pendingBringToFront;
  }

  public boolean isLoading()
  {
    // Also true while a finish notice is pending, so callers see the load as running until the
    // delegate has been told.
    return isLoading || delegateRunnable != null;
  }

  public boolean isOpaque()
  {
    return true;
  }

  public boolean isUserInteractionEnabled()
  {
    return userInteractionEnabled;
  }

  // Below API 11 this does nothing; onResume below follows the same rule.
  public void onPause()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      super.onPause();
    }
  }

  public void onResume()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      super.onResume();
    }
  }

  // The inScrollTo flag lets onScrollChanged record this position instead of reverting it.
  public void setContentOffset(Point contentOffset)
  {
    inScrollTo = true;
    this.scrollTo((int)contentOffset.x, (int)contentOffset.y);
    inScrollTo = false;
  }

  public void setUserInteractionEnabled(boolean enabled)
  {
    userInteractionEnabled = enabled;
  }


  public void setWebViewCallback(WebViewCustomViewDelegate callback)
  {
    this.webViewCallback = callback;
  }

  public void setZoomEnabled(boolean enabled)
  {
    this.getSettings().setSupportZoom(enabled);
    this.getSettings().setBuiltInZoomControls(enabled);
  }

  // Blocks the calling thread until the script's result arrives, while this thread's messages are
  // pumped so the result can still be delivered. When another evaluation is already waiting, this
  // call first waits for that one's gate. It then pushes its own slot, closes the gate, starts the
  // script, pumps until the gate opens and pops its slot; the pop that empties the stack also
  // drops jsEventWait.
  public String stringByEvaluatingJavaScriptFromString(String script)
  {
    if (jsEventWait != null)
    {
      // If we intercept another event while we wait, block until it returns
      blockWithMessagePump();
    }

    // The slot starts as an empty string, which is the result if nothing fills it before the gate
    // opens.
    pendingJsResults.add("");
    if (jsEventWait == null)
    {
      jsEventWait = new ConditionVariable(false);
    }
    else
    {
      jsEventWait.close();
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      // Calls from evaluateJavascript return the result of the statement as JSON.
      // Only basic string and number values are unwrapped; anything else is returned as is.

      ValueCallback<String> callback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String data) {
          // A JSON null, or no value at all, is reported as an empty string.
          if (data == null || data.contentEquals("null"))
            data = "";
          // The reader is built from the raw JSON before the quotes are stripped below. For the
          // raw text "a\"b" (quotes included), stripping gives a\"b; the reader then sees a STRING
          // token and nextString() returns the unescaped a"b. A number such as 42 comes back as
          // "42", while objects and arrays keep their raw JSON text.
          StringReader reader = new StringReader(data);
          JsonReader jsonReader = new JsonReader(reader);
          jsonReader.setLenient(true);
          try {
            if (data.length() > 1 && data.startsWith("\"") && data.endsWith("\""))
              data = data.substring(1, data.length() - 1);
            if (jsonReader.peek() != JsonToken.NULL) {
              if (jsonReader.peek() == JsonToken.STRING ||
                  jsonReader.peek() == JsonToken.NUMBER) {
                data = jsonReader.nextString();
                if (data == null)
                  data = "";
              }
            }
          } catch (IOException e) {
            // When parsing fails, data keeps its quote-stripped form and is still stored as the
            // result.
            Helper.Log("Webview evaluateJavascript onReceiveValue: %s -> %s (error: %s)",
                script, data, e.getMessage());
          } finally {
            try {
              jsonReader.close();
            } catch (IOException ex) {
            }
          }
          // The callback fills the top slot, which belongs to the innermost pending call. A result
          // that comes after its call gave up waiting finds no call.
          if (pendingJsResults.isEmpty())
            return;
          pendingJsResults.set(pendingJsResults.size() - 1, data);
          jsEventWait.open();
        }
      };
      evaluateJavascript(script, callback);

    } else {
      // Below API 19 the script is wrapped in a javascript: URL that evals it and reports either
      // the value or the error text through the PugpigAndroid interface, which then fills the top
      // slot. The script has to be escaped because it is embedded in a double-quoted string.
      String callString = String.format(
        "javascript:try { PugpigAndroid.forwardJSResult(eval(\"%s\")); } catch(e) { PugpigAndroid.forwardJSError(e.toString()); }",
        escapeJavaScriptStringForEval(script));
      loadUrl(callString);
    }

    blockWithMessagePump();

    // Pops this call's own slot; any nested call made during the pump has already popped its slot
    // by the time this line runs.
    String result = pendingJsResults.remove(pendingJsResults.size() - 1);
    if (pendingJsResults.isEmpty()) {
      jsEventWait = null;
    }
    return result;
  }

  // Returns the zoom relative to the first scale seen. For example, a first scale of 2.0 and a
  // current scale of 3.0 give 1.5.
  public float zoomScale()
  {
    if (initialZoomScale == 0f) {
      initialZoomScale = getScale();
    }
    return getScale() / initialZoomScale;
  }

  public void zoomToScale(float zoomScale, float centerPointX, float centerPointY) {
    // Ensures the initial zoom scale is known before the animation starts
    zoomScale();
    WebZoomAnimation animation;
    // 250 ms on API 21+, where zoomBy gives smooth steps; 10 ms below, where only the fixed zoomIn
    // and zoomOut steps are available.
    long zoomAnimationDuration = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 250 : 10);
    animation = new WebZoomAnimation(zoomScale, centerPointX, centerPointY, zoomAnimationDuration);
    startAnimation(animation);
  }

  /*
   * Constructors
   */

  WebView(Context context)
  {
    super(context);
    this.initControl();
  }

  WebView(Context context, android.util.AttributeSet attrs)
  {
    super(context, attrs);
    this.initControl();
  }

  WebView(Context context, android.util.AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.initControl();
  }

  /*
   * ProtectedOverrides
   */

  @SuppressLint("NewApi")
  @Override
  public void bringToFront()
  {
    // Does not move the view at once: it marks a bring-to-front as pending and lets the platform
    // bringToFront run once rendering settles. Earlier pending fallback and action posts are
    // removed first, so only the latest request is timed. On API 19+ the invalidate timing also
    // restarts from now.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      this.pendingBringToFrontFirstInvalidate = System.currentTimeMillis();
      this.pendingBringToFrontLastInvalidate = pendingBringToFrontFirstInvalidate;
      this.pendingBringToFrontInvalidateGap = 0;
      if (pendingBringToFrontFallback != null)
      {
        removeCallbacks(pendingBringToFrontFallback);
      }
      if (pendingBringToFrontAction != null)
      {
        removeCallbacks(pendingBringToFrontAction);
      }
      this.pendingBringToFrontAction = null;
    }
    else
    {
      if (pendingBringToFrontFallback != null)
      {
        removeCallbacks(pendingBringToFrontFallback);
      }
      if (pendingBringToFrontAction != null)
      {
        removeCallbacks(pendingBringToFrontAction);
      }
      this.pendingBringToFrontAction = null;
    }

    pendingBringToFront = true;

    // After 1000 ms the fallback completes the bring-to-front, even if rendering never settles.
    final int fallbackTimeout = 1000;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      // invalidate() brings the view to front once rendering settles; the fallback covers the case where it never does.

      pendingBringToFrontFallback = new Runnable()
      {
        @Override
        public void run()
        {
          pendingBringToFrontFallback = null;
          if (pendingBringToFront == true)
          {
            Helper.Log("BringToFront: FALLBACK");
            rendered();
          }
        }
      };

      this.postDelayed(pendingBringToFrontFallback, fallbackTimeout);
      // Sets a temporary background until the next UI message restores backgroundColor.
      this.avoidBlankScreen();

    }
    else
    {
      // Below 4.4, queueIdle() brings the view to front once the message queue is idle.
      // The fallback triggers it if the queue never becomes idle.

      pendingBringToFrontFallback = new Runnable()
      {
        @Override
        public void run()
        {
          pendingBringToFrontFallback = null;
          if (pendingBringToFront == true)
          {
            queueIdle();
          }
        }
      };

      this.postDelayed(pendingBringToFrontFallback, fallbackTimeout);

      // An idle handler runs when the queue empties, so posting even an empty message makes
      // queueIdle() run again soon after.
      Runnable dummyAnimation = new Runnable()
      {
        @Override
        public void run()
        {
          // Post something dummy (and small) into the UI queue for this thread
        }
      };
      this.post(dummyAnimation);

      // Runs only on the first bring-to-front below API 19. Both style changes go through the
      // blocking synchronous path, so each waits for its result.
      if (this.firstBringToFront == true)
      {
        this.firstBringToFront = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
          this.evaluateJavaScriptFromString("document.body.style.clear = 'both'", null);
          this.evaluateJavaScriptFromString("document.body.style.clear = ''", null);
        }
      }
    }
  }

  // Hides any custom view first, so the window flags and orientation are restored. The view then
  // leaves its parent before the platform destroy runs.
  @Override
  public void destroy()
  {
    hideCustomView();
    ViewParent parent = this.getParent();
    if (parent != null && (ViewGroup.class.isAssignableFrom(parent.getClass())))
    {
      ViewGroup parentGroup = (ViewGroup)parent;
      parentGroup.removeViewInLayout(this);
    }
    super.destroy();
  }

  // While a bring-to-front is pending on API 19+, every invalidate reschedules it for 1.5 times
  // the longest learned gap, capped at 200 ms. After bringToFront at t=0, invalidates at 40 and 90
  // learn nothing because under 100 ms have passed, so each waits 200 ms. At 150 the 60 ms gap is
  // learned and the wait becomes 90 ms. If no invalidate follows one at 210, rendered() runs at
  // 300.
  @Override
  public void invalidate()
  {
    super.invalidate();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && pendingBringToFront)
    {
      long now = System.currentTimeMillis();
      long gap = now - pendingBringToFrontLastInvalidate;
      long started = (now - pendingBringToFrontFirstInvalidate);
      pendingBringToFrontLastInvalidate = now;

      if (started > pendingBringToFrontRenderDurationMin && gap > pendingBringToFrontInvalidateGap && gap < pendingBringToFrontInvalidateGapMax)
      {
        pendingBringToFrontInvalidateGap = gap;
      }

      // With nothing learned yet, the gap is 0, so the wait falls back to the 200 ms maximum.
      long gapToWait = (long) (pendingBringToFrontInvalidateGap * 1.5f);
      if (gapToWait <= 0 || gapToWait > pendingBringToFrontInvalidateGapMax)
      {
        gapToWait = pendingBringToFrontInvalidateGapMax;
      }

      if (pendingBringToFrontAction != null)
      {
        removeCallbacks(pendingBringToFrontAction);
      }

      pendingBringToFrontAction = new Runnable()
      {
        @Override
        public void run()
        {
          pendingBringToFrontAction = null;
          if (pendingBringToFront == true)
          {
            rendered();
          }
        }
      };

      postDelayed(pendingBringToFrontAction, gapToWait);
    }
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // The handler is added to the queue of the thread that attaches the view and removed again on
    // detach.
    Looper.myQueue().addIdleHandler(this);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();

    Looper.myQueue().removeIdleHandler(this);

    // Cancels any pending bring-to-front, so no deferred action runs on a detached view.
    pendingBringToFront = false;

    if (pendingBringToFrontFallback != null)
    {
      removeCallbacks(pendingBringToFrontFallback);
      pendingBringToFrontFallback = null;
    }

    if (pendingBringToFrontAction != null)
    {
      removeCallbacks(pendingBringToFrontAction);
      pendingBringToFrontAction = null;
    }
  }


  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
  {
    // Flag the over-scroll so onScrollChanged can tell it was triggered from here.
    inOverScroll = true;
    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    inOverScroll = false;
  }

  // Three cases. With scrolling disabled, any vertical offset stops the scroll animation and pins
  // y back to 0. Otherwise a scroll is reverted to the last accepted position, unless zoom is
  // active, setContentOffset or stopLoading is scrolling, or an over-scroll leaves x unchanged.
  // Anything else is recorded and passed on. For example, an over-scroll that changes only y is
  // accepted, while one that changes x is reverted. isZoomActive() has side effects, including
  // recording the zoom baseline.
  @Override
  protected void onScrollChanged(int x, int y, int oldx, int oldy)
  {

    if (scrollEnabled == false && y != 0)
    {
      abortPendingScrollAnimation();
      scrollTo(x, 0);
    }
    else if (!isZoomActive() && !inScrollTo && (!inOverScroll || x != oldx))
    {
      scrollTo(lastScrollX, lastScrollY);
    }
    else
    {
      lastScrollX = x;
      lastScrollY = y;

      super.onScrollChanged(x, y, oldx, oldy);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Consuming every event while loading or awaiting bring-to-front keeps the WebView from seeing
    // any touch.
    if (isLoading || pendingBringToFront)
    {
      return true;
    }

    int action = (event.getAction() & MotionEvent.ACTION_MASK);

    // CANCEL still passes, so the WebView can end a gesture that was already under way when
    // interaction was disabled.
    if (userInteractionEnabled == false && action != MotionEvent.ACTION_CANCEL)
    {
      return true;
    }

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
        {
          startTouch.x = event.getX();
          startTouch.y = event.getY();
          trackingTouches = false;
        }
        break;

      case MotionEvent.ACTION_MOVE:
        {
          if (isSelectionInProgress() == false)
          {
            if (trackingTouches == true)
            {
              // Lock horizontal movement while the user scrolls vertically
              if (isZoomActive() == false)
              {
                // Keeps x at the touch-down position, so the WebView sees purely vertical
                // movement.
                event.setLocation(startTouch.x, event.getY());
              }
            }
            else
            {
              // Once the vertical movement exceeds touchSlop (or zoom is active), stop the parent
              // from intercepting touches.
              int deltaY = (int)Math.abs(event.getY() - startTouch.y);
              // For example, with a touch slop of 16 px, a vertical move of 20 px starts tracking
              // and stops the parent from intercepting touches for the rest of the gesture.
              if (isZoomActive() == true || deltaY > touchSlop)
              {
                ViewGroup parent = (ViewGroup)getParent();
                if (parent != null)
                {
                  parent.requestDisallowInterceptTouchEvent(true);
                }
                trackingTouches = true;
              }
            }
          }
        }
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        {
          trackingTouches = false;
        }
        break;
    }

    return super.onTouchEvent(event);
  }

  /*
   * IdleHandler Public Methods
   */

  @Override
  public boolean queueIdle()
  {
    // Returning true keeps this handler registered for later idle periods. On API 19+ nothing
    // happens here, because invalidate() and its fallback handle the bring-to-front.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      return true;
    }

    // Take the opportunity to render snapshot and bring to front on Android < 4.4.
    // This can't be done as soon as onPageFinished, we need to let the messageloop settle a bit
    // first.
    if (pendingBringToFront == false || pendingBringToFrontAction != null || getParent() == null)
    {
      // Also skips while an action is already scheduled, so repeated idle calls schedule at most
      // one.
      return true;
    }

    // Post back into the UI thread after a short delay
    pendingBringToFrontAction = new Runnable()
    {
      @Override
      public void run()
      {
        // The state may have changed during the 50 ms delay, for example by detach or a newer
        // bringToFront; in that case the request is dropped without raising the view.
        if (pendingBringToFront == false || pendingBringToFrontAction == null || getParent() == null)
        {
          // Race condition during sequential bringToFront/destroy etc.

          pendingBringToFront = false;
          pendingBringToFrontAction = null;
          stopPictureListener();
          return;
        }

        // Calls the platform bringToFront directly, because this class's override would only mark
        // another pending request.
        WebView.super.bringToFront();
        invalidate();
        getParent().requestLayout();

        pendingBringToFront = false;
        pendingBringToFrontAction = null;
        stopPictureListener();
      }
    };

    postDelayed(pendingBringToFrontAction, 50);

    return true;
  }

  /*
   * Package Methods
   */

  void setDatabaseStorageEnabled(boolean enabled, String path)
  {
    this.getSettings().setDatabaseEnabled(enabled);
    this.getSettings().setDatabasePath(path);
  }

  void setLocalStorageEnabled(boolean enabled)
  {
    this.getSettings().setDomStorageEnabled(enabled);
  }

  void setMediaPlaybackRequiresUserAction(boolean active)
  {
    WebSettings settings = this.getSettings();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      settings.setMediaPlaybackRequiresUserGesture(active);
    }
    else
    {
      // The setter may exist but be hidden on older API levels
      try
      {
        // Below API 17 the setter is looked up by name, and any failure leaves the setting
        // unchanged.
        java.lang.reflect.Method method = settings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", new Class[] {Boolean.TYPE});
        method.invoke(settings, active);
      }
      catch (Exception e)
      {
        // Ignore.
      }
    }
  }

  // Returns this, so construction and framing can be chained.
  WebView initWithFrame(Rect frame)
  {
    ViewUtils.setViewFrame(this, frame);
    return this;
  }

  void loadHTMLString(String HTMLString, URL baseURL)
  {
    if (HTMLString == null)
    {
      HTMLString = "";
    }

    String baseURLString = null;
    if (baseURL != null)
    {
      if (baseURL.getProtocol().equals("file") == true)
      {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          baseURLString = "file:/" + baseURL.getFile();
        }
        else {
          baseURLString = "file://" + baseURL.getFile();
        }
      }
      else
      {
        baseURLString = baseURL.toString();
      }
    }

    // The load state and loadKey are set before loading starts, so the callbacks it triggers match
    // this load.
    isLoading = true;
    activeBaseURLString = baseURLString;

    loadKey++;

    loadDataWithBaseURL(baseURLString, HTMLString, null, null, null);
  }

  // The animated flag has no effect; the offset is set at once.
  void setContentOffset(Point contentOffset, Boolean animated)
  {
    this.setContentOffset(contentOffset);
  }

  // Also drops a finish notice still pending, so a notice meant for the previous delegate never
  // reaches the new one.
  void setDelegate(WebViewDelegate delegate)
  {
    this.delegate = delegate;

    if (delegateRunnable != null && getHandler() != null)
    {
      // Drop any pending finish-load callback meant for the previous delegate.
      getHandler().removeCallbacks(delegateRunnable);
      delegateRunnable = null;
    }
  }

  void setPagingEnabled(boolean enabled)
  {
    this.pagingEnabled = enabled;
  }

  void setScrollEnabled(boolean enabled)
  {
    this.scrollEnabled = enabled;
  }

  // Also drops the pending finish-load callback and the custom view callback. When content came
  // from loadHTMLString, it replaces it with about:blank after clearing activeBaseURLString, so
  // that load's finish is ignored and the load counts as ended.
  @Override
  public void stopLoading()
  {
    super.stopLoading();

    webViewCallback = null;

    if (delegateRunnable != null && getHandler() != null)
    {
      // Remove any pending finish-load callback
      getHandler().removeCallbacks(delegateRunnable);
      delegateRunnable = null;
    }

    if (activeBaseURLString != null)
    {
      // Content was loaded via loadHTMLString; replace it with a blank page
      activeBaseURLString = null;
      isLoading = false;
      this.loadUrl("about:blank");
    }

    // Clear content
    inScrollTo = true;
    // The flag stops onScrollChanged from reverting the reset to 0,0.
    this.scrollTo(0, 0);
    inScrollTo = false;
    this.invalidate();

    // Incremental cleanup
    this.clearAnimation();
    this.destroyDrawingCache();
    this.clearDisappearingChildren();
    // Sends the platform handler a clear-content message and resets a skip-draw flag, both by
    // reflection.
    this.resetWebViewRendering();
  }

  /*
   * PrivateFunctions
   */

  private void initControl()
  {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      // Enable remote debugging for debuggable builds
      Context context = this.getContext();
      if (context != null)
      {
        Context applicationContext = context.getApplicationContext();
        // Remote debugging is turned on only when the application's info has FLAG_DEBUGGABLE set.
        if (applicationContext != null && (0 != (applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
        {
          setWebContentsDebuggingEnabled(true);
        }
      }
    }

    // Set no layer type; called via reflection as setLayerType is missing on older API levels
    try
    {
      Class<WebView> clazz = WebView.class;
      // Looked up by name; when the lookup or the call fails, the layer type is left as it was.
      Method method = clazz.getMethod("setLayerType", new Class[] { int.class, Paint.class });
      method.invoke(this, View.LAYER_TYPE_NONE, null);
    }
    catch (Exception ex)
    {
      // Not available on older API levels
    }

    // Get a hold of the web view provider, if there is one
    try
    {
      // Must run before the handler interception and initSelectionTracking below, because both use
      // rWebViewProvider when it is set.
      Method getProvider = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider");
      rWebViewProvider = getProvider.invoke(this);
    }
    catch (NoSuchMethodException e)
    {
      // Not available
    }
    catch (IllegalAccessException e)
    {
      // Access should be allowed - unlikely
    }
    catch (InvocationTargetException e)
    {
      // Not available
    }

    // Intercept the private handler
    try
    {
      // The hidden mPrivateHandler field is replaced, on the provider when present or else on the
      // platform WebView, with a handler that drops messages whose what is 113 and passes all
      // others to the original handleMessage. Any reflection failure leaves the original handler
      // in place.
      Class<?> handlerOwnerClass = (rWebViewProvider != null) ? rWebViewProvider.getClass() : android.webkit.WebView.class;
      Object handlerOwner = (rWebViewProvider != null) ? rWebViewProvider : this;
      final Field hPrivateHandler = handlerOwnerClass.getDeclaredField("mPrivateHandler");
      hPrivateHandler.setAccessible(true);
      final Handler originalHandler = (Handler)hPrivateHandler.get(handlerOwner);
      if (originalHandler != null)
      {
        Handler interceptHandler = new Handler() {

          @Override
          public void handleMessage(Message msg)
          {
            if (msg.what == 113)
            {
              // Swallow this message; everything else goes to the original handler
              return;
            }
            originalHandler.handleMessage(msg);
          }

        };
        hPrivateHandler.set(handlerOwner, interceptHandler);
      }
    }
    catch (Exception e)
    {
      // Failed.
    }

    // Defaults
    this.scrollEnabled = true;
    this.pagingEnabled = false;

    initSelectionTracking();

    // The scaled touch slop is the vertical distance onTouchEvent needs before it takes over a
    // drag.
    this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();

    // Ensure no JS scroll bounce
    this.setOverScrollMode(OVER_SCROLL_NEVER);

    // Should always be enabled
    this.getSettings().setJavaScriptEnabled(true);

    // Set delegate so we can get a 'loaded' callback
    this.setWebViewClient(new WebViewClient());

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    {
      // Default to 1.0 on lower API levels
      this.setInitialScale(100);
    }

    // Defaults
    this.getSettings().setLoadWithOverviewMode(false);
    this.getSettings().setUseWideViewPort(false);

    this.getSettings().setSupportZoom(false);
    this.getSettings().setBuiltInZoomControls(false);
    this.getSettings().setDisplayZoomControls(false);

    // Allow file URLs to access other local content
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      this.getSettings().setAllowFileAccessFromFileURLs(true);
      this.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // Offscreen pre-raster allows content outside the visible viewport to be rendered.
      this.getSettings().setOffscreenPreRaster(true);
    }

    // Enable plugin support
    this.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);

    // Both onShowCustomView variants tell webViewCallback before the view is shown, and
    // onHideCustomView hides the view before telling it. The requested orientation is ignored;
    // showCustomView always requests full-sensor rotation.
    this.setWebChromeClient(new WebChromeClient()
    {

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback)
      {
        if (webViewCallback != null)
        {
          webViewCallback.onShowCustomView(view, callback);
        }

        WebView.this.showCustomView(view, callback);
      }

      @Override
      public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
      {
        if (webViewCallback != null)
        {
          webViewCallback.onShowCustomView(view, callback);
        }

        WebView.this.showCustomView(view, callback);
      }

      @Override
      public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage)
      {
        // Returning false leaves the platform's default console handling in place as well.
        Helper.Log("Web console %s - %s (line %d) - %s", consoleMessage.messageLevel().name(),consoleMessage.sourceId(),
                consoleMessage.lineNumber(), consoleMessage.message());
        return false;
      }

      @Override
      public void onHideCustomView()
      {
        WebView.this.hideCustomView();

        if (webViewCallback != null)
        {
          webViewCallback.onHideCustomView();
        }
      }

    });

    this.setHorizontalFadingEdgeEnabled(false);
    this.setVerticalFadingEdgeEnabled(false);

    this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
    this.setScrollbarFadingEnabled(true);

    this.setHorizontalScrollBarEnabled(false);
    this.setVerticalScrollBarEnabled(true);

    // Only needed below API 19, where stringByEvaluatingJavaScriptFromString reports results
    // through this interface name.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    {
      // Javascript engine results are relayed by this interface on API < evaluateJavascript
      this.addJavascriptInterface(new JavaScriptForwarder(this), "PugpigAndroid");
    }

    // Ensure opaque background so system doesn't paint it
    this.setBackgroundColor(Color.WHITE);
    this.setDrawingCacheBackgroundColor(Color.WHITE);
  }


  // Returns true only when both hidden selection flags could be found and both are true. They are
  // read from the provider when one exists, otherwise from this view.
  private boolean isSelectionInProgress()
  {
    try
    {
      if (rSelectingText == null || rSelectionStarted == null)
      {
        return false; // We tried but failed
      }

      boolean isSelecting = rSelectingText.getBoolean(rWebViewProvider != null ? rWebViewProvider : this);
      boolean selectionStarted = rSelectionStarted.getBoolean(rWebViewProvider != null ? rWebViewProvider : this);
      if (isSelecting == true && selectionStarted == true)
      {
        return true;
      }
    }
    catch (IllegalAccessException e)
    {
      // Failed.
    }

    return false;
  }

  // Tries the platform WebView class first, then the provider's class; if both fail, both fields
  // stay null and selection is never reported.
  private void initSelectionTracking()
  {
    try
    {
      this.rSelectingText = android.webkit.WebView.class.getDeclaredField("mSelectingText");
      this.rSelectingText.setAccessible(true);
      this.rSelectionStarted = android.webkit.WebView.class.getDeclaredField("mSelectionStarted");
      this.rSelectionStarted.setAccessible(true);
    }
    catch (NoSuchFieldException e)
    {
      // Failed.
    }

    if (rSelectingText == null && rWebViewProvider != null)
    {
      try
      {
        // Try the web view provider instead
        this.rSelectingText = rWebViewProvider.getClass().getDeclaredField("mSelectingText");
        this.rSelectingText.setAccessible(true);
        this.rSelectionStarted = rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
        this.rSelectionStarted.setAccessible(true);
      }
      catch (NoSuchFieldException e)
      {
        // Failed.
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private boolean isZoomActive()
  {
    // Zoom is only considered when the settings support it. The first call records the baseline
    // scale and finds a ScrollView2D two levels up, whose interception is then turned off while
    // zoomed. Entering zoom saves lastScrollX; leaving it restores that value, so the next
    // snap-back returns to the horizontal position from before the zoom.
    if (getSettings().supportZoom())
    {
      if (initialZoomScale == 0)
      {
        initialZoomScale = getScale();
        ViewParent superParent = getParent() != null ? getParent().getParent() : null;
        if (superParent instanceof ScrollView2D)
        {
          scrollViewParent = (ScrollView2D)superParent;
        }
      }

      boolean zoomActive = initialZoomScale != getScale();

      if (scrollViewParent != null)
      {
        // In zoom mode, get scroll parent to stop intercepting our requests to scroll
        scrollViewParent.interceptTouches = !zoomActive;
      }

      if (activeZoomState != zoomActive)
      {
        activeZoomState = zoomActive;
        if (activeZoomState)
        {
          startZoomX = lastScrollX;
        }
        else
        {
          lastScrollX = startZoomX;
        }
      }

      return zoomActive;
    }

    return false;
  }

  // Calls the platform bringToFront directly and cancels the pending action. The fallback post may
  // still run later, but it does nothing once pendingBringToFront is false.
  private void rendered()
  {
    if (pendingBringToFront)
    {
      WebView.super.bringToFront();

      pendingBringToFront = false;
      if (pendingBringToFrontAction != null)
      {
        removeCallbacks(pendingBringToFrontAction);
      }
      pendingBringToFrontAction = null;
    }
  }

  // Tries the provider's hidden abortAnimation first and returns after it succeeds; otherwise it
  // tries the platform WebView's own. Failures are ignored, so the scroll animation simply
  // continues.
  private void abortPendingScrollAnimation()
  {
    if (rWebViewProvider != null)
    {
      try
      {
        Method method = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
        method.setAccessible(true);
        method.invoke(rWebViewProvider);
        return;
      }
      catch (NoSuchMethodException e)
      {
        // Not available
      }
      catch (IllegalAccessException e)
      {
        // Forbidden
      }
      catch (InvocationTargetException e)
      {
        // Failed
      }
    }

    try
    {
      Method method = android.webkit.WebView.class.getDeclaredMethod("abortAnimation");
      method.setAccessible(true);
      method.invoke(this);
    }
    catch (NoSuchMethodException e)
    {
      // Not available
    }
    catch (IllegalAccessException e)
    {
      // Forbidden
    }
    catch (InvocationTargetException e)
    {
      // Failed
    }
  }

  /*
   * PrivateStatics
   */

  private static final class JavaScriptForwarder
  {
    /**
     * Registered under the name PugpigAndroid; both methods fill the top result slot and open the
     * gate of the WebView they were built with.
     */
    private WebView webView;

    private JavaScriptForwarder(WebView webView)
    {
      this.webView = webView;
    }

    @JavascriptInterface
    public void forwardJSError(String data)
    {
      if (data == null)
      {
        data = "";
      }

      Helper.Log("Exception in javascript: %s", data);

      // The error text becomes the call's result, so the caller gets it in place of a value.
      webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, data);
      webView.jsEventWait.open();
    }

    @JavascriptInterface
    public void forwardJSResult(String data)
    {
      if (data == null)
      {
        data = "";
      }
      webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, data);
      webView.jsEventWait.open();
    }
  }

  // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
  // doubled again. For example, a"b\c followed by a newline becomes a\"b\\c\n.
  private String escapeJavaScriptStringForEval(String jsScriptString)
  {
    String jsScriptStringE = jsScriptString.replaceAll("\\\\", "\\\\\\\\");
    jsScriptStringE = jsScriptStringE.replaceAll("\"", "\\\\\"");
    jsScriptStringE = jsScriptStringE.replaceAll("\n", "\\\\n");

    return jsScriptStringE;
  }

  // Waits for jsEventWait to open while still running this thread's Looper messages by hand
  // through the hidden MessageQueue.next() and the mMessages and Message.when fields. If any
  // reflective step throws, it falls back to a plain block() that pumps nothing; on the main
  // thread, which delivers the result, that wait could never end, so there it gives up.
  void blockWithMessagePump()
  {
    // Pump the UI message queue while waiting for the JavaScript result, so that messages
    // delivering the result on this thread can still be handled.
    try
    {
      // These hidden MessageQueue and Message members let the loop look at the head message's due
      // time and take messages the way Looper does.
      final MessageQueue queue = Looper.myQueue();
      Method next = MessageQueue.class.getDeclaredMethod("next");
      next.setAccessible(true);
      Field messagesField = MessageQueue.class.getDeclaredField("mMessages");
      messagesField.setAccessible(true);
      Field whenField = Message.class.getDeclaredField("when");
      whenField.setAccessible(true);

      // True when nothing was pumped in the last round
      boolean idle = true;

      while (true)
      {
        // A short 1 ms wait per round keeps the pump responsive when a result arrives.
        if (this.jsEventWait.block(1) == true)
        {
          break;
        }

        // Nothing was pumped last time; wait a little longer before polling the queue
        if (idle == true)
        {
          // After a round that pumped nothing, it waits up to 10 ms more before checking the queue
          // again.
          int timeout = 10;
          if (this.jsEventWait.block(timeout) == true)
          {
            break;
          }
        }

        // The head message is read while holding the queue's monitor; when it is missing or not
        // yet due, nothing is taken, so next() is only called when a message is due.
        synchronized (queue)
        {
          long now = SystemClock.uptimeMillis();
          Message msg = (Message)messagesField.get(queue);
          if (msg == null || now < whenField.getLong(msg))
          {
            // No message is due yet
            idle = true;
            continue;
          }
        }

        Message msg = (Message)next.invoke(queue);
        idle = (msg == null);
        if (idle == false)
        {
          Handler target = msg.getTarget();
          if (target == null)
          {
            // A message with no target ends the pump without waiting for the result.
            break;
          }

          // Runs the message the same way Looper would, which is how the result callbacks posted
          // to this thread get delivered.
          target.dispatchMessage(msg);

          try
          {
            msg.recycle();
          }
          catch (IllegalStateException e)
          {
            // Errant message on the queue; safe to ignore.
          }
        }
      }
    }
    catch (Exception e)
    {
      // Off the main thread, a plain block without pumping is used instead.
      if (Looper.myLooper() != Looper.getMainLooper())
      {
        this.jsEventWait.block();
      }
    }
  }

  private void resetWebViewRendering()
  {
    try
    {
      final Field hPrivateHandler = android.webkit.WebView.class.getDeclaredField("mPrivateHandler");
      hPrivateHandler.setAccessible(true);
      Handler privateHandler = (Handler)hPrivateHandler.get(this);
      // The platform handler field read here may be the intercepting handler installed by
      // initControl, which passes this message on.
      final int CLEAR_CONTENT = 7;
      privateHandler.sendEmptyMessage(CLEAR_CONTENT);
    }
    catch (Exception e)
    {
      // Failed.
    }

    if (rWebViewProvider != null) {
      try {
        final Field hWebViewCore = rWebViewProvider.getClass().getDeclaredField("mWebViewCore");
        hWebViewCore.setAccessible(true);
        final Object webViewCore = hWebViewCore.get(rWebViewProvider);

        // Runs only when a provider exists; a provider without these fields is skipped.
        final Field skip = webViewCore.getClass().getDeclaredField("m_skipDrawFlag");
        skip.setAccessible(true);
        skip.setBoolean(webViewCore, false);

      } catch (NoSuchFieldException e) {
        // Not available
      } catch (IllegalAccessException e) {
        // Forbidden
      }
    }
  }

  // Animates the zoom toward a target relative scale while keeping a chosen point centred. The
  // point is stored in unzoomed content coordinates: with scrollX 200, centerPointX 100 and a
  // current zoom of 1.5, centerPointX becomes 200.
  class WebZoomAnimation extends android.view.animation.Animation {

    private final float targetScale;
    private final float startScale;
    private final float centerPointX;
    private final float centerPointY;
    private final float w;
    private final float h;

    WebZoomAnimation(float targetScale, float centerPointX, float centerPointY, long duration) {
      // Needs initialZoomScale to be non-zero, which is why zoomToScale calls zoomScale() before
      // building the animation.
      this.startScale = getScale() / initialZoomScale;
      this.targetScale = targetScale;

      float currentScale = zoomScale();
      this.centerPointX = (getScrollX() + centerPointX) / currentScale;
      this.centerPointY = (getScrollY() + centerPointY) / currentScale;
      this.w = getWidth();
      this.h = getHeight();

      setDuration(duration);
      setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private boolean isZoomingIn() {
      return targetScale > startScale;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Each frame interpolates the target relative scale and scrolls so the stored point sits at
      // the view's centre at the current scale. The scroll is clamped between 0 and w*currentScale
      // - w: with w 400, a zoom of 2 and a point at 200, scrollX is 200 and the upper bound is
      // 400.
      final float currentScale = zoomScale();
      float scale = startScale + (targetScale - startScale) * interpolatedTime;
      float scrollX;
      float scrollY;

      // Calculate unbounded box
      scrollX = (currentScale * centerPointX) - (w / 2);
      if (scrollX < 0) {
        scrollX = 0;
      } else if (w + scrollX > w * currentScale) {
        scrollX = w * currentScale - w;
      }

      scrollY = (currentScale * centerPointY) - (h / 2);
      if (scrollY < 0) {
        scrollY = 0;
      } else if (h + scrollY > h * currentScale) {
        scrollY = h * currentScale - h;
      }

      // A finished zoom back to 1 returns to the top-left corner.
      if (interpolatedTime == 1f && targetScale == 1f) {
        scrollX = 0;
        scrollY = 0;
      }

      // zoomBy takes a factor relative to the current scale: a current zoom of 1.5 and a frame
      // zoom of 1.8 give 1.2.
      final float scaleAdjust = scale / currentScale;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        scrollTo((int) scrollX, (int) scrollY);
        zoomBy(scaleAdjust);

      } else {
        // Below API 21 only fixed zoom steps exist. Each frame takes one step while the relative
        // scale is still short of the frame's scale, so a step that fails or lands later ends.
        if (isZoomingIn() == true) {
          if (currentScale < scale) {
            scrollTo((int) scrollX, (int) scrollY);

            if (zoomScale() < scale) {
              zoomIn();
            }
          }
        } else {
          if (currentScale > scale) {
            scrollTo((int) scrollX, (int) scrollY);

            if (zoomScale() > scale) {
              zoomOut();
            }
          }
        }
      }
    }

  }

  // The colour value 1 is applied only until the next UI message runs, which restores
  // backgroundColor. Both calls go through super.setBackgroundColor.
  private void avoidBlankScreen() {
    // Use a temporary background colour until rendered
    super.setBackgroundColor(1);
    this.post(new Runnable() {
      @Override
      public void run() {
        // Restore the actual colour
        WebView.super.setBackgroundColor(backgroundColor);
      }
    });
  }

  private int contentHeight()
  {
    // Scales the content height by the zoom and rounds down: 1000 at scale 1.5 gives 1500.
    return (int)Math.floor(this.getContentHeight() * this.getScale());
  }

  private int contentWidth()
  {
    // getContentWidth is hidden, so call it via reflection
    try {
      java.lang.reflect.Method method = android.webkit.WebView.class.getMethod("getContentWidth");
      return (Integer)method.invoke(this);
    }
    catch (Exception e) {
      // Falls back to the view's own width when the hidden method cannot be found or called.
      return this.getWidth();
    }
  }

  Size contentSize()
  {
    return new Size(this.contentWidth(), this.contentHeight());
  }

  /*
   * Customview enhancement
   */

  private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    // if a view already exists then immediately terminate the new one
    if (customView != null)
    {
      callback.onCustomViewHidden();
      return;
    }

    // The view's context must be an Activity; otherwise this cast throws.
    Activity parentActivity = ((Activity)this.getContext());
    Window window = parentActivity.getWindow();
    ViewGroup decorView = (ViewGroup) window.getDecorView();
    FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    // The container paints black and consumes every touch that reaches it.
    this.customViewContainer = new CustomViewContainer(this.getContext());
    this.customViewContainer.addView(view, layoutParameters);
    this.customViewCallback = callback;
    this.customView = view;

    decorView.addView(this.customViewContainer, layoutParameters);
    // Before turning on the fullscreen flags, the previous state is saved so hideCustomView can
    // restore it. Below API 19, FLAG_FULLSCREEN is added only when it was not already set, and -1
    // records that hideCustomView should clear it again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      this.defaultSystemVisibility = decorView.getSystemUiVisibility();
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else {
      if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
              != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
        this.defaultSystemVisibility = -1;
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
    // The current orientation request is saved before full-sensor rotation is requested, and
    // hideCustomView restores it.
    this.defaultOrientation = parentActivity.getRequestedOrientation();
    parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    this.setVisibility(INVISIBLE);
  }

  // Undoes showCustomView: the WebView becomes visible again, the container leaves the decor view,
  // the saved system UI state and orientation are restored, and the callback is told. The fields
  // are then cleared, so a new custom view can be shown.
  private void hideCustomView() {
    if (customView == null)
      return;

    Activity parentActivity = ((Activity)this.getContext());
    Window window = parentActivity.getWindow();
    this.setVisibility(VISIBLE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
    ViewGroup decorView = (ViewGroup) window.getDecorView();
    decorView.removeView(this.customViewContainer);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      decorView.setSystemUiVisibility(this.defaultSystemVisibility);
    } else {
      if (this.defaultSystemVisibility == -1) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
    parentActivity.setRequestedOrientation(this.defaultOrientation);
    customViewCallback.onCustomViewHidden();
    customViewCallback = null;
    customViewContainer = null;
    customView = null;
  }

  private final class CustomViewContainer extends FrameLayout {

    private CustomViewContainer(Context context) {
      super(context);
      setBackgroundColor(Color.BLACK);
    }

    @Override public boolean onTouchEvent (@NonNull MotionEvent ev)
    {
      // Disable any scroll behaviour of the underlying webview
      return true;
    }

  }

  /*
   * PictureListener for snapshot detection below API 23
   */

  private void startPictureListener() {
    // Installs the listener at most once. It stays active until stopPictureListener, which is
    // called only from queueIdle's posted action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return;  // We have the visualstateAPI

    if (pictureListenerActive)
      return;

    setPictureListener(new PictureListener() {
      @Override
      public void onNewPicture(android.webkit.WebView view, Picture picture) {
        // Each new picture that arrives while a finish notice is pending delivers it early and
        // cancels the timeout post.
        if (delegateRunnable != null) {
          if (getHandler() != null)
            getHandler().removeCallbacks(delegateRunnable);
          snapshotSettled = true;
          delegateRunnable.run();
          snapshotSettled = false;
        }
      }
    });

    pictureListenerActive = true;
  }

  private void stopPictureListener() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return;

    // Used in queueIdle(), removes the picture listener once brought to front.

    if (pictureListenerActive) {
      setPictureListener(null);
      pictureListenerActive = false;
    }
  }

}
