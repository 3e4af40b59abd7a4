package com.rendalix.spi.config;

/**
 * Raised when the configuration is missing, unreadable, invalid or not initialized.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = -2238512740905512315L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(Throwable cause) {
		super(cause);
	}
}
