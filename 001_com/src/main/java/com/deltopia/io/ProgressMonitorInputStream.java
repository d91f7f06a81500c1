package com.deltopia.io;

import com.deltopia.interfaces.ISyncProgressMonitor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it and tells the monitor, if any, of each block.
 */
public class ProgressMonitorInputStream extends FilterInputStream {
	private final String name;
	private final ISyncProgressMonitor monitor;
	private long totalBytes;

	public ProgressMonitorInputStream(String name, InputStream in, ISyncProgressMonitor monitor) {
		super(in);
		this.name = name;
		this.monitor = monitor;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			worked(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			worked(n);
		}
		return n;
	}

	private void worked(int n) {
		totalBytes += n;
		if (monitor != null) {
			monitor.worked(n);
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public String toString() {
		return name + ": " + totalBytes + " bytes";
	}
}
