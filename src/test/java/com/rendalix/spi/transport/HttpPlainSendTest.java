/*
 * Runs the SendTest checks over PLAIN_HTTP without TLS.
 */
package com.rendalix.spi.transport;

public class HttpPlainSendTest extends SendTest {

	public HttpPlainSendTest() {
		super("PLAIN_HTTP", false);
	}
}
