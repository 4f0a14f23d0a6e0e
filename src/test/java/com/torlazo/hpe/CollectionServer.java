/*
 * HTTP server for the tests, on the loopback address. It records each request as its path, a space
 * and the URL-decoded form body, then answers 200 with the current reply text. The handler runs on
 * the server's own thread while tests read posts and change reply, so posts is a synchronized list
 * and reply is volatile. url builds addresses on the port the server got, and stop shuts it down
 * with no delay.
 */
package com.torlazo.hpe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tests' collection server on 127.0.0.1: keeps each form post it gets and answers with reply. */
class CollectionServer implements HttpHandler {
	final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	volatile String reply = "OK";
	private final HttpServer server;

	CollectionServer() throws IOException {
		// Port 0 lets the system pick any free port; url reads back the real one from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		posts.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(body, StandardCharsets.UTF_8));
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	void stop() {
		server.stop(0);
	}
}
