/*
 * Runs a JDK HttpServer on a free loopback port (port 0), with a cached thread pool so several
 * transfers can run at once. An .apk path gets 20 writes of 10000 bytes, each flushed and followed
 * by a 0.1 s pause; other paths get a header and no body.
 */
package com.zalmelia.box;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

/** Serves the tests' downloads on 127.0.0.1: any *.apk is APK, sent over about two seconds; anything else is 404. */
class GameFiles {
	static final byte[] APK = new byte[200000];

	static {
		Arrays.fill(APK, (byte) 7);
	}

	static HttpServer serve() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			if (!x.getRequestURI().getPath().endsWith(".apk")) {
				x.sendResponseHeaders(404, -1);
			} else {
				x.sendResponseHeaders(200, APK.length);
				// Assumes APK.length is a multiple of 10000; 200000 / 10000 gives 20 writes.
				for (int i = 0; i < APK.length; i += 10000) {
					x.getResponseBody().write(APK, i, 10000);
					x.getResponseBody().flush();
					LockSupport.parkNanos(100000000);
				}
			}
			x.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
