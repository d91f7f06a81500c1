package com.garmedor.vfs.internal;

import com.deltopia.io.VfsService;
import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.ui.dialogs.GoogleAuthFlow;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.googledrive.GoogleFileProvider;
import org.apache.commons.vfs2.provider.googledrive.GoogleFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.http.HttpFileProvider;
import org.apache.commons.vfs2.provider.https.HttpsFileProvider;

/**
 * Resolves locations on the program's one FileSystemManager.
 */
public final class VfsResourceFactory {
	private static FileSystemManager manager;

	private VfsResourceFactory() {
	}

	static synchronized FileSystemManager manager() throws FileSystemException {
		if (manager == null) {
			StandardFileSystemManager standard = new StandardFileSystemManager();
			standard.init();
			standard.addProvider(VfsService.GOOGLE.scheme(), new GoogleFileProvider());
			standard.addProvider(VfsService.HTTP.scheme(), new HttpFileProvider());
			standard.addProvider(VfsService.HTTPS.scheme(), new HttpsFileProvider());
			manager = standard;
		}
		return manager;
	}

	/**
	 * Without create, a file that does not exist is a FileSystemException; with it, the imaginary
	 * file comes back for the caller to create.
	 */
	public static FileObject staticResolveFile(UriInfo uriInfo, boolean create) throws FileSystemException {
		FileSystemOptions options = new FileSystemOptions();
		if (VfsService.GOOGLE.scheme().equals(UriParser.extractScheme(uriInfo.uri()))) {
			// a Google location carries the refresh token of its account
			GoogleFileSystemConfigBuilder google = GoogleFileSystemConfigBuilder.getInstance();
			google.setRefreshToken(options, uriInfo.authToken());
			google.setClientId(options, GoogleAuthFlow.CLIENT_ID);
			google.setClientSecret(options, GoogleAuthFlow.CLIENT_SECRET);
			google.setAppName(options, GoogleAuthFlow.APP_NAME);
		}
		FileObject file = manager().resolveFile(uriInfo.uri(), options);
		if (!create && !file.exists()) {
			throw new FileSystemException("vfs.provider/resolve-file.error", uriInfo.uri());
		}
		return file;
	}
}
