package com.deltopia.util.logging;

public final class LoggerFactory {
	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
