/*
 * Pins three library behaviours: SSH message numbers render as names, closing a SocketInputStream
 * also closes its socket, and FileSystemPermissionException's message includes the file it names.
 */
package com.jcraft.jsch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.Socket;

import org.apache.commons.net.io.SocketInputStream;
import org.apache.commons.vfs2.FileSystemPermissionException;
import org.junit.jupiter.api.Test;

class LibraryChangesTest {

	@Test
	void namesSshMessageNumbers() {
		assertEquals("CHANNEL_DATA [94]", DebugUtil.commandToString(94));
		// Number 31 is shared by two key exchange messages, so both names are given.
		assertEquals("KEXDH_REPLY or KEX_DH_GEX_GROUP [31]", DebugUtil.commandToString(31));
		// Unlisted numbers fall back to "Unknown" with the number.
		assertEquals("Unknown [7]", DebugUtil.commandToString(7));
	}

	@Test
	void closingSocketInputStreamClosesItsSocket() throws Exception {
		Socket socket = new Socket();
		// The socket is never connected, so only closing the wrapper can make isClosed true.
		new SocketInputStream(socket, new ByteArrayInputStream(new byte[0])).close();
		assertTrue(socket.isClosed());
	}

	@Test
	void permissionExceptionNamesTheFile() {
		assertTrue(new FileSystemPermissionException("ftp://host/secret.txt").getMessage().contains("ftp://host/secret.txt"));
	}
}
