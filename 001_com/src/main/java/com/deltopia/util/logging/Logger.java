package com.deltopia.util.logging;

import java.util.logging.Level;

/**
 * Logger over java.util.logging: debug is FINE, info INFO, warn WARNING and error SEVERE.
 */
public final class Logger {
	private final java.util.logging.Logger log;

	Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public boolean isDebugEnabled() {
		return log.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return log.isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled() {
		return log.isLoggable(Level.WARNING);
	}

	public void debug(String msg) {
		log.log(Level.FINE, msg);
	}

	public void debug(String msg, Throwable t) {
		log.log(Level.FINE, msg, t);
	}

	public void info(String msg) {
		log.log(Level.INFO, msg);
	}

	public void info(String msg, Throwable t) {
		log.log(Level.INFO, msg, t);
	}

	public void warn(String msg) {
		log.log(Level.WARNING, msg);
	}

	public void warn(String msg, Throwable t) {
		log.log(Level.WARNING, msg, t);
	}

	public void error(String msg) {
		log.log(Level.SEVERE, msg);
	}

	public void error(String msg, Throwable t) {
		log.log(Level.SEVERE, msg, t);
	}
}
