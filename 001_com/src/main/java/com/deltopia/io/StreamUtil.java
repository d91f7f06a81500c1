package com.deltopia.io;

import com.deltopia.interfaces.ISyncProgressMonitor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class StreamUtil {
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private StreamUtil() {
	}

	/**
	 * Copies until the end of in and returns the count; a bufferSize of 0 takes the default. A
	 * monitor, if any, is told each block and stops the copy with InterruptedIOException.
	 */
	public static long copyStream(InputStream in, OutputStream out, int bufferSize, ISyncProgressMonitor monitor)
			throws IOException {
		byte[] buffer = new byte[(bufferSize > 0) ? bufferSize : DEFAULT_BUFFER_SIZE];
		long count = 0L;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			count += read;
			if (monitor != null) {
				monitor.worked(read);
				if (monitor.isCanceled()) {
					throw new InterruptedIOException("Copy canceled after " + count + " bytes");
				}
			}
		}
		return count;
	}

	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				// ignored
			}
		}
	}
}
