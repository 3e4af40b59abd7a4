/*
 * Runs the SendTest checks over SOAP with TLS turned on.
 */
package com.rendalix.spi.transport;

public class SoapTlsSendTest extends SendTest {

	public SoapTlsSendTest() {
		super("SOAP", true);
	}
}
