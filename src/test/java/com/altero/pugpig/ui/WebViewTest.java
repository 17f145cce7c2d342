/*
 * Robolectric tests of the app's WebView and the PagedDocControl that owns it. A page held in the
 * shared FileURLCache is loaded as an HTML string, and the tests call the web view client's
 * callbacks by hand, as the engine would. They check when a load counts as finished, which
 * requests are answered from the cache, where links go, how the content offset is kept and how
 * script results are unwrapped. Delayed work runs only when idle advances the main looper's clock,
 * so each assertion sits at a known point in time. setUp puts page1.html in the cache and swaps
 * the application delegate for one that records deep links.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentDataSourceTest;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.products.AppDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The Config puts AnsweringWebView behind every android.webkit.WebView created while these tests
 * run, including the page controls' own web views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.AnsweringWebView.class)
public class WebViewTest
{
	/** Robolectric's WebView runs no JavaScript: this one answers every script with the JSON in result, as the engine would. */
	@Implements(android.webkit.WebView.class)
	public static class AnsweringWebView extends ShadowWebView
	{
		/**
		 * JSON text handed back for every script. It is static, so it carries over from test to
		 * test, and setUp does not reset it; null is allowed and is expected to come back as an
		 * empty string.
		 */
		static String result;

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback)
		{
			// The parent records the script, which is what getLastEvaluatedJavascript reads. The
			// callback then runs before this method returns, so stringByEvaluatingScript gets its
			// answer without the looper being idled.
			super.evaluateJavascript(script, callback);
			callback.onReceiveValue(result);
		}
	}

	/** The page control, counting what its web view reports. */
	static class Page extends PagedDocControl
	{
		/**
		 * How many times the control was told its page finished. The tests expect it to stay at
		 * one however many finishes the engine reports.
		 */
		int finished;
		/**
		 * The last error passed on, kept so a test can read its message.
		 */
		Exception failed;

		Page(Activity activity)
		{
			super(activity);
		}

		@Override
		public void webViewDidFinishLoad(WebView w)
		{
			// Counted before calling up, so the control still does its own work on each report.
			finished++;
			super.webViewDidFinishLoad(w);
		}

		@Override
		public void webViewDidFailLoadWithError(WebView w, Exception e)
		{
			failed = e;
			super.webViewDidFailLoadWithError(w, e);
		}
	}

	private Page page;
	private WebView webView;
	private WebViewClient client;
	private FileURLCache cache;
	private URL pageURL;
	private List<Uri> deepLinks = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		// setup takes the activity through create, start and resume before the page is attached to
		// it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		page = new Page(activity);
		activity.setContentView(page);
		webView = page.webView();
		// The client is the one the page control installed. The tests call its callbacks directly
		// instead of waiting on a real engine.
		client = shadowOf(webView).getWebViewClient();
		// The cache is process-wide, and setData below overwrites page1.html before each test.
		cache = FileURLCache.sharedCache();
		pageURL = new URL("http://localhost/edition/page1.html");
		cache.setData("<html><link rel='stylesheet' href='style.css'><p>Page one</p></html>".getBytes(StandardCharsets.UTF_8), pageURL);
		// Replaces the process-wide delegate. handleDeepLink records each link and returns true,
		// so the link counts as handled.
		Application.delegate = new AppDelegate()
		{
			@Override
			public boolean handleDeepLink(Uri u)
			{
				deepLinks.add(u);
				return true;
			}
		};
	}

	/**
	 * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
	 * what is already due.
	 */
	private static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void showCachedPage()
	{
		// Reads the cached bytes back and loads them with pageURL as the base, so relative links
		// and the reported base URL both point at the cached page.
		webView.loadHTMLString(new String(cache.dataForURL(pageURL), StandardCharsets.UTF_8), pageURL);
	}

	@Test
	public void cachedPageLoadIsReportedOnceAfterItSettles()
	{
		// From here on every load makes the shadow call the client's page start and finish
		// callbacks, as a real engine would.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		showCachedPage();
		assertEquals(pageURL.toString(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		// The engine's finish has already been delivered, yet the control still reports loading:
		// the finish is held back until the page settles.
		idle(0);
		assertTrue(webView.isLoading());
		// At 499 ms the held finish has not been passed on. One more millisecond, 500 in all,
		// delivers it exactly once.
		idle(499);
		assertEquals(0, page.finished);
		idle(1);
		assertEquals(1, page.finished);
		assertFalse(webView.isLoading());
		// The delegate brings the page's web view to the front once it has rendered
		assertTrue(webView.isBringingToFront());
		idle(1000);
		assertFalse(webView.isBringingToFront());

		// Later finishes, for another URL or the same one, are ignored
		client.onPageFinished(webView, "http://localhost/edition/page2.html");
		client.onPageFinished(webView, pageURL.toString());
		idle(1000);
		assertEquals(1, page.finished);

		// Errors still reach the control after the load was reported. The message joins
		// description and code: "Host not found" with -2 gives "Host not found (ErrorCode=-2)".
		client.onReceivedError(webView, -2, "Host not found", pageURL.toString());
		assertEquals("Host not found (ErrorCode=-2)", page.failed.getMessage());
	}

	@Test
	public void finishForAnotherURLWhileLoadingIsIgnored()
	{
		// No automatic callbacks are set up here, so the only finish the client sees is the one
		// for about:blank.
		showCachedPage();
		client.onPageFinished(webView, "about:blank");
		// Even a second later nothing is reported and the view is still loading, because the
		// finish was for a URL other than the page's.
		idle(1000);
		assertEquals(0, page.finished);
		assertTrue(webView.isLoading());
	}

	@Test
	public void cachedResourcesAreServedFromTheCache() throws Exception
	{
		URL css = new URL(pageURL, "style.css");
		cache.setData("p { color: red }".getBytes(StandardCharsets.UTF_8), css);
		// A URL held in the cache is answered from it, with the MIME type taken from the
		// extension: .css gives text/css.
		WebResourceResponse response = client.shouldInterceptRequest(webView, css.toString());
		assertEquals("text/css", response.getMimeType());
		// The \A delimiter matches only at the start of input, so next returns the whole stream as
		// one token.
		assertEquals("p { color: red }", new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next());
		// A miss gives null, which leaves the web view to fetch the resource itself.
		assertNull(client.shouldInterceptRequest(webView, new URL(pageURL, "missing.css").toString()));
	}

	@Test
	public void linksGoToDeepLinksOrTheBrowser()
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		// Before a load any link goes to the delegate, on the main queue: the browser opens web links
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/story"));
		assertNull(app.getNextStartedActivity());
		idle(0);
		Intent browser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/story", browser.getDataString());
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// While loading, only pugpig links go to the delegate, and those to the app's deep links
		showCachedPage();
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/other"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "pugpig://content?editionID=e1"));
		idle(0);
		// The deep link reached the test delegate once the posted task ran, and no browser was
		// started for it.
		assertEquals(1, deepLinks.size());
		assertEquals("pugpig://content?editionID=e1", deepLinks.get(0).toString());
		assertNull(app.getNextStartedActivity());

		// An unparsable link is left to the web view
		assertFalse(client.shouldOverrideUrlLoading(webView, "no scheme"));
	}

	@Test
	public void pageControlShowsItsEditionsPagesAndFollowsLinksBetweenThem() throws Exception
	{
		// A second control, built on the same context, with its own web view and client.
		PagedDocControlEx control = new PagedDocControlEx(page.getContext());
		WebView w = control.webView();
		shadowOf(w).performSuccessfulPageLoadClientCallbacks();
		control.setDataSource(DocumentDataSourceTest.downloaded("e20", new String[] { "page1.html", "<link rel='stylesheet' href='style.css'><p>One</p>" },
			new String[] { "page2.html", "<a href='page1.html'>Back</a>" }, new String[] { "style.css", "p{}" }));
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(w).getLastLoadDataWithBaseURL();
		assertEquals("http://127.0.0.1/e20/page1.html", shown.baseUrl);
		assertTrue(shown.data.contains("One"));
		WebViewClient wClient = shadowOf(w).getWebViewClient();
		// The edition's stylesheet, resolved against the page's base, is answered by the client
		// just as the cached page's was.
		assertEquals("text/css", wClient.shouldInterceptRequest(w, new URL(new URL(shown.baseUrl), "style.css").toString()).getMimeType());

		// Page numbers count from zero, so 1 shows page2.html.
		control.showPageNumber(1);
		assertEquals("http://127.0.0.1/e20/page2.html", shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
		// Once page 2 has loaded, its link to page 1 of the edition is shown in the control, not in the browser
		idle(1000);
		assertTrue(wClient.shouldOverrideUrlLoading(w, "http://127.0.0.1/e20/page1.html"));
		idle(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The link was loaded into the control's own web view as the edition's first page.
		assertEquals("http://127.0.0.1/e20/page1.html", shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void contentOffsetHoldsOnlyWhereSetContentOffsetOrStopLoadingPutsIt()
	{
		// Runs anything already posted before the offset is set.
		idle(0);
		webView.setContentOffset(new Point(0, 300));
		assertEquals(300, (int)webView.contentOffset().y);
		// With a second argument of false the offset is set the same way.
		webView.setContentOffset(new Point(0, 100), false);
		assertEquals(100, (int)webView.contentOffset().y);
		// Scrolling the view directly leaves the reported offset at 100: contentOffset returns
		// what was last set, not where the view is scrolled.
		webView.scrollTo(0, 200);
		assertEquals(100, (int)webView.contentOffset().y);
		// stopLoading puts the offset back to 0.
		webView.stopLoading();
		assertEquals(0, (int)webView.contentOffset().y);
	}

	@Test
	public void scriptResultsAreUnwrapped()
	{
		AnsweringWebView.result = "42";
		// A number comes back as its JSON text, and the script reaches the engine unchanged.
		assertEquals("42", page.stringByEvaluatingScript("6 * 7"));
		assertEquals("6 * 7", shadowOf(webView).getLastEvaluatedJavascript());
		AnsweringWebView.result = "\"abc\"";
		// A JSON string loses its quotes.
		assertEquals("abc", page.stringByEvaluatingScript("'abc'"));
		AnsweringWebView.result = null;
		// A null answer becomes an empty string, never null.
		assertEquals("", page.stringByEvaluatingScript("undefined"));
		AnsweringWebView.result = "{\"a\":1}";
		// An object is returned as the JSON text the engine gave, with no further unwrapping.
		assertEquals("{\"a\":1}", page.stringByEvaluatingScript("({a: 1})"));
	}
}
