package com.rendalix.common;

/**
 * Raised when a message or response cannot be turned into its socket string or read back from
 * one.
 */
public class FormatException extends Exception {

	private static final long serialVersionUID = -3325815946471529034L;

	public FormatException(String message) {
		super(message);
	}

	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
