package com.deltopia.interfaces;

/**
 * Follows a transfer: told each block's byte count, and asked whether to stop.
 */
public interface ISyncProgressMonitor {
	void worked(long bytes);

	boolean isCanceled();
}
