// Host-side set-up for tests and the start command (not part of the app): starts a fresh backend
// stand-in, the whois stand-in (once per JVM, it holds port 43) and the routing to them.
package com.priririo.standin;

import java.io.IOException;

public final class StandIns {
	private static WhoisStandIn whois;

	private StandIns() {
	}

	public static synchronized BackendStandIn start() throws IOException {
		if (whois == null) {
			whois = WhoisStandIn.start();
		}
		BackendStandIn backend = BackendStandIn.start();
		Routing.install(backend.port());
		return backend;
	}
}
