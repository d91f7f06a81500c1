/*
 * Exercises the Google Drive provider against the GoogleApis stub, reaching it through
 * VfsResourceFactory and VfsFile. The stub is started once before all tests, and its shared FILES
 * map and TOKENS collection are both seeded and inspected by the tests. resolve builds a gdrive
 * URI that carries a refresh token, list wraps the resolved folder in a VfsFile and indexes its
 * children by name, and read drains a file's content. Path segments are file ids, since a created
 * file is reached through the id that idOf finds. Listed names and display URIs use titles
 * instead. Every test that changes FILES holds the map's lock while doing so.
 */
package com.garmedor.vfs.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.deltopia.interfaces.IMimeTypeAccessor;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.garmedor.UriInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.googledrive.GoogleFileSystemConfigBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GoogleApis;

/**
 * The Google Drive provider on the Google API stand-in, reached as the program reaches it.
 */
class GoogleDriveTest {
	/**
	 * Auth properties attached to every resolved URI; the provider signs in with this value as a
	 * refresh token.
	 */
	static final Map<UriInfoKey, Object> TOKEN = Map.of(UriInfoKey.AUTH_TOKEN, "refresh-1");

	@BeforeAll
	static void start() throws Exception {
		GoogleApis.start();
	}

	/**
	 * Passing true lets a missing path such as /docs/nothing or /docs/draft resolve to an object
	 * instead of throwing, as resolvingMissingFileNeedsCreate shows for local files.
	 */
	static FileObject resolve(String path) throws FileSystemException {
		return VfsResourceFactory.staticResolveFile(new UriInfo("gdrive://" + path, FileType.FILE, TOKEN), true);
	}

	static Map<String, IFile> list(String path) throws Exception {
		// If two children share a title, the later one overwrites the earlier in this map.
		Map<String, IFile> byName = new TreeMap<>();
		for (IFile child : new VfsFile(resolve(path), null).listFiles(0, new NullProgressMonitor())) {
			byName.put(child.getName(), child);
		}
		return byName;
	}

