package com.deltopia.io;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.vfs2.provider.UriParser;

public final class VfsUtil {
	public static final List<String> CLOUD_SCHEMES = Arrays.asList(VfsService.DROPBOX.scheme(), VfsService.GOOGLE.scheme());

	private static final List<String> ARCHIVE_SCHEMES = Arrays.asList("zip", "jar", "tar", "tgz", "tbz2", "gz", "bz2");

	private VfsUtil() {
	}

	public static boolean isCloudScheme(String scheme) {
		return CLOUD_SCHEMES.contains(scheme);
	}

	/**
	 * True for a URI with a scheme other than "file", which VFS and not the local file system serves.
	 */
	public static boolean hasVfsScheme(String uri) {
		String scheme = UriParser.extractScheme(uri);
		return scheme != null && !scheme.equals("file");
	}

	/**
	 * True for a URI whose scheme is one of the remote services.
	 */
	public static boolean hasRemoteScheme(String uri) {
		String scheme = UriParser.extractScheme(uri);
		for (VfsService service : VfsService.values()) {
			if (service.scheme().equals(scheme)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isArchiveExtension(String extension) {
		return extension != null && ARCHIVE_SCHEMES.contains(extension.toLowerCase(Locale.ENGLISH));
	}
}
