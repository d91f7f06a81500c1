package com.deltopia.io;

/**
 * The remote services reached through Commons VFS.
 */
public enum VfsService {
	FTP("ftp", "FTP"), SFTP("sftp", "SFTP"), FTPS("ftps", "FTPS"), HTTP("http", "HTTP"), HTTPS("https", "HTTPS"),
	WEBDAV("webdav", "WebDAV"), WEBDAVS("webdavs", "WebDAVs"), DROPBOX("dropbox", "Dropbox"),
	GOOGLE("gdrive", "Google Drive");

	private final String scheme;
	private final String displayName;

	private VfsService(String scheme, String displayName) {
		this.scheme = scheme;
		this.displayName = displayName;
	}

	public String scheme() {
		return scheme;
	}

	/**
	 * E.g. "ftp://".
	 */
	public String fullScheme() {
		return scheme + "://";
	}

	public String displayName() {
		return displayName;
	}
}
