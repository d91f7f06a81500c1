package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.webauth.WebAuthServer;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class WebAuthCompositeTest {

	/**
	 * Listener that ignores both callbacks, so the test observes only the widgets and the stored
	 * preferences.
	 */
	private static final WebAuthComposite.IAuthListener NO_OP = new WebAuthComposite.IAuthListener() {
		public void successfulAuth(AuthToken authToken) { }
		public void successfulDeAuth(AuthToken authToken) { }
	};

	/**
	 * Reads the text of the composite's last child when that child is a Label, else "". The test
	 * treats that last label as the page's alert line.
	 */
	private static String alert(Composite cmp) {
		Control[] children = cmp.getChildren();
		Control last = children[children.length - 1];
		return last instanceof Label ? ((Label) last).getText() : "";
	}

	@Test
	void signInPageUsesStoredTokenAndReportsAuthorizeAndDeauthFailures() throws Exception {
		String email = "ann@example.com";
		// Clears the preference first, so the "t1" expected below can only have been written by
		// building the composite.
		SecurePrefsUtil.put("gdrive://" + email, ""); // nothing stored
		Map<UriInfoKey, Object> props = Map.of(UriInfoKey.EMAIL, email, UriInfoKey.ACCOUNT_ID, "GD_1", UriInfoKey.AUTH_TOKEN, "t1");
		UriInfo mru = new UriInfo("gdrive://", FileType.FILE, props);
		Shell shell = new Shell(Gui.DISPLAY);
		try {
			WebAuthComposite cmp = new WebAuthComposite(shell, SWT.NONE, NO_OP, VfsService.GOOGLE, Gui.info(mru));
			Gui.pump();
			Button deauth = Gui.button(cmp, Msg.WebAuthComposite_deauth);
			assertTrue(deauth.getEnabled());
			assertTrue(cmp.isDoneAuthorizing());

			// Rebuilding the location from the page gives back the same email, account id and
			// token map it was given.
			assertEquals(props, cmp.constructUriInfo().properties());
			assertEquals("t1", SecurePrefsUtil.get("gdrive://" + email, ""));
			SecurePrefsUtil.put("gdrive://" + email, "t2");
			// Rereading the location takes the token from secure preferences, so the "t2" written
			// just before replaces "t1".
			cmp.readAuthToken(mru);
			assertEquals("t2", cmp.getAuthToken().getToken());

			// a recent location holding only a token keeps it
			UriInfo tokenOnly = new UriInfo("gdrive://", FileType.FILE, Map.of(UriInfoKey.AUTH_TOKEN, "t0"));
			// A location with no email still hands its token back through constructUriInfo.
			assertEquals("t0", new WebAuthComposite(shell, SWT.NONE, NO_OP, VfsService.GOOGLE, Gui.info(tokenOnly)).constructUriInfo().authToken());

			// while the redirect port is taken Auth fails; once it is free Auth starts the server
			try (ServerSocket taken = new ServerSocket(8000, 50, InetAddress.getByName("localhost"))) {
				Gui.press(Gui.button(cmp, Msg.WebAuthComposite_auth));
			}
			Gui.press(Gui.button(cmp, Msg.WebAuthComposite_auth));
			Gui.pump();
			// Saved so the token-exchange failure below can be told apart from this earlier
			// failure.
			String browserFailure = alert(cmp);
			// No browser can open here, so the test requests the redirect URL; the token exchange can't reach Google.
			HttpURLConnection con = (HttpURLConnection) new URL(WebAuthServer.getInstance().getRedirectUrl("gdrive") + "?code=c1").openConnection();
			// The server answers the redirect with 400, and that response body is the text the
			// page is expected to show.
			assertEquals(400, con.getResponseCode());
			String body = new String(con.getErrorStream().readAllBytes());
			// The alert changes only after the failed exchange is reported back, so the test runs
			// UI events until it matches.
			Gui.pumpUntil(() -> alert(cmp).equals(body));
			assertEquals(body, alert(cmp));
			// Binding an empty detail gives the message text before the detail, so startsWith
			// matches whatever error detail follows.
			String authFailed = NLS.bind(Msg.WebAuthComposite_authFailed, "Google Drive", "");
			assertTrue(body.startsWith(authFailed) && !body.equals(browserFailure));

			Gui.press(deauth);
			String deauthFailed = NLS.bind(Msg.WebAuthComposite_deauthFailed, "Google Drive", "");
			Gui.pumpUntil(() -> alert(cmp).startsWith(deauthFailed));
			assertTrue(alert(cmp).startsWith(deauthFailed));
			// A failed deauthorization must not disable the button.
			assertTrue(deauth.getEnabled());
		} finally {
			// Runs in finally so a failed assertion still disposes the shell and its widgets.
			shell.dispose();
		}
	}
}
