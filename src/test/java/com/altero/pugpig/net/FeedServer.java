/*
 * Serves byte bodies from the bodies map over an HttpServer on a free loopback port, counting hits
 * per path and recording each Authorization header. The constructor resets the notification
 * manager singleton by reflection and starts the server. It then builds the three edition zips and
 * the feed, and points the app's OPDS endpoint setting at the feed URL. The zips must be in place
 * before setFeed, because each entry reads its zip's length. e2Gates let a test hold e2's zip
 * partway through sending, and stop releases them. waitFor and logged are static helpers for the
 * tests.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A loopback OPDS server for tests: e1 free and older, e2 free and newer (15 KB), e3 paid. */
public class FeedServer {
	public final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	public final Map<String, String> authorizations = new ConcurrentHashMap<String, String>();
	/** When set, e2's zip stops after 5000 and 10000 bytes until each latch is counted down. */
	public CountDownLatch[] e2Gates;
	private final HttpServer server;

	public FeedServer() throws Exception {
		// Each test has a new Application: the notification manager of an earlier one is forgotten.
		Field notifications = DocumentNotificationManager.class.getDeclaredField("sharedInstance");
		notifications.setAccessible(true);
		notifications.set(null, null);
		// Port 0 lets the system pick a free port; url() reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// merge starts a path at 1 and adds 1 on each later request.
			hits.merge(path, 1, Integer::sum);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null)
				authorizations.put(path, authorization);
			byte[] body = bodies.get(path);
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					CountDownLatch[] gates = path.equals("/e2/edition.zip") ? e2Gates : null;
					// With two gates, e2's zip goes out as bytes 0 to 5000, a wait on gate 0,
					// bytes 5000 to 10000, a wait on gate 1, then the rest. Its 15000 random
					// filler bytes keep it past 10000. Without gates each body goes out in one
					// write.
					for (int i = 0, at = 0; at < body.length; i++) {
						int end = (gates != null && i < gates.length) ? 5000 * (i + 1) : body.length;
						out.write(body, at, end - at);
						out.flush();
						at = end;
						if (gates != null && i < gates.length)
							gates[i].await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			exchange.close();
		});
		server.start();
		// These zips must exist before setFeed, since entry reads their lengths from bodies.
		bodies.put("/e1/edition.zip", zip("e1", 0));
		bodies.put("/e2/edition.zip", zip("e2", 15000));
		bodies.put("/e3/edition.zip", zip("e3", 0));
		setFeed("2026-03-01T09:00:00Z");
		// commit writes the endpoint at once, so the app reads this server's feed from the first
		// refresh.
		AppDelegate.settings().edit().putString(AppDelegate.OPDS_ENDPOINT, url("/feed.xml").toString()).commit();
	}

	public void setFeed(String e1Updated) {
		bodies.put("/feed.xml", ("<feed xmlns='http://www.w3.org/2005/Atom'><title>Test</title>"
				+ entry("e1", e1Updated, "<link rel='http://opds-spec.org/acquisition/sample' href='e1/preview.zip'/>")
				+ entry("e2", "2026-06-01T10:00:00+01:00", "")
				+ entry("e3", "2026-05-01T09:00:00Z", "<link rel='http://opds-spec.org/acquisition/buy' href='buy/e3'/>")
				+ "</feed>").getBytes());
	}

	private String entry(String id, String updated, String links) {
		// The acquisition link's length attribute is the byte count of the zip stored for that id.
		return "<entry><id>" + id + "</id><title>Edition " + id + "</title><updated>" + updated + "</updated>" + links
				+ "<link rel='http://opds-spec.org/acquisition' href='" + id + "/edition.zip' length='"
				+ bodies.get("/" + id + "/edition.zip").length + "'/></entry>";
	}

	/** A zip with index.html naming the edition, and filler of random bytes. */
	static byte[] zip(String id, int filler) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(("<h1>" + id + "</h1>").getBytes());
			byte[] random = new byte[filler];
			// Seed 1 gives the same filler on every run, so each zip and its advertised length
			// stay fixed.
			new Random(1).nextBytes(random);
			zip.putNextEntry(new ZipEntry("filler.bin"));
			zip.write(random);
		}
		return bytes.toByteArray();
	}

	public URL url(String path) throws Exception {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	public int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	public void stop() {
		// Releasing every gate lets a handler blocked mid-send finish before stop(0) closes the
		// server.
		if (e2Gates != null)
			for (CountDownLatch gate : e2Gates)
				gate.countDown();
		server.stop(0);
	}

	/** Runs the main looper (its clock too) until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails the test with "timed out" once 10 s pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor moves the main looper's clock on 50 ms and runs what falls due. The short
			// sleep lets server and worker threads make progress between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	public static boolean logged(String text) {
		// Only messages logged under the "Reader" tag are searched.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reader"))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
