package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.app.ViewControllerTest;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.net.FeedServer;
import com.altero.pugpig.util.Dictionary;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageViewControllerTest.PageWebView.class)
public class ImageViewControllerTest
{
	/**
	 * Group g holds f1, f0, f2 and f4 in document order. f0 has no image and f3 belongs to no
	 * group. The group tests expect three pages with f2 at index 1, so the figure without an image
	 * is not counted. PAGE must be well-formed XML, because the shadow parses it with a
	 * DocumentBuilder.
	 */
	static final String PAGE = "<html><body>"
		+ "<figure id='f1' data-image-group='g'><img src='one.png'/><figcaption> One </figcaption><span class='copyright'>(c) A</span></figure>"
		+ "<p>Text</p><figure id='f0' data-image-group='g'><figcaption>No image</figcaption></figure>"
		+ "<figure id='f2' data-image-group='g'><img src='two.png'/><figcaption>Two</figcaption><span class='copyright'>(c) A</span></figure>"
		+ "<figure id='f4' data-image-group='g'><img src='three.png'/><figcaption>Four</figcaption></figure>"
		+ "<figure id='f3'><img src='three.png'/><figcaption>Three</figcaption></figure>"
		+ "</body></html>";

	/**
	 * Robolectric's WebView runs no JavaScript. This one answers the scripts that ImageViewController
	 * runs from the page it loaded, as the browser engine would, through evaluateJavascript's callback.
	 */
	@Implements(android.webkit.WebView.class)
	public static class PageWebView extends ShadowWebView
	{
		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback)
		{
			// super records the call. The callback then gets the answer on the same thread, before
			// evaluateJavascript returns.
			super.evaluateJavascript(script, callback);
			callback.onReceiveValue(evaluate(script));
		}

