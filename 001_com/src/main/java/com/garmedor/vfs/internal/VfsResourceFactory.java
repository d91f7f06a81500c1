package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;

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
			manager = standard;
		}
		return manager;
	}

	/**
	 * Without create, a file that does not exist is a FileSystemException; with it, the imaginary
	 * file comes back for the caller to create.
	 */
	public static FileObject staticResolveFile(UriInfo uriInfo, boolean create) throws FileSystemException {
		FileObject file = manager().resolveFile(uriInfo.uri());
		if (!create && !file.exists()) {
			throw new FileSystemException("vfs.provider/resolve-file.error", uriInfo.uri());
		}
		return file;
	}
}
