/*
 * Replacement for android.net.http.AndroidHttpClient, which left the Android platform at API 23.
 * It keeps the calls the image loader makes and hands each request to httpclient 4.0.1's
 * DefaultHttpClient, sending the given user agent.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {

	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/**
	 * Releases the connections; the client is not used again afterwards.
	 */
	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
