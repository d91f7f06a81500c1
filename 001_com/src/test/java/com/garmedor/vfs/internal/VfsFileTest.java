/*
 * Exercises VfsFile on file: URIs inside a per-test temp folder. Existing paths are opened with
 * VfsServers.resolve, which does not create, and new children come from resolveFile with true. The
 * tests cover listing with cached name, size, time and folder flag, stream and copyFrom writes,
 * recursive delete, rename, cached info after a failed refresh, and the rules that decide
 * readability.
 */
package com.garmedor.vfs.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.garmedor.UriInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.vfs2.FileSystemException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * VfsFile on the local file system.
 */
class VfsFileTest {
	@TempDir
	Path dir;

	@Test
	void browse() throws Exception {
		Files.write(dir.resolve("a.txt"), "abc".getBytes(StandardCharsets.UTF_8));
		Files.setLastModifiedTime(dir.resolve("a.txt"), FileTime.fromMillis(1500000000000L));
		Files.createDirectory(dir.resolve("sub"));
		VfsFile folder = VfsServers.resolve(dir.toUri().toString());

		IFile[] children = folder.listFiles(0, new NullProgressMonitor());
		Arrays.sort(children, Comparator.comparing(IFile::getName));
		assertEquals(2, children.length);
		IFile a = children[0];
		assertEquals("a.txt", a.getName());
		assertEquals(3L, a.size());
		assertEquals(1500000000000L, a.getLastModifiedTime());
		assertFalse(a.isDirectory(false));
		assertTrue(children[1].isDirectory(false));
		// A listed child's parent is the very folder object it was listed from, not a new one.
		assertSame(folder, a.parent());
		// rootlessPath is the path without its leading slash.
		assertEquals(a.getPath().substring(1), a.rootlessPath());
		assertEquals(a.getUri(), a.getDisplayUri());
		assertTrue(a.getUri().endsWith("/a.txt"));
		// Listing a plain file yields an empty array rather than an error.
		assertEquals(0, a.listFiles(0, new NullProgressMonitor()).length);
	}

	@Test
	void readAndWrite() throws Exception {
		VfsFile folder = VfsServers.resolve(dir.toUri().toString());
		IFile sub = folder.resolveFile("sub", folder, true);
		sub.mkdir();
		IFile file = sub.resolveFile("f.txt", sub, true);
		file.createNewFile();
		assertTrue(file.exists());
		try (OutputStream out = file.createOutputStream(false)) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = file.createInputStream(false)) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		try (OutputStream out = file.createOutputStream(false)) {
			out.write("v2".getBytes(StandardCharsets.UTF_8));
		}
		// The second stream replaced the content: the file holds only "v2", with nothing left of
		// "hello".
		assertEquals("v2", Files.readString(dir.resolve("sub/f.txt")));
		VfsFile copy = (VfsFile) sub.resolveFile("g.txt", sub, true);
		assertEquals(4L, copy.copyFrom(new ByteArrayInputStream(new byte[4]), "g.txt", null, 0L, null));
		copy.copyFrom(new ByteArrayInputStream(new byte[3]), "g.txt", null, 0L, null);
		// Copying 3 bytes over the 4-byte file truncates it, leaving exactly 3 zero bytes.
		assertArrayEquals(new byte[3], Files.readAllBytes(dir.resolve("sub/g.txt")));

		// sub still holds f.txt and g.txt, so delete succeeds on a non-empty folder.
		assertTrue(sub.delete());
		assertFalse(Files.exists(dir.resolve("sub")));
		assertFalse(sub.exists());
		// Deleting something that no longer exists returns false.
		assertFalse(sub.delete());
	}

	@Test
	void rename() throws Exception {
		Files.write(dir.resolve("old.txt"), "abcd".getBytes(StandardCharsets.UTF_8));
		VfsFile file = VfsServers.resolve(dir.resolve("old.txt").toUri().toString());
		// A rename updates the name, the cached info and the URI, and keeps the size of 4.
		file.renameTo("new.txt", null, false);
		assertEquals("new.txt", file.getName());
		assertEquals("new.txt", file.getFileInfo().name());
		assertEquals(4L, file.size());
		assertTrue(file.getUri().endsWith("/new.txt"));
		assertFalse(Files.exists(dir.resolve("old.txt")));
		assertTrue(Files.exists(dir.resolve("new.txt")));
	}

	@Test
	void aFailedRefreshKeepsTheLastInfo() throws Exception {
		Files.write(dir.resolve("t.txt"), "abc".getBytes(StandardCharsets.UTF_8));
		Files.setLastModifiedTime(dir.resolve("t.txt"), FileTime.fromMillis(1500000000000L));
		VfsFile file = VfsServers.resolve(dir.resolve("t.txt").toUri().toString());
		// The file is removed behind VfsFile's back, so the refresh that follows fails.
		Files.delete(dir.resolve("t.txt"));
		file.updateFileInfo();
		// The failed refresh keeps the earlier size of 3 and the earlier time.
		assertEquals(3L, file.size());
		assertEquals(1500000000000L, file.getLastModifiedTime());
	}

	@Test
	void resolvingMissingFileNeedsCreate() throws Exception {
		UriInfo missing = new UriInfo(dir.resolve("none").toUri().toString(), FileType.FILE, null);
		// Resolving without create fails for a missing path, while with create it gives an object
		// that does not exist.
		assertThrows(FileSystemException.class, () -> VfsResourceFactory.staticResolveFile(missing, false));
		assertFalse(VfsResourceFactory.staticResolveFile(missing, true).exists());
	}

	@Test
	void readableUnlessListingFails() throws Exception {
		Files.write(dir.resolve("a.txt"), new byte[1]);
		VfsFile file = VfsServers.resolve(dir.resolve("a.txt").toUri().toString());
		// Local files carry no permission bits, which counts as readable.
		assertEquals(0, file.getAttributes());
		assertTrue(file.isReadable());

		Files.createDirectory(dir.resolve("gone"));
		VfsFile gone = VfsServers.resolve(dir.resolve("gone").toUri().toString());
		Files.delete(dir.resolve("gone"));
		// The folder was deleted after resolving, so listing fails, and from then on isReadable is
		// false.
		assertThrows(IOException.class, () -> gone.listFiles(0, new NullProgressMonitor()));
		assertFalse(gone.isReadable());
	}
}
