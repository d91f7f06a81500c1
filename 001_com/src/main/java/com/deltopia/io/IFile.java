package com.deltopia.io;

import com.deltopia.interfaces.IPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file or folder the program browses, copies and syncs, on the local disk or a remote service.
 */
public interface IFile {
	IFile[] NO_FILES = new IFile[0];

	long createdTime();

	InputStream createInputStream(boolean buffered) throws IOException;

	void createNewFile() throws IOException;

	OutputStream createOutputStream(boolean buffered) throws IOException;

	void createSymbolicLink(IFile srcFile) throws IOException;

	boolean delete();

	boolean exists();

	int getAttributes();

	String getDisplayUri();

	FileInfo getFileInfo();

	IPrincipal getGroup();

	long getLastModifiedTime();

	String getName();

	IPrincipal getOwner();

	String getParentUri();

	String getPath();

	String getUri();

	boolean isDirectory(boolean followLinks);

	boolean isHidden();

	boolean isLocal();

	boolean isMoveToTrashSupported();

	boolean isReadable();

	boolean isRoot();

	boolean isSymbolicLink();

	boolean isWritable();

	long lastOpenedTime();

	IFile[] listFiles(int fieldMask, IProgressMonitor pm) throws IOException;

	void mkdir() throws IOException;

	boolean moveToTrash();

	IFile parent();

	String readSymbolicLink() throws IOException;

	void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException;

	IFile resolveFile(String uri, IFile parent, boolean create) throws IOException;

	long resourceForkSize();

	String rootlessPath();

	String scheme();

	void setAttributes(int attributes) throws IOException;

	void setFileInfo(FileInfo fileInfo) throws IOException;

	void setHidden(boolean hidden) throws IOException;

	void setLastModifiedTime(long time) throws IOException;

	void setWritable(boolean writable) throws IOException;

	long size();
}
