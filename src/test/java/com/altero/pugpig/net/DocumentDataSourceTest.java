package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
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
	@Test
	public void unpackedEditionIsSearchedPageByPageInPackageOrder() throws Exception {
		URL zipURL = URLUtils.URLWithString("http://127.0.0.1/e9/edition.zip");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[][] entries = { { "news.html", SearchTest.Edition.PAGES[1] }, { "style.css", "p{}" }, { "cover.html", SearchTest.Edition.PAGES[0] } };
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		Document document = (Document)new Document().initWithUuid("e9");
		document.setEntry("E9", null, zipURL, 0, null, false);
		assertEquals("not yet downloaded", 0, document.numberOfPages());
		DocumentCache cache = FileURLCache.sharedCache();
		cache.setData(bytes.toByteArray(), zipURL);
		cache.unzipURL(zipURL, document);

		assertEquals(2, document.numberOfPages());
		assertEquals("News", document.titleForPageNumber(0));
		assertEquals("Cover", document.titleForPageNumber(1));
		assertNull(document.htmlForPageNumber(2));

		Search search = (Search)new Search().initWithSearchTerm("harbour", document);
		SearchTest.awaitReady(search);
		SearchResult first = search.nextSearchResult();
		assertEquals(0, first.pageNumber());
		assertEquals("News", first.title());
		assertEquals(0, search.nextSearchResult().pageNumber());
		assertNull(search.nextSearchResult());
	}
}
