package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilRulesTest {
	@Test
	public void dictionaryTakesValueFirstKeepsOrderAndLooksUpIgnoringCase() {
		Dictionary d = new Dictionary();
		d.setObject("max-age=60", "Cache-Control");
		d.setObject("text/html", "Content-Type");
		d.setObject("no-cache", "Cache-Control");
		assertEquals("no-cache", d.objectForKey("Cache-Control"));
		assertNull(d.objectForKey("cache-control"));
		assertEquals("no-cache", d.objectForCaseInsensitiveStringKey("cache-control"));
		assertEquals(Arrays.asList("Cache-Control", "Content-Type"), d.allKeys());
		Dictionary e = new Dictionary();
		e.setObject("text/html", "Content-Type");
		e.setObject("no-cache", "Cache-Control");
		assertEquals(d.map(), e.map());
	}

	@Test
	public void httpDatesParseInAllThreeFormsElseNull() {
		Date expected = new Date(784111777000L);
		assertEquals(expected, DateUtils.dateWithHTTPDTFString("Sun, 06 Nov 1994 08:49:37 GMT"));
		assertEquals(expected, DateUtils.dateWithHTTPDTFString("Sunday, 06-Nov-94 08:49:37 GMT"));
		assertEquals(expected, DateUtils.dateWithHTTPDTFString("Sun Nov  6 08:49:37 1994"));
		assertNull(DateUtils.dateWithHTTPDTFString("yesterday"));
	}

	static class Target {
		final List<Object> calls = new ArrayList<Object>();

		protected void searchBarTextDidChange() {
			calls.add("changed");
		}

		public void sendPageUpdateNotificationForURL(java.net.URL url) {
			calls.add(url);
		}
	}

	@Test
	public void dispatchCallsByNameOnMainLooperAndCancels() throws Exception {
		Target t = new Target();
		java.net.URL url = new java.net.URL("http://127.0.0.1/p.html");
		Dispatch.performSelectorOnMainThread(t, "sendPageUpdateNotificationForURL", url);
		Dispatch.performSelectorAfterDelay(t, "searchBarTextDidChange", null, 1.0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList((Object)url), t.calls);
		Dispatch.cancelPreviousPerformRequestsWithSelector(t, "searchBarTextDidChange", null);
		Dispatch.performSelectorAfterDelay(t, "searchBarTextDidChange", null, 1.0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList(url, "changed"), t.calls);
		Dispatch.performSelectorAfterDelay(t, "searchBarTextDidChange", null, 1.0);
		Dispatch.cancelPreviousPerformRequestsWithSelector(t, "searchBarTextDidChange", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, t.calls.size());
	}

	static class Watcher {
		final Observable manager;
		final Object owner;
		int heard;

		Watcher(Observable manager, Object owner) {
			this.manager = manager;
			this.owner = owner;
		}

		public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
			heard++;
			assertSame(owner, object);
			manager.removeObserver(this, "isReady");
		}
	}

	@Test
	public void observersAreCalledBackByKeyAndMayRemoveThemselves() {
		Object owner = new Object();
		Observable.ObservationManager manager = new Observable.ObservationManager(owner);
		Watcher a = new Watcher(manager, owner), b = new Watcher(manager, owner);
		manager.addObserver(a, "isReady", 0, null);
		manager.addObserver(b, "isReady", 0, null);
		manager.addObserver(a, "state", 0, null);
		manager.willChangeValueForKey("isReady");
		manager.didChangeValueForKey("isReady");
		manager.didChangeValueForKey("isReady");
		assertEquals(1, a.heard);
		assertEquals(1, b.heard);
	}

	@Test
	public void notificationsReachObserversOfThatNameUntilRemoved() {
		final List<Object> heard = new ArrayList<Object>();
		NotificationCenter.Observer o = (name, sender, info) -> heard.add(info.objectForKey("id"));
		NotificationCenter.addObserver("UnpackCompletedNotification", o);
		Dictionary info = new Dictionary();
		info.setObject("issue-1", "id");
		NotificationCenter.postNotification("KGAuthChangeNotification", this, info);
		NotificationCenter.postNotification("UnpackCompletedNotification", this, info);
		NotificationCenter.removeObserver("UnpackCompletedNotification", o);
		NotificationCenter.postNotification("UnpackCompletedNotification", this, info);
		assertEquals(Arrays.asList((Object)"issue-1"), heard);
	}
}
