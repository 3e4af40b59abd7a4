/*
 * Checks that PLAIN_HTTP transports borrowed for two different groups each send to their own
 * server. Each server must count exactly one request, so neither transport reaches the other's
 * port.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.spi.TestSupport;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.stub.MoaServerStandIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpPlainTransportTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void eachTransportSendsToItsOwnServer() throws Exception {
		MoaServerStandIn a = new MoaServerStandIn(-1, 0, null);
		MoaServerStandIn b = new MoaServerStandIn(-1, 0, null);
		a.start();
		b.start();
		SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(), TestSupport.CONNECTION
				+ TestSupport.group("main", true, "PLAIN_HTTP", "", a.getHttpPort())
				+ TestSupport.group("backup", false, "PLAIN_HTTP", "", b.getHttpPort())));
		TransportPool pool = TransportPool.getInstance();
		// Borrowed straight from the pool without Carrier, so each request count shows exactly
		// which server a transport used.
		Transport toA = pool.borrowTransport(new PoolKey("MAIN", "P1"));
		Transport toB = pool.borrowTransport(new PoolKey("BACKUP", "P1"));

		// No validator is passed, since Carrier and its validation are not involved here.
		assertTrue(toA.sendMessage(new BaseEchoMessage(), null).isResponseOk());
		assertTrue(toB.sendMessage(new BaseEchoMessage(), null).isResponseOk());
		assertEquals(1, a.getRequestCount());
		assertEquals(1, b.getRequestCount());
		// Stops both servers only after the counts are checked.
		a.stop();
		b.stop();
	}
}
