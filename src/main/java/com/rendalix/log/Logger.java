package com.rendalix.log;

import java.util.logging.Level;

/**
 * Thin varargs logger on java.util.logging. The parts of a call are joined with spaces, so
 * callers need no string concatenation; a Throwable among them is logged with its stack trace.
 */
public final class Logger {

	private final java.util.logging.Logger delegate;

	private Logger(String name) {
		this.delegate = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public void debug(Object... parts) {
		log(Level.FINE, parts);
	}

	public void info(Object... parts) {
		log(Level.INFO, parts);
	}

	public void warn(Object... parts) {
		log(Level.WARNING, parts);
	}

	public void error(Object... parts) {
		log(Level.SEVERE, parts);
	}

	public boolean logsDebug() {
		return delegate.isLoggable(Level.FINE);
	}

	public boolean logsInfo() {
		return delegate.isLoggable(Level.INFO);
	}

	private void log(Level level, Object... parts) {
		if (!delegate.isLoggable(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		Throwable thrown = null;
		for (Object part : parts) {
			if (part instanceof Throwable && thrown == null) {
				thrown = (Throwable) part;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(part);
		}
		delegate.logp(level, delegate.getName(), null, sb.toString(), thrown);
	}
}
