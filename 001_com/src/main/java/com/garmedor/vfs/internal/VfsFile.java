/*
 * Wraps a Commons VFS FileObject as the program's IFile, adjusting for SFTP, FTP, Google Drive,
 * HTTP/WebDAV and gzip providers. Unless built with create set, a VfsFile reads name, permission
 * bits, size and modified time into a FileInfo snapshot through updateFileInfo and
 * updateFileInfoImpl. Size, time, attributes and symlink queries read that snapshot, while
 * existence, type, hidden and writable states ask the FileObject live. FTP and SFTP permissions
 * are mapped into one shared bit layout, and SFTP writes map them back. Owner and group principals
 * are shared across instances through static caches keyed by numeric id.
 */
package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.deltopia.StringUtil;
import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.interfaces.IPrincipal;
import com.deltopia.interfaces.ISyncProgressMonitor;
import com.deltopia.io.FileInfo;
import com.deltopia.io.IFile;
import com.deltopia.io.Principal;
import com.deltopia.io.StreamUtil;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.IFileObjectWithId;
import org.apache.commons.vfs2.provider.ftp.FtpFileObject;
import org.apache.commons.vfs2.provider.googledrive.GoogleFileObject;
import org.apache.commons.vfs2.provider.gzip.GzipFileObject;
import org.apache.commons.vfs2.provider.http.HttpFileObject;
import org.apache.commons.vfs2.provider.sftp.SftpFileObject;
import org.apache.commons.vfs2.provider.webdav.WebdavFileObject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds a mutable FileObject, which renameTo swaps, plus a cached FileInfo and readable flag, so
 * an instance must not be shared across threads without outside locking.
 */
public class VfsFile implements IFile, ICopyFrom {
	/**
	 * Static and concurrent, so every VfsFile reuses one Principal per SFTP group id; ownerCache
	 * does the same for user ids.
	 */
	private static final Map<Object, Principal> groupCache = new ConcurrentHashMap<Object, Principal>(2);
	private static final Logger LOG = LoggerFactory.getLogger(VfsFile.class);
	private static final Map<Object, Principal> ownerCache = new ConcurrentHashMap<Object, Principal>(2);

	/**
	 * Each constant's toString gives the attribute key that setHidden and setWritable pass to
	 * FileContent.setAttribute; isSupported uses the constant to pick the capability to check.
	 */
	private enum Field {
		SET_HIDDEN("hidden"), SET_LAST_MODIFIED("lastModified"), SET_READ_ONLY("readOnly");
		private final String name;

		private Field(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Builds the shared attribute bits from the FTP listing: user, group and world read, write and
	 * execute go to 0x10000 through 0x1000000 in that order, 1 marks a folder and 0x40 a symbolic
	 * link.
	 */
	private static final int fromFtpAttributes(FtpFileObject file) {
		FTPFile ftpAttr = file.getFileInfo();
		int attributes = 0;
		if (ftpAttr.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)) {
			attributes |= 0x10000;
		}
		if (ftpAttr.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION)) {
			attributes |= 0x20000;
		}
		if (ftpAttr.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION)) {
			attributes |= 0x40000;
		}

