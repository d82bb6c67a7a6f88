// Host-side routing for tests and the start command (not part of the app): a Robolectric shadow
// that sends every org.apache.http client request (the app's DefaultHttpClient posts) to the
// backend stand-in on 127.0.0.1, keeping the request's path and body.
package com.priririo.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
public class ShadowAbstractHttpClient {
	@RealObject
	private AbstractHttpClient realObject;

	@Implementation
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		return reflector(ClientReflector.class, realObject).doExecute(new HttpHost("127.0.0.1", Routing.port(), "http"), request, context);
	}

	@ForType(AbstractHttpClient.class)
	interface ClientReflector {
		@Direct
		CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException;
	}
}
