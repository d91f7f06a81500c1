/*
 * Exercises the singleton local redirect server on port 8000. Each test starts it with a listener
 * that records the decoded query parameters and either returns "Signed in" or throws. The test
 * then requests the redirect URL over HTTP and compares the status and body. The server is stopped
 * after every test, so each test starts from a free port.
 */
package com.garmedor.webauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebAuthServerTest {

	/**
	 * Last parameter map handed to the listener. The server's handler writes it and the test
	 * thread reads it, and it stays null if the listener never runs.
	 */
	private final AtomicReference<Map<String, String[]>> received = new AtomicReference<>();

	@AfterEach
	void stop() throws IOException {
		WebAuthServer.getInstance().stopWebServer();
	}

	/**
	 * Returns {status, body}. For statuses of 400 and up, HttpURLConnection's getInputStream
	 * throws, so the body is read from the error stream.
	 */
	private static String[] get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		int code = con.getResponseCode();
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String[] { String.valueOf(code), new String(in.readAllBytes()) };
		}
	}

	/**
	 * With fail true, the listener still records the parameters before throwing, so the exception
	 * message becomes what the server sends back.
	 */
	private void start(boolean fail) throws IOException {
		WebAuthServer.getInstance().startWebServer(params -> {
			received.set(params);
			if (fail) {
				throw new IllegalStateException("bad token");
			}
			return "Signed in";
		});
	}

	@Test
	void redirectWithCodeReachesListenerForEachCloudScheme() throws IOException {
		start(false);
		for (String scheme : new String[] { "dropbox", "gdrive" }) {
			String url = WebAuthServer.getInstance().getRedirectUrl(scheme);
			assertEquals("http://localhost:8000/auth-finish-" + scheme, url);
			// The encoded value "a%2Fb" reaches the listener decoded as "a/b", as the next
			// assertion checks.
			assertArrayEquals(new String[] { "200", "Signed in" }, get(url + "?code=a%2Fb&state=s1"));
			assertArrayEquals(new String[] { "a/b" }, received.get().get("code"));
			assertArrayEquals(new String[] { "s1" }, received.get().get("state"));
		}
	}

	@Test
	void refusesRedirectsWithoutCodeOrWhenTheListenerFails() throws IOException {
		start(false);
		String url = WebAuthServer.getInstance().getRedirectUrl("gdrive");
		// A redirect without "code" is refused with 400 before the listener runs, so received
		// stays null.
		assertArrayEquals(new String[] { "400", "Missing parameter 'code'" }, get(url + "?error=denied"));
		assertNull(received.get());

		// Starts again on the running server with a failing listener, whose message "bad token"
		// comes back as the 400 body.
		start(true);
		assertArrayEquals(new String[] { "400", "bad token" }, get(url + "?code=1"));
	}

	@Test
	void stopFreesThePortAndOnlyCloudSchemesHaveRedirects() throws IOException {
		start(false);
		WebAuthServer.getInstance().stopWebServer();
		// Binding port 8000 succeeds only if stopWebServer released it.
		new ServerSocket(8000).close();
		// Only cloud schemes get a redirect URL, and "ftp" is rejected.
		assertThrows(IllegalArgumentException.class, () -> WebAuthServer.getInstance().getRedirectUrl("ftp"));
	}
}
