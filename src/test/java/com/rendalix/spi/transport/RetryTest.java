/*
 * Checks Carrier retrying retriable return codes, with retries on and a 50 ms wait between tries.
 * One server backs both providers of MAIN, so its request count counts every attempt. One failure
 * is retried into success, and more failures than the limit end in a TransportException that is no
 * longer retriable.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.spi.TestSupport;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.stub.MoaServerStandIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Carrier retrying retriable return codes; the properties are set before Carrier loads.
 */
public class RetryTest {

	static {
		System.setProperty(Carrier.RETRY_RETRIABLE_EXCEPTIONS, "true");
		System.setProperty(Carrier.RETRY_RETRIABLE_EXCEPTIONS_WAITTIME, "50");
	}

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void retriesOnceThenFails() throws Exception {
		MoaServerStandIn server = new MoaServerStandIn(0, -1, null);
		server.start();
		SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(),
				TestSupport.CONNECTION + TestSupport.group("main", true, "PLAIN", "", server.getPlainPort(), server.getPlainPort())));
		long lostConnection = RetriableErrorcodes.RC_BMSLIB_LOST_CONNECTION.getErrorcode();

		// The first answer fails and the retry succeeds, which makes two requests.
		server.failNext(1, lostConnection);
		assertTrue(Carrier.getInstance().doTransport(new BaseEchoMessage()).isResponseOk());
		assertEquals(2, server.getRequestCount());

		// past the retry limit of 1: no switch to the second provider and no new round of retries
		server.failNext(3, lostConnection);
		// Only two more requests arrive, one try and one retry, bringing the count from 2 to 4.
		try {
			Carrier.getInstance().doTransport(new BaseEchoMessage());
			fail("retry limit passed");
		} catch (TransportException e) {
			// Once the limit is passed, the exception is no longer the retriable subtype.
			assertFalse(e instanceof RetriableTransportException);
		}
		assertEquals(4, server.getRequestCount());
		server.stop();
	}
}
