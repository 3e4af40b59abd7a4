/*
 * Runs the SendTest checks over PLAIN_HTTP with TLS turned on.
 */
package com.rendalix.spi.transport;

public class HttpPlainTlsSendTest extends SendTest {

	public HttpPlainTlsSendTest() {
		super("PLAIN_HTTP", true);
	}
}
