/*
 * Runs a small HTTP endpoint on localhost port 8000 that receives the browser redirect ending a
 * web authorization for each cloud scheme in VfsUtil.CLOUD_SCHEMES. The constructor builds one
 * redirect URL per scheme, getRedirectUrl hands these out, and startWebServer binds a server with
 * one AcceptHandler context per URL path. Each handler requires a "code" query parameter, passes
 * all parameters to the listener's finishAuth and writes the returned text as a 200 body, or the
 * failure message as a 400 body. The single instance comes from getInstance, and the running
 * server is swapped under the instance lock.
 */
package com.garmedor.webauth;

import com.deltopia.io.URLEncodedUtils;
import com.deltopia.io.VfsUtil;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebAuthServer {	
	/**
	 * Handles one callback request; every registered path gets its own handler, but all of them
	 * share the listener given to startWebServer.
	 */
	private static final class AcceptHandler implements HttpHandler {

		private final IWebAuthListener listener;
		
		private AcceptHandler(IWebAuthListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			final URI uriIn = exchange.getRequestURI();			
			final Map<String, String[]> params = URLEncodedUtils.parseToMap(uriIn, null);
			if (LOG.isInfoEnabled()) {
				LOG.info("Get URL params: " + params);
			}
			try {				
				final String key = URLEncodedUtils.getValue(params, "code");
				// Without a code the listener is never called, and "Missing parameter 'code'"
				// becomes the 400 body.
				if (key == null) {
					throw new Exception("Missing parameter 'code'");						
				}				
				final String msg = listener.finishAuth(params);
				sendResponse(exchange, false, msg);
			} catch (Throwable ex) {
				LOG.error("Failed to validate token", ex);			
				sendResponse(exchange, true, ex.getMessage());
			}
		}

		private void sendResponse(HttpExchange exchange, boolean isError, String message) {
			try {
				// A null message yields an empty body, so the length sent in the headers still
				// matches the bytes written.
				final byte[] bytes = message != null ? message.getBytes() : new byte[0];
				exchange.sendResponseHeaders(isError ? 400 : 200, bytes.length);
		        final OutputStream os = exchange.getResponseBody();
		        os.write(bytes);
		        os.close();
			} catch (Exception e) {
				LOG.error("Failed to send response", e);
			}
		}
	}

	/**
	 * Created lazily by getInstance, which synchronizes on the class so only one instance is
	 * built.
	 */
	private static WebAuthServer INSTANCE = null;
	private static final Logger LOG = LoggerFactory.getLogger(WebAuthServer.class);
	
	private static final int PORT = 8000;
	private static final String ADDRESS = "localhost";
	
	public final static synchronized WebAuthServer getInstance() throws IOException {
		if (INSTANCE == null) {
			INSTANCE = new WebAuthServer();
		}
		return INSTANCE;
	}
	
	private final HashMap<String, URL> schemeToUrl;
	
	/**
	 * The running server, or null; read and replaced only while holding the instance lock.
	 */
	private HttpServer server = null;
	
	private WebAuthServer() {
		schemeToUrl = new HashMap<String, URL>(VfsUtil.CLOUD_SCHEMES.size());
		for (String scheme : VfsUtil.CLOUD_SCHEMES) {
			final String strUrl = "http://" + ADDRESS + ":" + PORT + "/auth-finish-" + scheme;
			URL url;
			try {
				url = new URL(strUrl);
			} catch (MalformedURLException e) {
				// Turned into an unchecked exception so the constructor declares no checked
				// exception.
				throw new IllegalStateException(e);
			}
			schemeToUrl.put(scheme, url);
		}
	}
	
	public String getRedirectUrl(String scheme) {
		// Rejecting non-cloud schemes first keeps the map lookup below from returning null.
		if (!VfsUtil.isCloudScheme(scheme)) {
			throw new IllegalArgumentException("Not-cloud scheme: " + scheme);
		}
		return schemeToUrl.get(scheme).toExternalForm();
	}
	
	public void startWebServer(IWebAuthListener listener) throws IOException {
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		// Stopping any earlier server frees the port before binding again and replaces the old
		// listener.
		stopWebServer();
		if (LOG.isInfoEnabled()) {
			LOG.info("-> Start web server");
		}		
		final HttpServer server = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
		// With no executor set, HttpServer uses its default, running handlers on the thread
		// created by start.
		server.setExecutor(null);
		server.start();
		for (URL url : schemeToUrl.values()) {			
			String path = url.getPath();
			// createContext requires paths that begin with "/".
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			server.createContext(path, new AcceptHandler(listener));			
		}
		synchronized (this) {
			this.server = server;
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("<- Start web server");
		}		
	}
	
	public void stopWebServer() throws IOException {
		final HttpServer server;
		// Taking and clearing the field under the lock lets only one caller stop a given server,
		// while the slow stop runs outside the lock.
		synchronized (this) {
			server = this.server;
			this.server = null;		
		}
		if (server != null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("-> Stop web server");
			}
			// Waits up to one second for exchanges in progress to finish.
			server.stop(1);
			if (LOG.isInfoEnabled()) {
				LOG.info("<- Stop web server");
			}			
		}
	}
}