	static String read(FileObject file) throws Exception {
		try (InputStream in = file.getContent().getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	void browseByTitleAcrossPages() throws Exception {
		// The folder with id docs is listed under its title Docs.
		assertTrue(list("/").get("Docs").isDirectory(false));
		Map<String, IFile> docs = list("/docs");
		IFile notes = docs.get("notes.txt");
		// 17 is the byte length of "Meeting at noon.\n": 16 visible characters plus the newline.
		assertEquals(17L, notes.size());
		assertEquals(1714644000000L, notes.getLastModifiedTime());
		assertFalse(notes.isDirectory(false));
		assertTrue(docs.containsKey("Budget.xlsx"));
		// The display URI is built from titles (Docs, notes.txt) even though the file was resolved
		// by the ids docs and notes.
		assertEquals("gdrive:///Docs/notes.txt", notes.getDisplayUri());

		synchronized (GoogleApis.FILES) {
			GoogleApis.FILES.put("many", new JSONObject().put("id", "many").put("title", "Many")
					.put("mimeType", "application/vnd.google-apps.folder"));
			for (int i = 0; i < 150; i++) {
				GoogleApis.FILES.put("m" + i, new JSONObject().put("id", "m" + i).put("title", "f" + i)
						.put("mimeType", "text/plain").put("parents", new JSONArray().put(new JSONObject().put("id", "many"))));
			}
		}
		// All 150 children must come back, so listing has to follow every further result page the
		// stub returns.
		assertEquals(150, list("/many").size());
	}

	@Test
	void readsContentAndExportedDocuments() throws Exception {
		assertEquals("Meeting at noon.\n", read(resolve("/docs/notes")));
		// budget is a native document, so reading it returns its exported content rather than
		// stored bytes.
		assertEquals("rent,1200\n", read(resolve("/docs/budget")));
		assertEquals("text/plain", ((IMimeTypeAccessor) resolve("/docs/notes")).mimeType());
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				((IMimeTypeAccessor) resolve("/docs/budget")).mimeType());
		// A folder reports no MIME type.
		assertNull(((IMimeTypeAccessor) resolve("/docs")).mimeType());

		// a native document with no export format fails, and gives its client back for the next read
		synchronized (GoogleApis.FILES) {
			GoogleApis.FILES.put("form", new JSONObject().put("id", "form").put("title", "Survey")
					.put("mimeType", "application/vnd.google-apps.form").put("parents", new JSONArray().put(new JSONObject().put("id", "docs"))));
		}
		// If the count of issued tokens is unchanged after the failure and the next read, the
		// existing client was reused and no new sign-in took place.
		int granted = GoogleApis.TOKENS.size();
		assertThrows(FileSystemException.class, () -> read(resolve("/docs/form")));
		assertEquals("Meeting at noon.\n", read(resolve("/docs/notes")));
		assertEquals(granted, GoogleApis.TOKENS.size());
	}

	@Test
	void copyFromCreatesAndReplaces() throws Exception {
		VfsFile created = new VfsFile(resolve("/docs/draft"), null, true);
		// copyFrom returns the bytes written, here 5 for "draft". The stored title comes from the
		// name argument, which is why the new id is looked up by "draft.txt".
		assertEquals(5L, created.copyFrom(new ByteArrayInputStream("draft".getBytes()), "draft.txt", "text/plain", 1000L, null));
		String id = idOf("draft.txt");
		assertEquals("draft", read(resolve("/docs/" + id)));

		VfsFile replaced = new VfsFile(resolve("/docs/" + id), null);
		// Copying onto an existing id replaces its content (3 bytes) and sets its modified time,
		// which the next listing reports.
		assertEquals(3L, replaced.copyFrom(new ByteArrayInputStream("new".getBytes()), "draft.txt", "text/plain", 2000000000000L, null));
		assertEquals("new", read(resolve("/docs/" + id)));
		assertEquals(2000000000000L, list("/docs").get("draft.txt").getLastModifiedTime());
	}

	/**
	 * Scans under the map's lock and returns the id of the first entry with this title, or null if
	 * there is none.
	 */
	static String idOf(String title) {
		synchronized (GoogleApis.FILES) {
			for (JSONObject file : GoogleApis.FILES.values()) {
				if (file.getString("title").equals(title)) {
					return file.getString("id");
				}
			}
		}
		return null;
	}

	@Test
	void foldersRenameTimesAndDelete() throws Exception {
		FileObject missing = resolve("/docs/nothing");
		// A missing path resolves to an object of type IMAGINARY rather than failing.
		assertEquals(org.apache.commons.vfs2.FileType.IMAGINARY, missing.getType());
		resolve("/docs/Reports").createFolder();
		VfsFile reports = new VfsFile(resolve("/docs/" + idOf("Reports")), null);
		assertTrue(reports.isDirectory(false));

		// The rename updates the same VfsFile in place, so getName reflects it without resolving
		// again.
		reports.renameTo("Archive", TOKEN, false);
		assertEquals("Archive", reports.getName());
		reports.setLastModifiedTime(1600000000000L);
		assertEquals(1600000000000L, list("/docs").get("Archive").getLastModifiedTime());

		String archive = idOf("Archive");
		assertTrue(reports.delete());
		// Without the trash option, delete removes the entry from the stub entirely.
		assertFalse(GoogleApis.FILES.containsKey(archive));

		// These options, with setDeleteInTrash enabled, are passed straight to the manager, so
		// this delete only trashes the file.
		FileSystemOptions toTrash = new FileSystemOptions();
		GoogleFileSystemConfigBuilder google = GoogleFileSystemConfigBuilder.getInstance();
		google.setRefreshToken(toTrash, "refresh-2");
		google.setClientId(toTrash, "id");
		google.setClientSecret(toTrash, "secret");
		google.setDeleteInTrash(toTrash, true);
		resolve("/docs/Old").createFolder();
		String old = idOf("Old");
		VfsResourceFactory.manager().resolveFile("gdrive:///docs/" + old, toTrash).delete();
		assertFalse(list("/docs").containsKey("Old"));
		// The trashed file drops out of listings but stays in the stub's store.
		assertTrue(GoogleApis.FILES.containsKey(old));
	}

	@Test
	void signInNeedsAToken() throws Exception {
		FileSystemException noToken = assertThrows(FileSystemException.class, () -> VfsResourceFactory
				.staticResolveFile(new UriInfo("gdrive:///docs", FileType.FOLDER, null), false));
		Throwable cause = noToken;
		// The code is checked on the innermost cause, because resolution wraps the provider's
		// sign-in failure.
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertEquals("vfs.provider.google/no-access-or-refresh-token", ((FileSystemException) cause).getCode());

		// a new account's refresh token alone gets it an access token
		assertTrue(VfsResourceFactory.staticResolveFile(
				new UriInfo("gdrive:///docs", FileType.FOLDER, Map.of(UriInfoKey.AUTH_TOKEN, "refresh-3")), false).exists());
	}
}
