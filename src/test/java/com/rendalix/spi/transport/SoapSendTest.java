/*
 * Runs the SendTest checks over SOAP without TLS.
 */
package com.rendalix.spi.transport;

public class SoapSendTest extends SendTest {

	public SoapSendTest() {
		super("SOAP", false);
	}
}
