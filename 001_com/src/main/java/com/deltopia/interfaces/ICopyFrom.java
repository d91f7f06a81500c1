package com.deltopia.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file that takes its content from a stream, with the name, type and time it is to carry.
 */
public interface ICopyFrom {
	/**
	 * Returns the number of bytes copied. The input stream stays open.
	 */
	long copyFrom(InputStream is, String displayName, String mimeType, long lastModifiedTime, ISyncProgressMonitor spm)
			throws IOException;
}
