/*
 * Marks a transport failure that the caller may retry. Each constructor passes its arguments
 * unchanged to the matching TransportException constructor, so the class adds only its type, which
 * callers can tell apart with catch or instanceof.
 */
package com.rendalix.spi.transport;

import com.rendalix.common.Response;

/**
 * This extends the {@link TransportException} but indicates that the
 * failed operation might be retried.
 */
public class RetriableTransportException extends TransportException {
    private static final long serialVersionUID = 1769832564649120728L;

    public RetriableTransportException() {
        super();
    }

    public RetriableTransportException(String message) {
        super(message);
    }

    public RetriableTransportException(Throwable cause) {
        super(cause);
    }

    public RetriableTransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public RetriableTransportException(String message, Response ar) {
        super(message, ar);
    }

}