		private String evaluate(String script)
		{
			try
			{
				// The answer is built from the HTML and base URL passed to the most recent
				// loadDataWithBaseURL.
				LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
				org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(page.data.getBytes(StandardCharsets.UTF_8)));
				XPath xpath = XPathFactory.newInstance().newXPath();
				// A group query returns the ids of the group's figures, separated by spaces. For
				// group g that is "f1 f0 f2 f4" as a JSON string.
				if (script.contains("querySelectorAll"))
				{
					// The regex expects the group name between backslash-escaped single quotes in
					// the script text, as in data-image-group=\'g\'.
					NodeList figures = (NodeList)xpath.evaluate("//figure[@data-image-group='" + group(script, "data-image-group=\\\\'([^\\\\]*)\\\\'") + "']", document, XPathConstants.NODESET);
					String ids = "";
					for (int i = 0; i < figures.getLength(); i++)
					{
						ids += (i == 0 ? "" : " ") + ((Element)figures.item(i)).getAttribute("id");
					}
					return json(ids);
				}
				// Every other script names one element with getElementById('id').
				Element element = (Element)xpath.evaluate("//*[@id='" + group(script, "getElementById\\('([^']*)'\\)") + "']", document, XPathConstants.NODE);
				if (script.contains("getAttribute"))
				{
					String name = group(script, "getAttribute\\('([^']*)'\\)");
					// A missing attribute is answered with the bare word null, which is not a
					// quoted string.
					return element.hasAttribute(name) ? json(element.getAttribute(name)) : "null";
				}
				// Finds the first descendant with that tag or, failing that, the first element
				// whose class attribute is exactly that name. An element with several classes
				// would not match.
				String found = script.contains("getElementsByTagName") ? ".//" + group(script, "getElementsByTagName\\('([^']*)'\\)")
					: ".//*[@class='" + group(script, "getElementsByClassName\\('([^']*)'\\)") + "']";
				Element first = (Element)xpath.evaluate(found, element, XPathConstants.NODE);
				if (first == null)
				{
					// When nothing matches, the answer is an empty string, not null.
					return json("");
				}
				// A script that reads .src gets the src resolved against the page's base URL, so
				// one.png becomes a URL inside the folder. Other scripts get the raw text, so "
				// One " keeps its spaces, and the test's "One" relies on the viewer trimming it.
				return json(script.contains(".src") ? new URL(new URL(page.baseUrl), first.getAttribute("src")).toString() : first.getTextContent());
			}
			catch (Exception e)
			{
				// Any failure to parse or look up fails the test, with the script as the message.
				throw new AssertionError(script, e);
			}
		}

		private static String group(String script, String regex)
		{
			Matcher matcher = Pattern.compile(regex).matcher(script);
			// A script shape that these regexes do not know fails the test rather than returning a
			// wrong answer.
			assertTrue(script, matcher.find());
			return matcher.group(1);
		}

		private static String json(String value)
		{
			// Backslashes are escaped before quotes, so a value such as a"b becomes "a\"b" without
			// the new backslash being escaped a second time.
			return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
	}

	/** Hears key-value changes by name. */
	static class PageObserver
	{
		/**
		 * Counts only notifications for the pageNumber key path.
		 */
		int changes;

		public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
		{
			if (keyPath.equals("pageNumber")) changes++;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception
	{
		ViewControllerTest.resetProcessState();
		for (String name : new String[] { "one", "two", "three" })
		{
			// Writes three black 40 by 30 PNGs named after the srcs in PAGE. three.png serves both
			// f4 and f3.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), name + ".png"));
		}
	}

	private static void idle(long ms)
	{
		// Advances the main looper's clock by ms and runs whatever falls due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Shows the page, its images in the folder, in a PagedDocControl and presents the image viewer for a figure on it. */
	private ImageViewController present(String figureId) throws Exception
	{
		// The temporary folder is the base URL, so images load from file URLs.
		ImageViewController controller = present(figureId, folder.getRoot().toURI().toURL());
		// The pages in view get their images, which load off the main thread
		ScrollView scrollView = (ScrollView)controller.view().getChildAt(0);
		// Waits until every visible page view has its image, because images load off the main
		// thread.
		FeedServer.waitFor(() -> {
			for (int i = 0; i < scrollView.getChildCount(); i++)
			{
				ImageViewInstance view = (ImageViewInstance)scrollView.getChildAt(i);
				if (view.getVisibility() == View.VISIBLE && view.image() == null) return false;
			}
			return true;
		});
		return controller;
	}

	private ImageViewController present(String figureId, URL baseURL) throws Exception
	{
		StandardViewController host = Robolectric.buildActivity(StandardViewController.class).setup().get();
		PagedDocControl page = new PagedDocControl(host);
		host.view().addView(page);
		// This load gives the shadow the page and base URL that evaluate reads from.
		page.webView().loadHTMLString(PAGE, baseURL);
		host.presentViewController(ViewLauncher.launcherForClass(ImageViewController.class, page, figureId));
		// The intent that the host started is passed through ViewControllerTest.deliver to build
		// the viewer activity.
		ImageViewController controller = Robolectric.buildActivity(ImageViewController.class,
			ViewControllerTest.deliver(shadowOf(host).getNextStartedActivity())).setup().get();
		// Lets 200 ms of delayed main-thread work run before the controller is returned.
		idle(200);
		return controller;
	}

	/** The page view that shows page pageNumber. */
	private static ImageViewInstance pageView(ImageViewController controller, int pageNumber)
	{
		ScrollView scrollView = (ScrollView)controller.view().getChildAt(0);
		for (int i = 0; i < scrollView.getChildCount(); i++)
		{
			ImageViewInstance view = (ImageViewInstance)scrollView.getChildAt(i);
			// Hidden views are skipped, so a view that still carries a pageNumber but is not shown
			// is never returned.
			if (view.pageNumber() == pageNumber && view.getVisibility() == View.VISIBLE) return view;
		}
		throw new AssertionError("no view shows page " + pageNumber);
	}

	private static void touch(ImageViewController controller, int action, long downTime, float x)
	{
		// Only x varies, while y stays at 300. The event time is now, and all events of one
		// gesture share the down time.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 300, 0);
		controller.dispatchTouchEvent(event);
		event.recycle();
		idle(10);
	}

	private static void drag(ImageViewController controller, float fromX, float toX)
	{
		long downTime = SystemClock.uptimeMillis();
		touch(controller, MotionEvent.ACTION_DOWN, downTime, fromX);
		// Four moves at quarter steps: from 40 to 300 they land at 105, 170, 235 and 300.
		for (int i = 1; i <= 4; i++) touch(controller, MotionEvent.ACTION_MOVE, downTime, fromX + (toX - fromX) * i / 4);
		touch(controller, MotionEvent.ACTION_UP, downTime, toX);
		// One second of looper time lets the scroll settle before the caller asserts.
		idle(1000);
	}

	@Test
	public void viewerPagesThroughTheFigureGroupAndClosesOnHome() throws Exception
	{
		ImageViewController controller = present("f2");
		// f2's group counts three pages, f1, f2 and f4, with f2 at index 1.
		assertEquals(3, controller.numberOfPages());
		assertEquals(1, controller.pageNumber());
		ImageViewInstance page = pageView(controller, 1);
		assertNotNull(page.image());
		assertEquals("Two", ((TextView)page.getChildAt(1)).getText().toString());
		assertEquals("(c) A", ((TextView)page.getChildAt(2)).getText().toString());
		// Page 1 sits one view width from the left edge, which shows that pages lie side by side.
		assertEquals(controller.view().getWidth(), page.getLeft());

		// Dragging one page to the right shows the previous page
		PageObserver observer = new PageObserver();
		controller.addObserver(observer, "pageNumber", 0, null);
		// Dragging rightwards from 40 to 300 goes back one page, fires one pageNumber change and
		// scrolls to 0.
		drag(controller, 40, 300);
		assertEquals(0, controller.pageNumber());
		assertEquals(1, observer.changes);
		ScrollView scrollView = (ScrollView)controller.view().getChildAt(0);
		assertEquals(0, scrollView.getScrollX());
		assertEquals("One", ((TextView)pageView(controller, 0).getChildAt(1)).getText().toString());

		// Home-as-up is shown, and clicking home finishes the viewer.
		assertTrue((controller.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(controller).clickMenuItem(android.R.id.home);
		assertTrue(controller.isFinishing());
	}

	@Test
	public void imagesLoadOffTheMainThread() throws Exception
	{
		CountDownLatch sent = new CountDownLatch(1);
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try
			{
				// Each request waits up to 3 seconds for the latch. An interrupt sets the thread's
				// flag again instead of being swallowed.
				sent.await(3, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			// The request path without its leading slash names a file in the folder, so /two.png
			// reads two.png.
			byte[] png = Files.readAllBytes(new File(folder.getRoot(), exchange.getRequestURI().getPath().substring(1)).toPath());
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try
		{
			ImageViewController controller = present("f2", new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
			// The viewer is shown while its images are still on their way
			assertNull(pageView(controller, 1).image());
			sent.countDown();
			// Once the latch is released, the image that was held back arrives.
			FeedServer.waitFor(() -> pageView(controller, 1).image() != null);
		}
		finally
		{
			// A delay of 0 stops the server at once, and the finally block stops it even when an
			// assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void figureWithoutGroupIsOnePage() throws Exception
	{
		ImageViewController controller = present("f3");
		// A figure outside any group gives exactly one page, at index 0.
		assertEquals(1, controller.numberOfPages());
		assertEquals(0, controller.pageNumber());
		assertEquals("Three", ((TextView)pageView(controller, 0).getChildAt(1)).getText().toString());
	}

	@Test
	public void eachPageShowsItsPositionWhileTheIndicatorIsOn() throws Exception
	{
		ImageViewController controller = present("f2");
		// The fourth child of a page view shows its position counted from 1, so index 1 of 3 reads
		// "2 / 3".
		assertEquals("2 / 3", ((TextView)pageView(controller, 1).getChildAt(3)).getText().toString());

		// A light background gets a position that reads on it
		controller.setBackgroundColor(Color.YELLOW);
		// Dragging leftwards from 300 to 40 moves forward to page index 2.
		drag(controller, 300, 40);
		TextView position = (TextView)pageView(controller, 2).getChildAt(3);
		assertEquals("3 / 3", position.getText().toString());
		assertEquals(View.VISIBLE, position.getVisibility());
		// Against the yellow background, the position's text colour must differ in luminance by
		// more than 0.5.
		assertTrue(Math.abs(Color.luminance(position.getCurrentTextColor()) - Color.luminance(controller.backgroundColor())) > 0.5f);

		// With the indicator off, the page shown after dragging back has its position view GONE.
		controller.setShowsPositionIndicator(false);
		drag(controller, 40, 300);
		assertEquals(View.GONE, pageView(controller, 1).getChildAt(3).getVisibility());
	}
}
