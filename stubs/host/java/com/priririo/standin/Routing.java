// Host-side routing for tests and the start command (not part of the app): every https URL that
// the app opens through java.net (URLConnection, Volley's HurlStack) goes to the backend stand-in
// on 127.0.0.1, path and query kept. The port is read from the system property standin.port, so
// the JVM-wide handler keeps following whichever stand-in was started last.
package com.priririo.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Routing {
	private Routing() {
	}

	public static synchronized void install(int port) {
		if (System.getProperty("standin.port") == null) {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL("http", "127.0.0.1", port(), url.getFile()).openConnection();
				}
			});
		}
		System.setProperty("standin.port", String.valueOf(port));
	}

	static int port() {
		return Integer.getInteger("standin.port");
	}
}
