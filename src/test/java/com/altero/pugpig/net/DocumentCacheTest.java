/*
 * Exercises FileURLCache against a local HttpServer that serves bodies from a map and records each
 * request's headers. The handler answers 404 for unknown paths, 304 when If-None-Match carries the
 * one ETag it issues, and otherwise 200 with ETag, Last-Modified and a max-age. download calls
 * downloadURL and pumps the main looper until the completion runs, so completions posted there are
 * seen. Other tests write entries and headers straight into the shared cache to check staleness,
 * and unzip archives into the cache or into a folder.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentCacheTest {
	private HttpServer server;
	/**
	 * Keyed by request path; concurrent because the server's thread reads it while the test thread
	 * writes it.
	 */
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Synchronized for the same reason: the server's thread appends and the test reads by index,
	 * so requests.get(1) is the second request.
	 */
	private final List<Headers> requests = Collections.synchronizedList(new ArrayList<Headers>());
	private FileURLCache cache;

	@Before
	public void startServer() throws Exception {
		cache = FileURLCache.sharedCache();
		// Port 0 lets the system choose a free port, which url reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestHeaders());
			byte[] body = bodies.get(exchange.getRequestURI().getPath());
			Headers out = exchange.getResponseHeaders();
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
			} else {
				out.set("ETag", "\"v1\"");
				out.set("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
				out.set("Cache-Control", "max-age=600");
				if (exchange.getRequestURI().getPath().endsWith(".css"))
					out.set("Content-Type", "text/css; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
			// Closing the exchange ends the response in every branch, including the ones sent with
			// no body.
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private URL url(String path) throws Exception {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/** Runs downloadURL and the main looper until its completion runs; returns its argument. */
	private Boolean download(URL url) throws Exception {
		// Stays null until the completion runs, so the loop can tell "not yet" apart from a false
		// result.
		final Boolean[] result = new Boolean[1];
		cache.downloadURL(url, new RunnableWith<Boolean>() {
			public void run(Boolean ok) {
				result[0] = ok;
			}
		});
		// Alternates idling the main looper, where the completion can be posted, with a short
		// sleep, for at most ten seconds; if the completion never ran the assertion below fails
		// rather than the test hanging.
		for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertNotNull("completion ran", result[0]);
		return result[0];
	}

	/**
	 * Arguments alternate entry name and text, each text stored as UTF-8, so zip("a.txt", "A")
	 * gives one entry holding one byte.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String httpDate(long secondsFromNow) {
		// The US locale keeps day and month names in English and GMT matches the zone the layout
		// writes, whatever the device defaults are.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(System.currentTimeMillis() + secondsFromNow * 1000));
	}

	private static Dictionary headers(String... namesAndValues) {
		Dictionary d = new Dictionary();
		for (int i = 0; i < namesAndValues.length; i += 2)
			d.setObject(namesAndValues[i + 1], namesAndValues[i]);
		return d;
	}

	@Test
	public void downloadCachesDataAndRevalidatesWithConditionalHeaders() throws Exception {
		byte[] body = "edition feed".getBytes(StandardCharsets.UTF_8);
		bodies.put("/paid/feed.xml", body);
		URL url = url("/paid/feed.xml");
		// Headers registered for a URL prefix go with every request under it; the finally block
		// clears them so later tests in the shared manager send none.
		Dictionary credentials = headers("Authorization", "Basic dXNlcjpwYXNz");
		DocumentManager.sharedManager().setHTTPHeaderFieldsForURLPrefix(credentials, url("/paid/").toString());
		try {
			assertTrue(download(url));
			assertArrayEquals(body, cache.dataForURL(url));
			assertEquals("\"v1\"", cache.headerFieldsForURL(url).objectForCaseInsensitiveStringKey("ETag"));
			assertEquals("max-age=600", cache.headerFieldsForURL(url).objectForCaseInsensitiveStringKey("Cache-Control"));
			assertEquals("Basic dXNlcjpwYXNz", requests.get(0).getFirst("Authorization"));
			// Nothing is cached on the first fetch, so it carries no validators.
			assertNull(requests.get(0).getFirst("If-None-Match"));

			// The body changes, but the stored ETag makes the server answer 304, so the cache must
			// keep the original bytes and the second request must carry both validators.
			bodies.put("/paid/feed.xml", "changed".getBytes(StandardCharsets.UTF_8));
			assertTrue(download(url));
			assertEquals("\"v1\"", requests.get(1).getFirst("If-None-Match"));
			assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", requests.get(1).getFirst("If-Modified-Since"));
			assertArrayEquals("304 keeps the cached copy", body, cache.dataForURL(url));
		} finally {
			DocumentManager.sharedManager().setHTTPHeaderFieldsForURLPrefix(null, url("/paid/").toString());
		}
	}

	@Test
	public void failedDownloadsCacheNothing() throws Exception {
		URL missing = url("/missing.xml");
		// A 404 completes with true, yet nothing is stored under that URL.
		assertTrue("an HTTP error status is no exception", download(missing));
		assertNull(cache.dataForURL(missing));
		assertNull(requests.get(0).getFirst("Authorization"));

		URL unreachable = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.xml");
		server.stop(0);
		// With the server stopped the connection fails, which completes with false and stores
		// nothing.
		assertFalse(download(unreachable));
		assertNull(cache.dataForURL(unreachable));

		// No temporary file to download into is a failure too
		File workingFolder = DocumentCache.cacheWorkingFolder;
		// The working folder is a static shared by every test, so it is restored in finally even
		// when the assertion fails.
		DocumentCache.cacheWorkingFolder = new File(workingFolder, "missing");
		try {
			assertFalse(download(unreachable));
		} finally {
			DocumentCache.cacheWorkingFolder = workingFolder;
		}
	}

	@Test
	public void staleness() throws Exception {
		URL url = url("/page.html");
		assertTrue("nothing cached", cache.isURLStale(url));
		cache.setData("x".getBytes(StandardCharsets.UTF_8), url);
		assertTrue("no headers", cache.isURLStale(url));

		// Freshness is measured from the Date header: max-age=60 with Date now leaves 60 seconds,
		// while Date 120 seconds ago has passed it.
		cache.setHeaderFields(headers("Date", httpDate(0), "Cache-Control", "max-age=60"), url);
		assertFalse("just fetched, inside max-age", cache.isURLStale(url));
		cache.setHeaderFields(headers("Date", httpDate(-120), "Cache-Control", "public, max-age=60"), url);
		assertTrue("older than max-age", cache.isURLStale(url));
		// Directives are matched case-insensitively and anywhere in the list, as "No-Cache" after
		// max-age shows; no-cache or no-store makes the entry stale whatever the age.
		cache.setHeaderFields(headers("Date", httpDate(-10), "Cache-Control", "max-age=60, No-Cache"), url);
		assertTrue("no-cache", cache.isURLStale(url));
		cache.setHeaderFields(headers("Date", httpDate(-10), "Cache-Control", "no-store"), url);
		assertTrue("no-store", cache.isURLStale(url));
		// Expires 50 seconds ahead is still fresh, while Expires 5 seconds ago is stale.
		cache.setHeaderFields(headers("Date", httpDate(-10), "Expires", httpDate(50)), url);
		assertFalse("before Expires", cache.isURLStale(url));
		cache.setHeaderFields(headers("Date", httpDate(-10), "Expires", httpDate(-5)), url);
		assertTrue("after Expires", cache.isURLStale(url));
		// With both present, max-age decides, so max-age=0 is stale even though Expires is 50
		// seconds ahead.
		cache.setHeaderFields(headers("Date", httpDate(-10), "Cache-Control", "max-age=0", "Expires", httpDate(50)), url);
		assertTrue("max-age=0 wins over Expires", cache.isURLStale(url));

		// Deleting the data file behind the cache must make the entry stale and also drop its
		// headers, so headers never outlive their data.
		new File(cache.filePathForURL(url)).delete();
		assertTrue("data file gone", cache.isURLStale(url));
		assertNull("its headers are dropped", cache.headerFieldsForURL(url));
	}

	@Test
	public void unzipIntoCacheUpdatesPagesAndPostsCompletion() throws Exception {
		// Entries land under the archive's own folder, so pages/two.html becomes
		// /ed/pages/two.html and its subfolder has to be created.
		bodies.put("/ed/edition.zip", zip("index.html", "<p>one</p>", "pages/two.html", "<p>two</p>"));
		URL zipURL = url("/ed/edition.zip");
		assertTrue(download(zipURL));

		final List<String> pages = new ArrayList<String>();
		final List<Dictionary> completions = new ArrayList<Dictionary>();
		NotificationCenter.Observer pageObserver = (name, sender, info) -> {
			// Page notifications must be delivered on the main thread although unzipURL runs on
			// another one.
			assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
			pages.add((String)info.objectForKey("url"));
		};
		NotificationCenter.Observer unpackObserver = (name, sender, info) -> completions.add(info);
		NotificationCenter.addObserver(Document.PageUpdateNotification, pageObserver);
		NotificationCenter.addObserver(Document.UnpackCompletedNotification, unpackObserver);
		try {
			final Document document = new Document();
			final boolean[] result = new boolean[1];
			// unzipURL runs on a separate thread, so anything it posts waits in the main looper,
			// which the test has not idled yet.
			Thread unpacker = new Thread(() -> result[0] = cache.unzipURL(zipURL, document));
			unpacker.start();
			unpacker.join(10000);
			assertTrue(result[0]);
			assertTrue("nothing runs before the main looper does", pages.isEmpty() && completions.isEmpty());
			// Idling the looper delivers the queued page and completion notifications.
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("<p>one</p>", new String(cache.dataForURL(url("/ed/index.html")), StandardCharsets.UTF_8));
			assertEquals("<p>two</p>", new String(cache.dataForURL(url("/ed/pages/two.html")), StandardCharsets.UTF_8));
			// Sorted because only which pages were announced is checked, not their order.
			Collections.sort(pages);
			assertEquals(url("/ed/index.html").toString(), pages.get(0));
			assertEquals(url("/ed/pages/two.html").toString(), pages.get(1));
			assertEquals(1, completions.size());
			assertEquals(Boolean.TRUE, completions.get(0).objectForKey("completed"));
			assertEquals(zipURL.toString(), completions.get(0).objectForKey("url"));

			URL corrupt = url("/ed/corrupt.zip");
			// Bytes that are not a zip make unzipURL return false, yet a completion is still
			// posted, carrying completed false.
			cache.setData("not a zip".getBytes(StandardCharsets.UTF_8), corrupt);
			assertFalse(cache.unzipURL(corrupt, document));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Boolean.FALSE, completions.get(1).objectForKey("completed"));
		} finally {
			NotificationCenter.removeObserver(Document.PageUpdateNotification, pageObserver);
			NotificationCenter.removeObserver(Document.UnpackCompletedNotification, unpackObserver);
		}
	}

	@Test
	public void unzipIntoFolderRefusesEntriesOutsideIt() throws Exception {
		File root = Files.createTempDirectory("unzip").toFile();
		File folder = new File(root, "out");
		URL zipURL = url("/ed/folder.zip");
		cache.setData(zip("a.txt", "A", "sub/b.txt", "B"), zipURL);
		// The out folder does not exist yet, so unzipping has to create it and its sub folder.
		assertTrue(cache.unzipURL(zipURL, folder.getPath()));
		assertEquals("A", new String(Files.readAllBytes(new File(folder, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("B", new String(Files.readAllBytes(new File(folder, "sub/b.txt").toPath()), StandardCharsets.UTF_8));

		URL evilURL = url("/ed/evil.zip");
		// An entry whose name climbs out with ".." would land beside the target folder; the whole
		// unzip is refused and no such file is written.
		cache.setData(zip("../outside.txt", "X"), evilURL);
		assertFalse(cache.unzipURL(evilURL, folder.getPath()));
		assertFalse(new File(root, "outside.txt").exists());
	}
}
