/*
 * Serves fixed responses over loopback HTTP so download code runs without a real network. Binding
 * port 0 lets the system choose a free port, which url reads back. One handler takes every path,
 * and tests read requests to see how often a path was really fetched.
 */
package com.caldedex.lagukeroncong;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 with a free port: /audio/* answers BODY as audio/mpeg,
 * /slow/* the same in small pieces, /page/* a web page and anything else 404. It counts the
 * requests per path.
 */
final class AudioServer implements AutoCloseable {
	/**
	 * 3 MiB is exactly 48 writes of 65536 bytes, so every write below stays within the array.
	 */
	static final byte[] BODY = new byte[3 * 1024 * 1024];

	static {
		for (int i = 0; i < BODY.length; i++) {
			// A repeating, non-constant pattern makes a shifted, truncated or zeroed copy fail a
			// byte-for-byte comparison.
			BODY[i] = (byte)(i * 31);
		}
	}

	final Map<String, Integer> requests = new ConcurrentHashMap<>();
	private final HttpServer server;

	AudioServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();

			// The request is counted before it is answered, so a 404 or an abandoned transfer
			// still counts as a fetch.
			requests.merge(path, 1, Integer::sum);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/audio/") || path.startsWith("/slow/")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					exchange.sendResponseHeaders(200, BODY.length);
					for (int at = 0; at < BODY.length; at += 65536) {
						out.write(BODY, at, 65536);
						if (path.startsWith("/slow/")) {
							// 48 chunks at 20 ms each make a slow transfer last about a second,
							// long enough to cancel it part of the way through.
							Thread.sleep(20);
						}
					}
				} else if (path.startsWith("/page/")) {
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, 6);
					out.write("<html>".getBytes("UTF-8"));
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
