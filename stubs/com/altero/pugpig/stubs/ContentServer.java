package com.altero.pugpig.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the publisher's content server, which can't be had here: a static file server on
 * 127.0.0.1 (the JDK's HttpServer) serving a folder, by default stubs/content with the OPDS feed
 * (feed.xml) and two small editions. Run alone: ContentServer [folder] [port].
 */
public class ContentServer {

	public static HttpServer start(final File folder, int port) throws IOException {
		final String root = folder.getCanonicalPath() + File.separator;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (!file.getCanonicalPath().startsWith(root) || !file.isFile() || !"GET".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					String name = file.getName();
					exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/atom+xml"
							: name.endsWith(".zip") ? "application/zip" : "application/octet-stream");
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/** The server's address, e.g. http://127.0.0.1:8080/ . */
	public static String baseURL(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args.length > 0 ? args[0] : "stubs/content"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + baseURL(server) + "feed.xml");
	}
}
