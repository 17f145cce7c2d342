/*
 * Builds an edition zip in memory, stores it in the shared URL cache under the edition's content
 * URL, and unpacks it into a Document. It then checks that only the HTML entries become pages, in
 * the order the archive lists them. The helper first removes any earlier cached copy so the
 * document starts with no pages. It calls unzipURL only after setData has put the bytes under that
 * same URL.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpig.util.SearchTest;
import com.altero.pugpig.util.URLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentDataSourceTest {
	/** An edition whose zip of these (name, content) entries is downloaded and unpacked into the cache. */
	public static Document downloaded(String uuid, String[]... entries) throws Exception {
		URL zipURL = URLUtils.URLWithString("http://127.0.0.1/" + uuid + "/edition.zip");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		Document document = (Document)new Document().initWithUuid(uuid);
		document.setEntry(uuid, null, zipURL, 0, null, false);
		DocumentCache cache = FileURLCache.sharedCache();
		// Drops bytes an earlier test may have left under this URL; without this the zero-page
		// assertion below could fail.
		cache.removeURL(zipURL);
		assertEquals("not yet downloaded", 0, document.numberOfPages());
		cache.setData(bytes.toByteArray(), zipURL);
		cache.unzipURL(zipURL, document);
		return document;
	}

	@Test
	public void pagesAreTheUnpackedHtmlInPackageOrderTitledFromTheirHead() throws Exception {
		// news.html is zipped first and cover.html last, so page 0 is News and page 1 is Cover.
		// style.css gives no page, and index 2 is past the two pages, so htmlForPageNumber returns
		// null.
		Document document = downloaded("e9", new String[] { "news.html", SearchTest.Edition.PAGES[1] },
				new String[] { "style.css", "p{}" }, new String[] { "cover.html", SearchTest.Edition.PAGES[0] });

		assertEquals(2, document.numberOfPages());
		assertEquals("News", document.titleForPageNumber(0));
		assertEquals("Cover", document.titleForPageNumber(1));
		assertNull(document.htmlForPageNumber(2));
	}
}