		if (ftpAttr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION)) {
			attributes |= 0x80000;
		}
		if (ftpAttr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION)) {
			attributes |= 0x100000;
		}
		if (ftpAttr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION)) {
			attributes |= 0x200000;
		}

		if (ftpAttr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION)) {
			attributes |= 0x400000;
		}
		if (ftpAttr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION)) {
			attributes |= 0x800000;
		}
		if (ftpAttr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION)) {
			attributes |= 0x1000000;
		}

		if (ftpAttr.isDirectory()) {
			attributes |= 1;
		}

		if (ftpAttr.isSymbolicLink()) {
			attributes |= 0x40;
		}

		return attributes;
	}

	/**
	 * Maps SFTP mode bits onto the same layout as fromFtpAttributes; mode 0755 gives
	 * 0x10000|0x20000|0x40000|0x80000|0x200000|0x400000|0x1000000 = 0x16F0000.
	 */
	private static final int fromSftpAttributes(SftpFileObject file) {
		SftpATTRS sftpAttr = file.getAttributes();
		int attributes = 0;
		// Permission bits are read only when the server sent them; otherwise only the folder and
		// link flags can be set.
		if ((sftpAttr.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_PERMISSIONS) != 0) {
			final int permissions = sftpAttr.getPermissions();

			if ((permissions & 0x100) != 0) {
				attributes |= 0x10000;
			}
			if ((permissions & 0x80) != 0) {
				attributes |= 0x20000;
			}
			if ((permissions & 0x40) != 0) {
				attributes |= 0x40000;
			}

			if ((permissions & 0x20) != 0) {
				attributes |= 0x80000;
			}
			if ((permissions & 0x10) != 0) {
				attributes |= 0x100000;
			}
			if ((permissions & 0x8) != 0) {
				attributes |= 0x200000;
			}

			if ((permissions & 0x4) != 0) {
				attributes |= 0x400000;
			}
			if ((permissions & 0x2) != 0) {
				attributes |= 0x800000;
			}
			if ((permissions & 0x1) != 0) {
				attributes |= 0x1000000;
			}

			// The three high mode bits 0x800, 0x400 and 0x200 go to 0x2000000, 0x4000000 and
			// 0x8000000, which the FTP mapping never sets.
			if ((permissions & 0x800) != 0) {
				attributes |= 0x2000000;
			}
			if ((permissions & 0x400) != 0) {
				attributes |= 0x4000000;
			}
			if ((permissions & 0x200) != 0) {
				attributes |= 0x8000000;
			}
		}

		if (sftpAttr.isDir()) {
			attributes |= 1;
		}

		if (sftpAttr.isLink()) {
			attributes |= 0x40;
		}

		return attributes;
	}

	/**
	 * Exact inverse of the mode mapping in fromSftpAttributes, used by setFileInfo to write
	 * permissions back over SFTP; the folder and link flags are not carried over.
	 */
	private static final int toSftpPermissions(FileInfo fileInfo) {
		int permissions = 0;

		if (fileInfo.hasPermission(0x10000)) {
			permissions |= 0x100;
		}
		if (fileInfo.hasPermission(0x20000)) {
			permissions |= 0x80;
		}
		if (fileInfo.hasPermission(0x40000)) {
			permissions |= 0x40;
		}

		if (fileInfo.hasPermission(0x80000)) {
			permissions |= 0x20;
		}
		if (fileInfo.hasPermission(0x100000)) {
			permissions |= 0x10;
		}
		if (fileInfo.hasPermission(0x200000)) {
			permissions |= 0x8;
		}

		if (fileInfo.hasPermission(0x400000)) {
			permissions |= 0x4;
		}
		if (fileInfo.hasPermission(0x800000)) {
			permissions |= 0x2;
		}
		if (fileInfo.hasPermission(0x1000000)) {
			permissions |= 0x1;
		}

		if (fileInfo.hasPermission(0x2000000)) {
			permissions |= 0x800;
		}
		if (fileInfo.hasPermission(0x4000000)) {
			permissions |= 0x400;
		}
		if (fileInfo.hasPermission(0x8000000)) {
			permissions |= 0x200;
		}

		return permissions;
	}

	private FileObject file;
	private FileInfo fileInfo;
	private IFile parent;

	/**
	 * Cached result of isReadable; null means not yet worked out, and a failed listFiles forces it
	 * to false.
	 */
	private Boolean readable = null;

	public VfsFile(FileObject file, IFile parent) {
		this(file, parent, false);
	}

	/**
	 * When parent is null, this builds a VfsFile for each ancestor up to the root, each reading
	 * its own info unless create is set. If getParent fails, parent stays null and the object acts
	 * as a root for path building.
	 */
	public VfsFile(FileObject file, IFile parent, boolean create) {
		if (file == null) {
			throw new NullPointerException("file");
		}

		this.file = file;

		if (parent != null) {
			this.parent = parent;
		} else {
			try {
				FileObject parentFile = file.getParent();
				if (parentFile != null) {
					this.parent = new VfsFile(parentFile, null, create);
				}
			} catch (FileSystemException ex) {
				LOG.warn("getParent() failed for " + file, ex);
			}
		}

		// With create set, the target may not exist yet, so fileInfo stays null until
		// updateFileInfo is called.
		if (!create) {
			updateFileInfo();
		}
	}

	/**
	 * Joins the parent's path and this name with one slash: parent "a/b" and name "c" give
	 * "a/b/c", parent "/" gives "/c". In rootless mode a file with no parent yields "".
	 */
	private String constructPath(boolean rootless) {
		String parentPath = parentPath(rootless);
		String name = getName();

		if (!StringUtil.isEmpty(parentPath)) {
			if (!parentPath.endsWith("/")) {
				return parentPath + "/" + name;
			} else {
				return parentPath + name;
			}
		}

		return ((rootless) && (parent == null)) ? "" : name;
	}

	@Override
	public long copyFrom(InputStream is, String displayName, String mimeType, long lastModifiedTime,
			ISyncProgressMonitor spm) throws IOException {
		// Providers that implement ICopyFrom get the name, MIME type and time for their own
		// upload; others get a plain stream copy, and the time is not applied.
		if (file instanceof ICopyFrom) {
			return ((ICopyFrom) file).copyFrom(is, displayName, mimeType, lastModifiedTime, spm);
		} else {
			// Opened without append, so existing content is replaced; the finally block closes the
			// stream even when the copy throws.
			OutputStream os = file.getContent().getOutputStream(false);
			try {
				return StreamUtil.copyStream(is, os, 0, spm);
			} finally {
				StreamUtil.closeSilently(os);
			}
		}
	}

	@Override
	public long createdTime() {
		// No separate creation time is read, so the last modified time from the snapshot stands
		// in; lastOpenedTime does the same.
		return getLastModifiedTime();
	}

	@Override
	public InputStream createInputStream(boolean buffered) throws IOException {
		return file.getContent().getInputStream();
	}

	@Override
	public void createNewFile() throws IOException {
		file.createFile();
	}

	@Override
	public OutputStream createOutputStream(boolean buffered) throws IOException {
		return file.getContent().getOutputStream();
	}

	@Override
	public void createSymbolicLink(IFile srcFile) throws IOException {
		// Only SFTP can create a link here. The target is whatever srcFile reports as its link
		// text, which is "" for sources that are neither SFTP nor FTP.
		if (file instanceof SftpFileObject) {
			String linkPath = getPath();
			String targetPath = srcFile.readSymbolicLink();
			((SftpFileObject) file).createSymbolicLink(linkPath, targetPath);
		} else {
			// No support for symlinks in org.apache.commons.vfs2.FileObject
			LOG.warn("The API for accessing the destination file system does not support creation of symbolic links. Creating a new VFS file instead.");
			// Other providers get an empty regular file at this path in place of a link.
			createNewFile();
		}
	}

	@Override
	public boolean delete() {
		try {
			// AllFileSelector removes the file and, for a folder, everything under it; a count of
			// zero, as for a file that is already gone, gives false.
			if (file.delete(new AllFileSelector()) > 0) {
				return true;
			}
		} catch (FileSystemException ex) {
			LOG.error("delete() failed for " + file, ex);
		}

		return false;
	}

	@Override
	public boolean exists() {
		try {
			return file.exists();
		} catch (FileSystemException ex) {
			LOG.error("exists() failed for " + file, ex);
		}

		return false;
	}

	private String friendlyUri() {
		return file.getName().getFriendlyURI();
	}

	@Override
	public int getAttributes() {
		return (fileInfo != null) ? fileInfo.attributes() : 0;
	}

	@Override
	public String getDisplayUri() {
		// Google Drive objects have ids as path parts, so the readable URI is rebuilt from display
		// names up the parent chain under the Google scheme.
		if (file instanceof IFileObjectWithId) {
			final String service = VfsService.GOOGLE.fullScheme();

			if (isRoot()) {
				return service + "/";
			}

			// A child of the root gets "/" plus its name, then the scheme prefix; deeper children
			// extend the parent's result, which already carries the prefix, so it is not added
			// twice.
			String uri = (parent.isRoot() ? "" : parent.getDisplayUri()) + "/" + getName();
			return uri.startsWith(service) ? uri : (service + uri);
		} else {
			return getUri();
		}
	}

	@Override
	public FileInfo getFileInfo() {
		return fileInfo;
	}

	@Override
	public IPrincipal getGroup() {
		if (file instanceof SftpFileObject) {
			SftpATTRS sftpAttr = ((SftpFileObject) file).getAttributes();
			int gid = sftpAttr.getGId();
			// get then put, so two threads racing on a new id each create a Principal; put returns
			// the earlier one when present, and that one is returned.
			Principal principal = groupCache.get(gid);

			if (principal == null) {
				Principal value = new Principal(gid);
				principal = groupCache.put(gid, value);
				if (principal == null) {
					principal = value;
				}
			}
			return principal;
		}

		return null;
	}

	@Override
	public long getLastModifiedTime() {
		return (fileInfo != null) ? fileInfo.lastModifiedTime() : 0L;
	}

	@Override
	public String getName() {
		String name = null;

		// Google Drive entries use their display name, because the base name in the URI is an id.
		if (file instanceof IFileObjectWithId) {
			IFileObjectWithId withId = (IFileObjectWithId) file;
			name = withId.getDisplayName();
		} else {
			name = (fileInfo != null) ? fileInfo.name() : file.getName().getBaseName();
		}

		// Only the root may have an empty name; any other empty name is a broken state and throws.
		if (!isRoot() && StringUtil.isEmpty(name)) {
			throw new IllegalStateException("Returns invalid name " + name + " of " + this);
		}

		return name;
	}

	@Override
	public IPrincipal getOwner() {
		if (file instanceof SftpFileObject) {
			SftpATTRS sftpAttr = ((SftpFileObject) file).getAttributes();
			int uid = sftpAttr.getUId();
			Principal principal = ownerCache.get(uid);

			if (principal == null) {
				Principal value = new Principal(uid);
				principal = ownerCache.put(uid, value);
				if (principal == null) {
					principal = value;
				}
			}
			return principal;
		}

		return null;
	}

	@Override
	public String getParentUri() {
	  FileName parent = file.getName().getParent();
		return (parent == null) ? null : parent.getURI();
	}

	@Override
	public String getPath() {
		return file.getName().getPath();
	}

	@Override
	public String getUri() {
		return file.getName().getURI();
	}

	@Override
	public boolean isDirectory(boolean followLinks) {
	  try {
	    if (file.getType() == FileType.FOLDER) {
	      return true;
	    }
	  } catch (FileSystemException e) {
	    LOG.error("Couldn't get the file type");
	  }
	  return false;
	}

	@Override
	public boolean isHidden() {
		// Defaults to hidden when the provider call fails, so an unreadable entry is treated as
		// hidden.
		boolean hidden = true;
		try {
			hidden = file.isHidden();
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
		return hidden;
	}

	@Override
	public boolean isLocal() {
		return !VfsUtil.hasVfsScheme(getUri());
	}

	@Override
	public boolean isMoveToTrashSupported() {
		return false;
	}

	@Override
	public boolean isReadable() {
		// The answer is computed once and cached; only a failed listFiles changes it afterwards.
		if (readable != null) {
			return readable.booleanValue();
		}

		// Archive schemes and the root are always treated as readable, with no permission data
		// checked.
		if (VfsUtil.isArchiveExtension(file.getName().getScheme())) {
			readable = true;
			return true;
		}

		if (isRoot()) {
			readable = true;
			return true;
		}

		// A missing snapshot is re-read once; if it is still missing the file is assumed readable
		// rather than hidden from listings.
		if (fileInfo == null) {
			LOG.warn("fileInfo is 'null' for " + friendlyUri());
			updateFileInfoImpl();
			if (fileInfo == null) {
				readable = true;
				return true;
			}
		}

		// ignore the folder and symbolic link flags
		final int mask = ~1 & ~0x40;
		final int attributes = fileInfo.attributes() & mask;
		// With folder and link flags masked off, zero attributes means the provider gave no
		// permission data, which holds for everything except FTP and SFTP, so the file counts as
		// readable.
		readable = ((attributes == 0) ? true : fileInfo.isReadable());
		return readable;
	}

	@Override
	public boolean isRoot() {
	  // The VFS root name has depth 0; every other name is deeper.
	  if (file.getName().getDepth() == 0) {
	    return true;
	  }
		return false;
	}

	/**
	 * Hidden and read-only need attribute support; modified time needs the folder or file
	 * capability that matches the current type, and a nonexistent file reports false.
	 */
	private boolean isSupported(Field field) throws FileSystemException {
		FileSystem fs = file.getFileSystem();

		switch (field) {
		case SET_HIDDEN:
		case SET_READ_ONLY:
			return fs.hasCapability(Capability.ATTRIBUTES);

		case SET_LAST_MODIFIED:
			FileType fileType = file.getType();

			if (fileType == FileType.FOLDER) {
				return fs.hasCapability(Capability.SET_LAST_MODIFIED_FOLDER);
			} else if (fileType == FileType.FILE) {
				return fs.hasCapability(Capability.SET_LAST_MODIFIED_FILE);
			} else {
				return false;
			}

		default:
			return false;
		}
	}

	@Override
	public boolean isSymbolicLink() {
		return (fileInfo != null) ? fileInfo.isSymbolicLink() : false;
	}

	@Override
	public boolean isWritable() {
		try {
			return file.isWriteable();
		} catch (FileSystemException ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("canWrite() failed for " + file, ex);
			}
		}
		return false;
	}

	@Override
	public long lastOpenedTime() {
		return getLastModifiedTime();
	}

	@Override
	public IFile[] listFiles(int fieldMask, IProgressMonitor pm) throws IOException {
		// pm is dereferenced without a null check, so callers must pass a monitor.
		IFile[] ifiles = NO_FILES;

		try {
			if (file.getType() != FileType.FOLDER) {
				return ifiles;
			}

			FileObject[] children = file.getChildren();
			int childCount = children.length;

			// Cancellation is checked once, before any child is wrapped; cancelling gives an empty
			// result instead of an error.
			if ((childCount == 0) || (pm.isCanceled())) {
				return NO_FILES;
			}

			ifiles = new IFile[childCount];
			for (int fileIx = 0; fileIx < childCount; ++fileIx) {
				// Passing this as parent stops each child from rebuilding the ancestor chain.
				ifiles[fileIx] = new VfsFile(children[fileIx], this);
			}
		} catch (Throwable ex) {
			// Any failure, including runtime errors, marks the folder unreadable for later
			// isReadable calls and is rethrown as IOException.
			readable = false;
			throw new IOException(ex.getLocalizedMessage(), ex);
		}

		return ifiles;
	}

	@Override
	public void mkdir() throws IOException {
		file.createFolder();
	}

	@Override
	public boolean moveToTrash() {
		return delete();
	}

	@Override
	public IFile parent() {
		return parent;
	}

	/**
	 * With a parent, uses its rootless or full path; with none, rootless mode gives "".
	 */
	private String parentPath(boolean rootless) {
		if (parent != null) {
			return (rootless) ? parent.rootlessPath() : parent.getPath();
		}

		return (rootless) ? "" : file.getName().getPath();
	}

	@Override
	public String readSymbolicLink() throws IOException {
		// Providers with no link support return "" instead of throwing.
		String link = "";
		if (file instanceof SftpFileObject) {
			link = ((SftpFileObject) file).readSymbolicLink();
		} else if (file instanceof FtpFileObject) {
		  link = ((FtpFileObject)file).readSymbolicLink();
		}
		return link;
	}

	@Override
	public void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException {
		// The type is passed to the resolver so the new name resolves as the same kind of entry.
		com.deltopia.io.FileType fType = isDirectory(false) ? com.deltopia.io.FileType.FOLDER
				: com.deltopia.io.FileType.FILE;
		// The new name stays in the same parent folder; renameTo does not move across folders.
		String newUri = getParentUri() + '/' + name;
		UriInfo uriInfo = new UriInfo(newUri, fType, uriProps);
		FileObject newFile = VfsResourceFactory.staticResolveFile(uriInfo, true);

		// If the provider refuses the rename, the method returns silently and the object keeps its
		// old file.
		if (file.canRenameTo(newFile)) {
			file.moveTo(newFile);
			file = newFile;
			if (file instanceof IFileObjectWithId) {
				IFileObjectWithId withId = (IFileObjectWithId) file;
				// The snapshot is renamed in place and not re-read from the server, so fileInfo
				// must be non-null before a rename.
				fileInfo = fileInfo.cloneUsingNewName(withId.getDisplayName());
			} else {
				fileInfo = fileInfo.cloneUsingNewName(newFile.getName().getBaseName());
			}

			if (LOG.isInfoEnabled()) {
				LOG.info("Rename to: " + file + ", name=" + getName());
			}
		}
	}

	@Override
	public IFile resolveFile(String uri, IFile parent, boolean create) throws IOException {
		return new VfsFile(file.resolveFile(uri), parent, create);
	}

	@Override
	public long resourceForkSize() {
		return 0L;
	}

	@Override
	public String rootlessPath() {
		String path = constructPath(true);
		if (LOG.isDebugEnabled()) {
			LOG.debug("VFS rootless path: " + path);
		}
		return path;
	}

	@Override
	public String scheme() {
	  return file.getName().getScheme();
	}

	@Override
	public void setAttributes(int attributes) throws IOException {
		// Needs an existing snapshot; the new attributes replace the old ones and the result goes
		// through setFileInfo.
		setFileInfo(fileInfo.cloneUsingNewAttributes(attributes));
	}

	@Override
	public void setFileInfo(FileInfo fileInfo) throws IOException {
		if (fileInfo == null) {
			throw new NullPointerException("fileInfo");
		}

		// SFTP writes both modified time and permissions in one call, and the cached snapshot is
		// replaced only after that call succeeds.
		if (file instanceof SftpFileObject) {
			try {
				((SftpFileObject) file).setAttributes(fileInfo.lastModifiedTime(), toSftpPermissions(fileInfo));
				this.fileInfo = fileInfo;
			} catch (IOException ex) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("setFileInfo() failed for " + friendlyUri(), ex);
				}
				throw ex;
			} catch (SftpException ex) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("setFileInfo() failed for " + friendlyUri(), ex);
				}
				throw new IOException(ex);
			}
		} else if (!(file instanceof GoogleFileObject)) {
			// update only modified time on supporting file systems

			boolean canSet = false;

			// A FILE_OR_FOLDER entry is writable if either capability is present.
			switch (file.getType()) {
			case FOLDER:
				if (file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FOLDER)) {
					canSet = true;
				}
				break;

			case FILE:
				if (file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE)) {
					canSet = true;
				}
				break;

			case FILE_OR_FOLDER:
				if (file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FOLDER)
						|| file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE)) {
					canSet = true;
				}
				break;

			default:
				break;
			}

			if (canSet) {
				file.getContent().setLastModifiedTime(fileInfo.lastModifiedTime());
				// After writing the time, the snapshot is re-read from the server, so attributes
				// in the argument are not kept for non-SFTP providers.
				updateFileInfo();
			} else {
				LOG.warn("Calling setFileInfo() for an object whose attributes cannot be modified: " + this);
			}
		}
	}

	@Override
	public void setHidden(boolean hidden) throws IOException {
		if (isSupported(Field.SET_HIDDEN)) {
			file.getContent().setAttribute(Field.SET_HIDDEN.toString(), new Boolean(hidden));
		} else {
			LOG.warn("setHidden() not supported for " + friendlyUri());
		}
	}

	@Override
	public void setLastModifiedTime(long time) throws IOException {
		if (isSupported(Field.SET_LAST_MODIFIED)) {
			file.getContent().setLastModifiedTime(time);
		} else {
			LOG.warn("setLastModified() not supported for " + friendlyUri());
		}
	}

	@Override
	public void setWritable(boolean writable) throws IOException {
		if (isSupported(Field.SET_READ_ONLY)) {
			// The VFS attribute means read-only, so the flag is inverted before it is stored.
			file.getContent().setAttribute(Field.SET_READ_ONLY.toString(), new Boolean(!writable));
		} else {
			LOG.warn("setWritable() not supported for " + friendlyUri());
		}
	}

	@Override
	public long size() {
		return (fileInfo != null) ? fileInfo.size() : 0L;
	}

	@Override
	public String toString() {
		return friendlyUri();
	}

	public void updateFileInfo() {
		try {
			FileType fileType = file.getType();

			// Nonexistent files and the root keep their current snapshot, which is null if it was
			// never filled.
			if ((fileType == FileType.IMAGINARY) || isRoot()) {
				return;
			}

			updateFileInfoImpl();
		} catch (FileSystemException ex) {
			LOG.error("updateFileInfo()  failed for " + file, ex);
		}
	}

	private void updateFileInfoImpl() {
		int attributes = 0;
		long size = 0L;
		long lastModified = 0L;

		try {
			// Plain HTTP objects return early and leave fileInfo unchanged; WebDAV extends the
			// HTTP type but is still read.
			if ((file instanceof HttpFileObject) && !(file instanceof WebdavFileObject)) {
				return;
			}

			if (file instanceof FtpFileObject) {
				FtpFileObject ftpFile = (FtpFileObject) file;
				attributes = fromFtpAttributes(ftpFile);

				FTPFile ff = ftpFile.getFileInfo();
				size = ff.getSize();

				Calendar timestamp = ff.getTimestamp();
				if (timestamp == null) {
					if (file.getFileSystem().hasCapability(Capability.GET_LAST_MODIFIED)) {
						LOG.warn("No timestamp of FTP file " + ftpFile);
					} else {
						if (LOG.isInfoEnabled()) {
							LOG.info("No timestamp of FTP file " + ftpFile);
						}
					}
					// -1 marks an FTP entry with no timestamp, so it is not mistaken for the
					// epoch; the log level depends on whether the file system claims modified-time
					// support.
					lastModified = -1L;
				} else {
					lastModified = timestamp.getTimeInMillis();
				}
			} else if (file != null) {
				FileType fileType = file.getType();
				FileContent content = file.getContent();
				if (content != null) {
					lastModified = content.getLastModifiedTime();
					// Size is read only for regular files; folders keep size 0.
					if (fileType == FileType.FILE) {
						size = content.getSize();
						//size is -1L for the gzip compressed files
						//therefore must provide alternative size data
						if (size==-1L && content.getFile() instanceof GzipFileObject) {
							 size = 0L;
						}
					}
				} else {
					LOG.warn("content == null");
				}

				// Only SFTP yields permission bits on this path; other providers leave attributes
				// at 0, which isReadable treats as readable.
				if (file instanceof SftpFileObject) {
					SftpFileObject sftpFile = (SftpFileObject) file;
					attributes = fromSftpAttributes(sftpFile);
				}
			}
		} catch (FileSystemException ex) {
			LOG.error("updateFileInfo()  failed for " + file, ex);
			// The info read last stays, rather than zeros read as real data.
			return;
		}

    if (file != null) {
      // The snapshot uses the VFS base name even for Google Drive files; getName reads the display
      // name from the file object directly for those.
      fileInfo = new FileInfo(file.getName().getBaseName(), attributes, size, lastModified);
    } else {
      LOG.warn("Cannot update 'fileInfo' as 'file' is 'null'");
    }
	}
}
