/*
 * Drives DocumentManager against a loopback FeedServer that serves three editions. refresh starts
 * a feed load and waits for its completion callback, keeping the reported flags in a field and
 * returning the error. The tests cover how feed entries become editions and how states saved in
 * the "pugpig_documents" preferences carry over to a new manager. They also cover errors from a
 * missing or non-OPDS feed, which leave the editions in place, and downloads that fail and go back
 * to state 0.
 */
package com.altero.pugpig.net;

import static com.altero.pugpig.net.FeedServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {
	private FeedServer server;
	private int flags;

	@Before
	public void setUp() throws Exception {
		server = new FeedServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Exception refresh(DocumentManager manager) throws Exception {
		// One-element arrays let the callback lambda set values that this method reads after the
		// wait.
		Exception[] error = { null };
		boolean[] done = { false };
		manager.addDocumentsFromOPDSFeedURL(server.url("/feed.xml"), true, (f, e) -> {
			flags = f;
			error[0] = e;
			done[0] = true;
		});
		// waitFor idles the main looper in steps until the callback has run, and fails the test
		// after 10 s.
		waitFor(() -> done[0]);
		return error[0];
	}

	@Test
	public void feedEntriesBecomeEditions() throws Exception {
		DocumentManager manager = new DocumentManager();
		assertNull(refresh(manager));
		assertEquals(DocumentManager.DocumentsAdded, flags);
		Document e1 = manager.documentWithUuid("e1"), e2 = manager.documentWithUuid("e2"), e3 = manager.documentWithUuid("e3");
		assertEquals("Edition e1", e1.name());
		assertEquals(server.url("/e1/edition.zip").toString(), e1.contentURL().toString());
		// The feed writes e2's updated time with a +01:00 offset; this checks it is read as the
		// same instant in UTC.
		assertEquals(Instant.parse("2026-06-01T09:00:00Z").toEpochMilli(), e2.updated().getTime());
		assertTrue(PPDocumentUtils.hasPreview(e1));
		assertFalse(PPDocumentUtils.hasPreview(e2));
		// e2 carries the latest updated time of the three entries, so it is the most recent
		// document.
		assertEquals(e2, manager.mostRecentDocument());
		assertFalse(e1.requiresAuthorisation());
		// e3's entry has a buy link, unlike e1 and e2, and it is the only one needing
		// authorisation or barred from automatic download.
		assertTrue(e3.requiresAuthorisation());
		assertFalse(PPDocumentUtils.canDownloadAutomatically(e3));
	}

	@Test
	public void savedStatesOutliveTheRunAndANewerEntryMakesADownloadedEditionUpdated() throws Exception {
		DocumentManager manager = new DocumentManager();
		refresh(manager);
		Document e1 = manager.documentWithUuid("e1");
		PPDocumentUtils.download(e1, PPDocumentUtils.RequestedBy.User);
		waitFor(() -> e1.state() == 5);
		// Writes "3,0" for e2 straight into the preferences the manager reads, so a new manager
		// starts e2 at state 3, and resumeDownloads then carries it to 5.
		Application.context().getSharedPreferences("pugpig_documents", 0).edit().putString("e2", "3,0").commit();

		DocumentManager later = new DocumentManager();
		refresh(later);
		assertEquals(5, later.documentWithUuid("e1").state());
		Document e2 = later.documentWithUuid("e2");
		assertEquals(3, e2.state());
		later.resumeDownloads();
		waitFor(() -> e2.state() == 5);

		// Moving e1's updated time later makes the refresh report DocumentsUpdated and drops the
		// downloaded e1 to state 1, while e2 stays at 5.
		server.setFeed("2026-07-01T09:00:00Z");
		refresh(later);
		assertEquals(DocumentManager.DocumentsUpdated, flags);
		assertEquals(1, later.documentWithUuid("e1").state());
		assertEquals(5, e2.state());
	}

	@Test
	public void unreadableFeedsGiveAnErrorAndKeepTheEditions() throws Exception {
		DocumentManager manager = new DocumentManager();
		refresh(manager);
		server.bodies.remove("/feed.xml");
		// With no body the server answers 404; the failed refresh still leaves all three editions.
		assertEquals("HTTP status 404", refresh(manager).getMessage());
		server.bodies.put("/feed.xml", "<html/>".getBytes());
		assertEquals("Not an OPDS feed", refresh(manager).getMessage());
		assertEquals(3, manager.documents().size());
	}

	@Test
	public void failedDownloadsReturnToNew() throws Exception {
		DocumentManager manager = new DocumentManager();
		refresh(manager);
		Document e1 = manager.documentWithUuid("e1");
		// A body that is not a zip makes the Push download fail and return the edition to state 0.
		server.bodies.put("/e1/edition.zip", "not a zip".getBytes());
		PPDocumentUtils.download(e1, PPDocumentUtils.RequestedBy.Push);
		waitFor(() -> e1.state() == 0);
		assertTrue(PPDocumentUtils.downloadFailed(e1));
		// Now the server answers 404. The User request moves the edition to state 3 and clears the
		// failure mark at once, before this fetch fails too.
		server.bodies.remove("/e1/edition.zip");
		PPDocumentUtils.download(e1, PPDocumentUtils.RequestedBy.User);
		assertEquals(3, e1.state());
		assertFalse(PPDocumentUtils.downloadFailed(e1));
		waitFor(() -> e1.state() == 0);
		assertTrue(PPDocumentUtils.downloadFailed(e1));
	}
}
