package com.rendalix.spi.transport;

public class PlainTlsSendTest extends SendTest {

	public PlainTlsSendTest() {
		super("PLAIN", true);
	}
}
