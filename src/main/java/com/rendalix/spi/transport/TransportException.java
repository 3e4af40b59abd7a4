package com.rendalix.spi.transport;

import com.rendalix.common.Response;

/**
 * Raised when a message cannot be sent or its response cannot be read. It may carry the response
 * that caused it.
 */
public class TransportException extends Exception {

	private static final long serialVersionUID = 4426781937284760331L;

	/** the response that caused this exception, if any */
	private final Response response;

	public TransportException() {
		this((String) null, (Response) null);
	}

	public TransportException(String message) {
		this(message, (Response) null);
	}

	public TransportException(Throwable cause) {
		super(cause);
		this.response = null;
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
		this.response = null;
	}

	public TransportException(String message, Response response) {
		super(message);
		this.response = response;
	}

	/**
	 * @return the response that caused this exception, or null
	 */
	public Response getResponse() {
		return response;
	}
}
