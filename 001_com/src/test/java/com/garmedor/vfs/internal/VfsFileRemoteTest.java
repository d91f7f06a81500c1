/*
 * Drives VfsFile against the FTP, SFTP and HTTP servers that VfsServers starts over a fresh temp
 * folder. That folder always holds d/e and d/f.txt with the four bytes "data". Each test starts
 * its own server and stops it in finally. list sorts children by name, so index 0 is e, 1 is f.txt
 * and, where present, 2 is the link src. Attribute words pack permissions from bit 16 up: owner
 * read, write and execute in bits 16 to 18, group in 19 to 21, others in 22 to 24. Bit 0 marks a
 * folder. Operations a protocol cannot perform show up as WARNING records from VfsFile's logger,
 * which warnings counts.
 */
package com.garmedor.vfs.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.deltopia.io.FileInfo;
import com.deltopia.io.IFile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.sshd.server.SshServer;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * VfsFile on FTP, SFTP and plain HTTP servers over the folder d with the folder e and the file
 * f.txt.
 */
class VfsFileRemoteTest {
	@TempDir
	Path dir;
	/**
	 * Kept so the tests can check permissions, owner and modified time of the file on disk.
	 */
	Path f;

	@BeforeEach
	void files() throws Exception {
		Files.createDirectories(dir.resolve("d/e"));
		f = Files.write(dir.resolve("d/f.txt"), "data".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sorting fixes the order, because servers may return children in any order.
	 */
	private static IFile[] list(IFile folder) throws Exception {
		IFile[] children = folder.listFiles(0, new NullProgressMonitor());
		Arrays.sort(children, Comparator.comparing(IFile::getName));
		return children;
	}

	private static long warnings(List<LogRecord> log) {
		return log.stream().filter(r -> r.getLevel() == Level.WARNING).count();
	}

	@Test
	void ftpListsPermissionsReusesAClientAndClosesDownloads() throws Exception {
		DefaultFtpServer server = VfsServers.ftp(dir);
		try {
			String uri = VfsServers.ftpUri(server);
			FtpStatistics stats = server.getServerContext().getFtpStatistics();
			IFile[] children = list(VfsServers.resolve(uri + "d"));
			// FtpServer lists drwx------ and -rw-------.
			assertEquals(0x70001, children[0].getAttributes());
			assertTrue(children[0].isDirectory(false));
			assertEquals(0x30000, children[1].getAttributes());
			assertEquals(4L, children[1].size());
			list(VfsServers.resolve(uri));
			// Listing the root after d still uses one connection, so the client is reused.
			assertEquals(1, stats.getTotalConnectionNumber());

			// Capturing starts before the download so that the socket-close message is recorded.
			List<LogRecord> sockets = VfsServers.capture("org.apache.commons.vfs2.provider.ftp.FtpFileObject");
			try (InputStream in = children[1].createInputStream(false)) {
				list(children[0]);
				// While the download holds the first connection, listing e has to open a second
				// one.
				assertEquals(2, stats.getTotalConnectionNumber());
				assertEquals("data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertTrue(sockets.stream().anyMatch(r -> r.getMessage().startsWith("Close socket IN")));
			list(VfsServers.resolve(uri + "d/e/"));
			// Once the download stream is closed, its connection is free again, so listing d/e/
			// opens no third connection.
			assertEquals(2, stats.getTotalConnectionNumber());

			List<LogRecord> log = VfsServers.capture(VfsFile.class.getName());
			children[1].setHidden(true);
			children[1].setWritable(false);
			children[1].setLastModifiedTime(1000L);
			// On FTP, setting hidden, writable and modified time each log one warning, making 3.
			assertEquals(3L, warnings(log));
		} finally {
			server.stop();
		}
	}

	@Test
	void sftpPermissionsOwnerTimesAndLinks() throws Exception {
		Files.setPosixFilePermissions(dir.resolve("d/e"), PosixFilePermissions.fromString("rwxr-xr-x"));
		Files.setPosixFilePermissions(f, PosixFilePermissions.fromString("rw-r--r--"));
		// src is a relative link to f.txt, so it sorts after e and f.txt as children[2].
		Files.createSymbolicLink(dir.resolve("d/src"), Paths.get("f.txt"));
		SshServer server = VfsServers.sftp(dir);
		try {
			String uri = "sftp://u:p@127.0.0.1:" + server.getPort() + "/d";
			VfsFile d = VfsServers.resolve(uri);
			IFile[] children = list(d);
			assertEquals(0x16F0001, children[0].getAttributes());
			// rw-r--r-- gives owner read and write (bits 16 and 17) plus group read (19) and
			// others read (22), that is 1+2+8+0x40 = 0x4B shifted by 16.
			assertEquals(0x4B0000, children[1].getAttributes());
			assertEquals(Files.getAttribute(f, "unix:uid"), children[1].getOwner().id());
			assertEquals(Files.getAttribute(f, "unix:gid"), children[1].getGroup().id());
			assertEquals(0x40, children[2].getAttributes() & 0x40);

			// 0xB0000 is owner read and write plus group read, so the file becomes rw-r-----. The
			// time is written as well, while the owner stays unchanged.
			children[1].setFileInfo(new FileInfo("f.txt", 0xB0000, 4L, 1500000000000L));
			assertEquals(PosixFilePermissions.fromString("rw-r-----"), Files.getPosixFilePermissions(f));
			assertEquals(1500000000000L, Files.getLastModifiedTime(f).toMillis());
			assertEquals(Files.getAttribute(f, "unix:uid"), children[1].getOwner().id());
			((VfsFile) children[1]).updateFileInfo();
			assertEquals(0xB0000, children[1].getAttributes());
			assertEquals(1500000000000L, children[1].getLastModifiedTime());
			children[0].setAttributes(0x70001);
			assertEquals(PosixFilePermissions.fromString("rwx------"),
					Files.getPosixFilePermissions(dir.resolve("d/e")));

			IFile link = d.resolveFile("l", d, true);
			// The new link l ends up with the same relative target, f.txt, as src.
			link.createSymbolicLink(children[2]);
			assertEquals("f.txt", Files.readSymbolicLink(dir.resolve("d/l")).toString());
			assertEquals("f.txt", VfsServers.resolve(uri + "/l").readSymbolicLink());
		} finally {
			server.stop();
		}
	}

	@Test
	void sftpReadableOnlyWithOwnerReadBit() throws Exception {
		// The owner lacks read here, while group and others have it, so f.txt must count as
		// unreadable. e has only owner read and must count as readable.
		Files.setPosixFilePermissions(f, PosixFilePermissions.fromString("-w-rwxrwx"));
		Files.setPosixFilePermissions(dir.resolve("d/e"), PosixFilePermissions.fromString("r--------"));
		SshServer server = VfsServers.sftp(dir);
		try {
			IFile[] children = list(VfsServers.resolve("sftp://u:p@127.0.0.1:" + server.getPort() + "/d"));
			assertTrue(children[0].isReadable());
			assertFalse(children[1].isReadable());
		} finally {
			server.stop();
		}
	}

	@Test
	void plainHttpKeepsEmptyFileInfo() throws Exception {
		HttpServer server = VfsServers.http(dir);
		try {
			VfsFile file = VfsServers.resolve("http://127.0.0.1:" + server.getAddress().getPort() + "/d/f.txt");
			// Plain HTTP yields no file info, so size and attributes fall back to 0 while the file
			// still exists and can be read.
			assertNull(file.getFileInfo());
			assertEquals(0L, file.size());
			assertEquals(0, file.getAttributes());
			assertTrue(file.exists());
			try (InputStream in = file.createInputStream(false)) {
				assertEquals("data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			List<LogRecord> log = VfsServers.capture(VfsFile.class.getName());
			file.setLastModifiedTime(1000L);
			// Setting the modified time over HTTP logs one warning instead of throwing.
			assertEquals(1L, warnings(log));
		} finally {
			server.stop(0);
		}
	}
}
