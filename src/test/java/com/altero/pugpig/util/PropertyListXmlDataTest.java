package com.altero.pugpig.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PropertyListXmlDataTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private URL file(String name, String content) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.toURI().toURL();
	}

	@Test
	public void propertyListGivesEachTypeWithoutFetchingTheDtd() throws Exception {
		URL url = file("Theme.plist", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://127.0.0.1:9/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict>\n"
				+ "<key>PrimaryColor</key><string>redColor</string>\n"
				+ "<key>FontScale</key><real>1.5</real>\n"
				+ "<key>Count</key><integer>42</integer>\n"
				+ "<key>On</key><true/><key>Off</key><false/>\n"
				+ "<key>When</key><date>2020-01-02T03:04:05Z</date>\n"
				+ "<key>Bytes</key><data>\n AQID\n</data>\n"
				+ "<key>List</key><array><string>a</string><dict><key>k</key><string>v</string></dict></array>\n"
				+ "</dict></plist>");
		Dictionary d = (Dictionary)PropertyList.withContentsOfURL(url);
		assertEquals(Arrays.asList("PrimaryColor", "FontScale", "Count", "On", "Off", "When", "Bytes", "List"), d.allKeys());
		assertEquals("redColor", d.objectForKey("PrimaryColor"));
		assertEquals(1.5f, d.objectForKey("FontScale"));
		assertEquals(42, d.objectForKey("Count"));
		assertEquals(Boolean.TRUE, d.objectForKey("On"));
		assertEquals(Boolean.FALSE, d.objectForKey("Off"));
		assertEquals(new Date(1577934245000L), d.objectForKey("When"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])d.objectForKey("Bytes"));
		ArrayList<?> list = (ArrayList<?>)d.objectForKey("List");
		assertEquals("a", list.get(0));
		assertEquals("v", ((Dictionary)list.get(1)).objectForKey("k"));
	}

	@Test
	public void propertyListIsNullWhenMissingOrUnreadable() throws Exception {
		assertNull(PropertyList.withContentsOfURL(new URL("file:///nonexistent/Theme.plist")));
		assertNull(PropertyList.withContentsOfURL(new URL("file:///android_asset/NoSuch.plist")));
		assertNull(PropertyList.withContentsOfURL(file("bad.plist", "<plist><dict><key>a</key>")));
		assertNull(PropertyList.withContentsOfURL(file("odd.plist", "<plist><integer>x</integer></plist>")));
	}

	@Test
	public void xpathQueriesReadCredentialsAnswer() {
		XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData(("<credentials><userid>u1</userid><password>p</password>"
				+ "<header name=\"X-Token\">abc</header><header name=\"X-Edition\">7</header>"
				+ "<error status=\"SubscriptionExpired\" message=\"Expired\"/></credentials>").getBytes(StandardCharsets.UTF_8));
		assertNull(parser.stringFromQuery("/error/@status"));
		assertEquals("SubscriptionExpired", parser.stringFromQuery("/credentials/error/@status"));
		assertEquals("Expired", parser.stringFromQuery("/credentials/error/@message"));
		assertEquals("u1", parser.stringFromQuery("/credentials/userid"));
		Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
		assertEquals(Arrays.asList("X-Token", "X-Edition"), headers.allKeys());
		assertEquals("7", headers.objectForKey("X-Edition"));
		assertEquals(0, parser.dictionaryFromQuery("/credentials/cookie", "@name").count());
	}

	@Test
	public void xpathParserOfBadDataAnswersNull() {
		XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData("not xml".getBytes(StandardCharsets.UTF_8));
		assertNotNull(parser);
		assertNull(parser.stringFromQuery("/credentials/userid"));
		assertNull(parser.dictionaryFromQuery("/credentials/header", "@name"));
	}

	@Test
	public void dataReadsFileAndHttpAndIsNullOnFailure() throws Exception {
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), DataUtils.dataWithContentsOfURL(file("a.txt", "hello")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img", exchange -> {
			byte[] body = { 9, 8, 7 };
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		assertArrayEquals(new byte[] { 9, 8, 7 }, DataUtils.dataWithContentsOfURL(new URL(base + "/img")));
		assertNull(DataUtils.dataWithContentsOfURL(new URL(base + "/missing")));
		assertNull(DataUtils.dataWithContentsOfURL(new URL("file:///nonexistent/a.txt")));
	}
}
