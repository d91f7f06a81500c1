/*
 * Drives browser-based authorization for one cloud service inside a dialog page and keeps the
 * resulting token. Pressing the auth button starts a local callback server, builds a flow with
 * that server's redirect URL and opens the flow's start URL in the desktop browser; when the
 * server calls back, finishAuthorization completes the flow, stores the token and notifies the
 * sheet. The token field is guarded by this object's monitor, while button state and status alerts
 * are posted to the display asynchronously. Tokens are saved to secure preferences under
 * fullScheme plus email, and read back from there or from a recent URI.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.webauth.IWebAuthListener;
import com.garmedor.webauth.WebAuthServer;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.ui.concurrency.GuiExecutor;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class WebAuthComposite extends AuthComposite {

	private static final Logger LOG = LoggerFactory.getLogger(WebAuthComposite.class);

	/**
	 * Notified after a token is obtained or removed; the sheet uses it to refresh its OK button.
	 */
	public static interface IAuthListener {

		void successfulAuth(AuthToken authToken);

		void successfulDeAuth(AuthToken authToken);

	}

	/**
	 * Created by startAuthorization; finishAuthorization needs it set, so a start must come before
	 * any callback.
	 */
	private CloudAuthFlow authFlow = null;

	/**
	 * Guarded by this; null means not authorized, which disables the deauth button and, on cloud
	 * pages, OK.
	 */
	private AuthToken authToken = null;

	private Button btnAuth;

	private Button btnDeauth;

	private final IAuthListener onAuth;

	/**
	 * Stops the callback server when the composite is disposed.
	 */
	private DisposeListener onDispose = new DisposeListener() {

		@Override
		public void widgetDisposed(DisposeEvent e) {
			stopWebServer();
		}

	};

	private SelectionListener onSelection = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (e.widget == btnAuth) {
				startAuthorization();
			} else if (e.widget == btnDeauth) {
				removeAuthToken();
			}
		}

	};

	/**
	 * Bridge from the web server callback; its return value and any exception come straight from
	 * finishAuthorization.
	 */
	private IWebAuthListener onWebAuth = new IWebAuthListener() {

		@Override
		public String finishAuth(Map<String, String[]> params) throws Exception {
			return finishAuthorization(params);
		}

	};

	private WebAuthServer server = null;

	/**
	 * A null listener is rejected up front because finishAuthorization and removeAuthToken call it
	 * without a check.
	 */
	public WebAuthComposite(Composite parent,
							int style,
							IAuthListener onAuth,
							VfsService service,
							RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
		super(parent, style, service, dlgInfo);
		if (onAuth == null) {
			throw new NullPointerException("onAuth");
		}
		this.onAuth = onAuth;
		createControls();
	}

	private Button addButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.NONE);
		button.setText(text);
		button.addSelectionListener(onSelection);
		return button;
	}

	@Override
	protected String constructUri(UriInfo uriInfo, boolean forDisplay) {
		if (uriInfo == null) {
			uriInfo = this.uriInfo;
		}
		if (uriInfo == null) {
			return "";
		}
		String uri = uriInfo.uri();
		String email = uriInfo.email();
		if (email.isEmpty()) {
			return uri;
		}
		String fullScheme = service().fullScheme();
		return new StringBuilder(fullScheme).append(email).append(uri.substring(fullScheme.length(), uri.length())).toString();
	}

	/**
	 * Writes any token into props and secure preferences first, so the UriInfo built from props()
	 * carries it. File dialogs give FILE with UNKNOWN content, folder dialogs FOLDER with FOLDER.
	 */
	public UriInfo constructUriInfo() {
		AuthToken authToken = getAuthToken();
		if (authToken != null) {
			writeAuthToken(authToken);
		}
		FileType fType = dialogInfo().isFileDialog() ? FileType.FILE : FileType.FOLDER;
		ContentType cType = fType.isFolder() ? ContentType.FOLDER : ContentType.UNKNOWN;
		uriInfo = new UriInfo(service().fullScheme(), fType, cType, null, props());
		return uriInfo;
	}

	/**
	 * setAuthToken(null) starts with deauth disabled; the recent URI's token is read before the
	 * recent combo is filled and the URI shown.
	 */
	@Override
	protected void createControls() {
		super.createControls();
		Composite cmpAuth = DialogUtil.createComposite(this, 2, 1, false);
		btnAuth = addButton(cmpAuth, Msg.WebAuthComposite_auth);
		btnDeauth = addButton(cmpAuth, Msg.WebAuthComposite_deauth);
		setAuthToken(null);
		addDisposeListener(onDispose);
		installListeners();
		UriInfo mruUriInfo = dialogInfo().mruUriInfo();
		setMruUriInfo(mruUriInfo);
		if (mruUriInfo != null && !mruUriInfo.isEmpty()) {
			readAuthToken(mruUriInfo);
		}
		fillRecentCombo();
		showUri();
	}

	/**
	 * On success, stores the token, notifies the listener, posts a success alert and returns the
	 * confirmation text. On any failure, it posts an error alert and rethrows as an IOException
	 * carrying the same message.
	 */
	private String finishAuthorization(Map<String, String[]> params) throws IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(">>> Finish authorization");
		}
		try {
			AuthToken authToken = authFlow.finishFlow(params);
			if (LOG.isInfoEnabled()) {
				LOG.info("<<< Finish authorization");
			}
			setAuthToken(authToken);
			onAuth.successfulAuth(authToken);
			String msg = NLS.bind(Msg.WebAuthComposite_authSucceeded, service().displayName());
			reportStatus(msg, null);
			return NLS.bind(Msg.WebAuthComposite_authConfirm, service().displayName());
		} catch (Exception ex) {
			String msg = NLS.bind(Msg.WebAuthComposite_authFailed, service().displayName(), ex.getMessage());
			reportStatus(msg, ex);
			throw new IOException(msg, ex);
		}
	}

	public AuthToken getAuthToken() {
		synchronized (this) {
			return authToken;
		}
	}

	public boolean isDoneAuthorizing() {
		synchronized (this) {
			return authToken != null;
		}
	}

	/**
	 * URI.create throws IllegalArgumentException on a malformed URL, and browse can throw too;
	 * startAuthorization catches both and reports them.
	 */
	private void openUrl(String url) throws IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(new StringBuilder("Open URL: ").append(url).toString());
		}
		URI uri = URI.create(url);
		Desktop.getDesktop().browse(uri);
	}

	/**
	 * Secure preferences take precedence over the token stored in the URI; with an empty email the
	 * key is the full scheme alone. An account is attached only when both email and account id are
	 * non-empty. If no token is found, the current token is left as it is, but the sheet's buttons
	 * are still refreshed.
	 */
	public void readAuthToken(UriInfo uriInfo) {
		String email = uriInfo.email();
		String prefKey = new StringBuilder(service().fullScheme()).append(uriInfo.email()).toString();
		String token = SecurePrefsUtil.get(prefKey, "");
		if (token.isEmpty()) {
			token = uriInfo.authToken();
		}
		if (!token.isEmpty()) {
			CloudAccount account = null;
			if (!email.isEmpty()) {
				String accountId = uriInfo.accountId();
				if (!accountId.isEmpty()) {
					account = new CloudAccount(accountId, "", email);
				}
			}
			setAuthToken(new AuthToken(token, account));
		}
		dialogInfo().updateButtons();
	}

	/**
	 * Does nothing when createFlow returns null for this scheme. A failed deauth keeps the token
	 * and only reports the error.
	 */
	private void removeAuthToken() {
		AuthToken authToken = getAuthToken();
		CloudDeauthFlow flow = CloudDeauthFlow.createFlow(service().scheme(), authToken);
		if (flow != null) {
			try {
				flow.deauth();
				setAuthToken(null);
				onAuth.successfulDeAuth(authToken);
				String msg = NLS.bind(Msg.WebAuthComposite_deauthSucceeded, service().displayName());
				reportStatus(msg, null);
				GuiExecutor.instance().asyncExec(getDisplay(), new Runnable() {

					@Override
					public void run() {
						btnDeauth.setEnabled(false);
					}

				});
			} catch (Exception ex) {
				String msg = NLS.bind(Msg.WebAuthComposite_deauthFailed, service().displayName(), ex.getMessage());
				reportStatus(msg, ex);
			}
		}
	}

	/**
	 * Only failures are logged. The alert is skipped if the composite has been disposed by the
	 * time it runs; the last argument is 0 for success and 1 for failure.
	 */
	private void reportStatus(final String msg, final Exception ex) {
		if (ex != null) {
			LOG.warn(msg, ex);
		}
		GuiExecutor.instance().asyncExec(getDisplay(), new Runnable() {

			@Override
			public void run() {
				if (!isDisposed()) {
					if (ex == null) {
						showAlert(true, msg, 0);
					} else {
						showAlert(true, msg, 1);
					}
				}
			}

		});
	}

	/**
	 * enabled is captured inside the lock, so the posted runnable uses this call's value even if
	 * another call changes the token first.
	 */
	private void setAuthToken(AuthToken authToken) {
		final boolean enabled;
		synchronized (this) {
			this.authToken = authToken;
			enabled = authToken != null;
		}
		GuiExecutor.instance().asyncExec(getDisplay(), new Runnable() {

			@Override
			public void run() {
				if (!isDisposed()) {
					btnDeauth.setEnabled(enabled);
				}
			}

		});
	}

	/**
	 * Any failure is reported in the UI rather than thrown; the token arrives later through
	 * onWebAuth once the browser reaches the redirect URL.
	 */
	private void startAuthorization() {
		if (LOG.isInfoEnabled()) {
			LOG.info(">>> Start authorization");
		}
		try {
			startWebServer();
			String redirectUrl = server.getRedirectUrl(service().scheme());
			authFlow = CloudAuthFlow.createFlow(service().scheme(), redirectUrl, true);
			String url = authFlow.initFlow();
			openUrl(url);
			if (LOG.isInfoEnabled()) {
				LOG.info("<<< Start authorization");
			}
		} catch (Exception ex) {
			String msg = NLS.bind(Msg.WebAuthComposite_authFailed, service().displayName(), ex.getMessage());
			reportStatus(msg, ex);
		}
	}

	private void startWebServer() throws IOException {
		// Started at most once per composite; later presses reuse the same instance once it runs.
		if (null == server) {
			// The field is assigned only after startWebServer returns, so a failed start leaves it
			// null and the next press retries.
			WebAuthServer server = WebAuthServer.getInstance();
			server.startWebServer(onWebAuth);
			this.server = server;
		}
	}

	/**
	 * The field is cleared only when stopping succeeds; on failure it keeps the instance and the
	 * error is logged.
	 */
	private void stopWebServer() {
		if (server != null) {
			try {
				server.stopWebServer();
				server = null;
			} catch (Exception e) {
				LOG.warn("Failed to stop web server", e);
			}
		}
	}

	/**
	 * Each URI change re-reads the token stored for that URI.
	 */
	@Override
	protected void updateButtons(UriInfo uriInfo) {
		readAuthToken(uriInfo);
	}

	/**
	 * The preference key uses the same fullScheme + email form that readAuthToken looks up. A token
	 * without an account is kept in props only.
	 */
	public void writeAuthToken(AuthToken authToken) {
		props().put(UriInfoKey.AUTH_TOKEN, authToken.getToken());
		CloudAccount account = authToken.getAccount();
		if (account == null) {
			return;
		}
		String email = account.getEmail();
		props().put(UriInfoKey.EMAIL, email);
		String accountId = account.getId();
		// An empty account id is left out of props, but the secure preference is still written.
		if (!accountId.isEmpty()) {
			props().put(UriInfoKey.ACCOUNT_ID, accountId);
		}
		final String prefKey = new StringBuilder(service().fullScheme()).append(email).toString();
		SecurePrefsUtil.put(prefKey, authToken.getToken());
	}

}
