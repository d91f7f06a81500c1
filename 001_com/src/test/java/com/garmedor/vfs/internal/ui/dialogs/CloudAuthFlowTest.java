/*
 * Checks the authorization URLs that CloudAuthFlow builds for Google Drive and Dropbox. The query
 * of the URL that initFlow returns is parsed into a parameter map before checking. The argument
 * checks of CloudAuthFlow and CloudDeauthFlow, which reject bad input with
 * IllegalArgumentException, are tested as well.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.deltopia.io.URLEncodedUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CloudAuthFlowTest {

	/**
	 * The same redirect goes into every flow and must come back unchanged as redirect_uri.
	 */
	private static final String REDIRECT = "http://localhost:8000/auth-finish-x";

	private static Map<String, String[]> initFlow(String scheme) throws Exception {
		String url = CloudAuthFlow.createFlow(scheme, REDIRECT, true).initFlow();
		return URLEncodedUtils.parseToMap(URI.create(url), null);
	}

	@Test
	void googleAuthorizationUrlAsksForOfflineDriveAccess() throws Exception {
		Map<String, String[]> q = initFlow("gdrive");
		assertEquals(GoogleAuthFlow.CLIENT_ID, URLEncodedUtils.getValue(q, "client_id"));
		assertEquals(REDIRECT, URLEncodedUtils.getValue(q, "redirect_uri"));
		// Offline access together with a forced approval prompt is what makes Google issue a
		// refresh token along with the access token.
		assertEquals("offline", URLEncodedUtils.getValue(q, "access_type"));
		assertEquals("force", URLEncodedUtils.getValue(q, "approval_prompt"));
		assertEquals("https://www.googleapis.com/auth/drive", URLEncodedUtils.getValue(q, "scope"));
	}

	@Test
	void dropboxAuthorizationUrlCarriesAppKeyAndRedirect() throws Exception {
		Map<String, String[]> q = initFlow("dropbox");
		assertEquals("YOUR_DROPBOX_APP_KEY", URLEncodedUtils.getValue(q, "client_id"));
		assertEquals(REDIRECT, URLEncodedUtils.getValue(q, "redirect_uri"));
	}

	@Test
	void refusesUnknownSchemeEmptyRedirectAndEmptyRedirectParams() {
		// Only gdrive and dropbox are accepted; ftp is refused both when starting a sign-in and
		// when signing out.
		assertThrows(IllegalArgumentException.class, () -> CloudAuthFlow.createFlow("ftp", REDIRECT, true));
		// An empty redirect is refused as soon as the flow is created.
		assertThrows(IllegalArgumentException.class, () -> CloudAuthFlow.createFlow("gdrive", "", true));
		assertThrows(IllegalArgumentException.class, () -> CloudDeauthFlow.createFlow("ftp", new AuthToken("t", null)));
		// Finishing a Dropbox flow with no redirect parameters is refused.
		assertThrows(IllegalArgumentException.class,
				() -> CloudAuthFlow.createFlow("dropbox", REDIRECT, true).finishFlow(Collections.emptyMap()));
	}
}
