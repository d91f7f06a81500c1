/*
 * Opens RemoteResourceSheet for the SOURCE role with fresh preferences and drives it through
 * Gui.show. Recent locations are seeded through App.instance().docBoss(), and stored cloud tokens
 * through SecurePrefsUtil. The tests check which pages appear, which page is preselected, what the
 * recent combos list, how the fields build a location, and what OK or Cancel returns.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class RemoteResourceSheetTest {

	private static RemoteResourceSheet sheet(boolean open, UriInfo mru) {
		// The open flag decides the set of pages, and mru decides the preselected page and the
		// prefilled fields.
		return new RemoteResourceSheet(Role.SOURCE, true, open, "Source", new PreferenceStore(), mru);
	}

	private static UriInfo file(String uri, Map<UriInfoKey, Object> props) {
		return new UriInfo(uri, FileType.FILE, props);
	}

	@Test
	void opensPagesForItsFlagsPreselectsRecentSchemeAndReturnsLocationOnOkOnly() {
		List<String> ids = new ArrayList<>();
		for (IPreferenceNode node : sheet(false, null).getPreferenceManager().getRootSubNodes()) {
			ids.add(node.getId());
		}
		assertEquals(Arrays.asList("ftp", "sftp", "ftps", "webdav", "webdavs", "dropbox", "gdrive"), ids);
		// An open sheet has 9 pages, two more than the seven remote ones listed above.
		assertEquals(9, sheet(true, null).getPreferenceManager().getRootSubNodes().length);

		UriInfo mru = file("sftp://carol@h6:2222/x.txt", null);
		UriInfo chosen = Gui.show(sheet(true, mru), s -> {
			assertEquals(VfsService.SFTP, s.selectedPage().service());
			Gui.press(s.getShell().getDefaultButton());
		});
		// OK with nothing changed returns the recent location unchanged.
		assertEquals(mru, chosen);
		// Cancel returns null.
		assertNull(Gui.show(sheet(true, null), s -> Gui.press(Gui.button(s.getShell(), "Cancel"))));
	}

	@Test
	void userPwdPageListsRecentOfItsSchemeTypeAndRoleAndBuildsLocationFromFields() {
		// Of these seeds, only ftp files for SOURCE should appear: h5 is sftp, h4 is a TARGET
		// entry and h3 is a folder.
		App.instance().docBoss().addRecentUriInfo(file("sftp://h5/d.txt", null), Role.SOURCE);
		App.instance().docBoss().addRecentUriInfo(file("ftp://h4/c.txt", null), Role.TARGET);
		App.instance().docBoss().addRecentUriInfo(new UriInfo("ftp://h3/dir", FileType.FOLDER, null), Role.SOURCE);
		App.instance().docBoss().addRecentUriInfo(file("ftp://bob@h2/b.txt", null), Role.SOURCE);
		// The URI carries the password with its @ encoded as %40. The display URI has no password
		// at all.
		UriInfo alice = new UriInfo("ftp://alice:p%401@h1:2121/a.txt", FileType.FILE, null, "ftp://alice@h1:2121/a.txt", null);
		App.instance().docBoss().addRecentUriInfo(alice, Role.SOURCE);

		UriInfo chosen = Gui.show(sheet(true, alice), s -> {
			Combo recent = Gui.find(s.getShell(), Combo.class).get(0);
			// The combo lists display URIs, most recent first: alice was added last.
			assertEquals(Arrays.asList("ftp://alice@h1:2121/a.txt", "ftp://bob@h2/b.txt"), Arrays.asList(recent.getItems()));
			List<Text> fields = Gui.find(Gui.find(s.getShell(), AuthComposite.class).get(0), Text.class); // host, port, user, password, path
			// The fields show the password decoded, as p@1.
			assertEquals("h1 2121 alice p@1 /a.txt", fields.stream().map(Text::getText).reduce((a, b) -> a + " " + b).get());
			recent.select(1);
			Gui.press(recent);
			assertEquals("h2", fields.get(0).getText());
			// bob's recent URI has no password, so choosing it clears the field.
			assertEquals("", fields.get(3).getText());
			fields.get(1).setText("21");
			fields.get(3).setText("p@ss");
			// The preview shows the display URI, without the password.
			assertEquals("ftp://bob@h2:21/b.txt", Gui.find(s.getShell(), StyledText.class).get(0).getText());
			Gui.press(s.getShell().getDefaultButton());
		});
		// The returned URI encodes the @ in the password as %40, while the display URI leaves the
		// password out.
		assertEquals("ftp://bob:p%40ss@h2:21/b.txt", chosen.uri());
		assertEquals("ftp://bob@h2:21/b.txt", chosen.displayUri());
	}

	@Test
	void cloudPagesAreDisabledWithoutLicenceAndOkFollowsTheToken() {
		String email = "bob@example.com";
		SecurePrefsUtil.put("gdrive://" + email, "stored");
		// Google has a stored token for this account, while Dropbox's stored token is empty.
		SecurePrefsUtil.put("dropbox://" + email, "");
		for (String account : new String[] { "mira@example.org", "li@example.org" }) {
			App.instance().docBoss().addRecentUriInfo(file("gdrive://", Map.of(UriInfoKey.EMAIL, account)), Role.SOURCE);
		}
		for (VfsService service : new VfsService[] { VfsService.GOOGLE, VfsService.DROPBOX }) {
			UriInfo mru = file(service.fullScheme(), Map.of(UriInfoKey.EMAIL, email));
			Gui.show(sheet(true, mru), s -> {
				assertEquals(service, s.selectedPage().service());
				assertFalse(Gui.find(s.getShell(), WebAuthComposite.class).get(0).getEnabled());
				// OK is enabled only when a non-empty token is stored, so for Google here and not
				// for Dropbox.
				assertEquals(service == VfsService.GOOGLE, s.getShell().getDefaultButton().getEnabled());
				if (service == VfsService.GOOGLE) {
					// The bare scheme comes first, then the recent accounts in alphabetical order:
					// li before mira, although mira was added first.
					assertEquals(Arrays.asList("gdrive://", "gdrive://li@example.org", "gdrive://mira@example.org"),
							Arrays.asList(Gui.find(s.getShell(), Combo.class).get(0).getItems()));
				}
				Gui.press(Gui.button(s.getShell(), "Cancel"));
			});
		}
	}
}
