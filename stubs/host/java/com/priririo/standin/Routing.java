// Host-side routing for tests and the start command (not part of the app): every https URL that
// the app opens through java.net (URLConnection, Volley's HurlStack) goes to the backend stand-in
// on 127.0.0.1, path and query kept; a plain http URL to another host goes there too, with the
// stand-in as its proxy. The port is read from the system property standin.port, so the JVM-wide
// handler and proxy keep following whichever stand-in was started last.
package com.priririo.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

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
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					boolean away = "http".equals(uri.getScheme()) && !"127.0.0.1".equals(uri.getHost());
					return List.of(away ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())) : Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
		}
		System.setProperty("standin.port", String.valueOf(port));
	}

	static int port() {
		return Integer.getInteger("standin.port");
	}
}
