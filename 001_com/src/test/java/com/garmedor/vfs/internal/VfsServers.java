package com.garmedor.vfs.internal;

import com.deltopia.io.FileType;
import com.garmedor.UriInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.UnknownCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Local FTP, SFTP and HTTP servers on 127.0.0.1 over a folder, for the VfsFile tests.
 */
final class VfsServers {
	private VfsServers() {
	}

	static VfsFile resolve(String uri) throws Exception {
		// With create false, a missing target throws. FILE is passed as the type even when the URI
		// names a folder.
		return new VfsFile(VfsResourceFactory.staticResolveFile(new UriInfo(uri, FileType.FILE, null), false), null);
	}

	/** Starts an FTP server with user u/p whose home is the folder. */
	static DefaultFtpServer ftp(Path root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 takes any free port; ftpUri reads the one actually chosen.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(root.toString());
		// Grants write access, so that uploads and changes to the server's files are allowed.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		DefaultFtpServer server = (DefaultFtpServer) factory.createServer();
		server.start();
		return server;
	}

	static String ftpUri(DefaultFtpServer server) {
		// The trailing slash lets callers append relative paths such as "d".
		return "ftp://u:p@127.0.0.1:" + server.getListener("default").getPort() + "/";
	}

	/** Starts an SFTP server with user u/p whose root and home is the folder. */
	static SshServer sftp(Path root) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The SFTP view is rooted at the folder, so the path /d is root/d.
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		// Commons VFS probes with "id -u" whether it may run commands; this answers no.
		server.setCommandFactory(UnknownCommandFactory.INSTANCE);
		server.start();
		return server;
	}

	/** Serves the folder's files to GET and HEAD. */
	static HttpServer http(Path root) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			// Only regular files are served; folders and missing paths both get 404 with an empty
			// body.
			boolean found = Files.isRegularFile(file);
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			byte[] body = found ? Files.readAllBytes(file) : new byte[0];
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			// Content-Length carries the real size even for HEAD. There, -1 tells HttpServer that
			// no body follows.
			exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
			if (!head) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Collects what a logger writes from now on. */
	static List<LogRecord> capture(String loggerName) {
		// The list is synchronized, because records can be published from threads other than the
		// test's.
		List<LogRecord> records = Collections.synchronizedList(new ArrayList<LogRecord>());
		Logger logger = Logger.getLogger(loggerName);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// java.util.logging keeps only weak references to loggers, so without this strong
		// reference the logger and its handler could be collected.
		KEEP.add(logger);
		return records;
	}

	private static final List<Logger> KEEP = new ArrayList<Logger>();
}
