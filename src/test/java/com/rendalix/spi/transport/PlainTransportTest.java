/*
 * Checks that PlainTransport fails a send over a connection the server has reset and then reports
 * that connection invalid. A bare ServerSocket plays the server, so nothing is ever answered.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.spi.TestSupport;
import com.rendalix.spi.config.SPIConfig;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlainTransportTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aConnectionResetByTheServerIsClosed() throws Exception {
		// Port 0 lets the system pick a free port.
		ServerSocket server = new ServerSocket(0);
		SPIConfig config = SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(),
				TestSupport.CONNECTION + TestSupport.group("main", true, "PLAIN", "", server.getLocalPort())));
		PlainTransport transport = new PlainTransport();
		transport.initialize(config.getProviderGroup().get(0).getProviderList().get(0).getConnection());
		// By this point the transport has connected, so the accept below returns its socket.
		assertTrue(transport.validateConnection());

		// the server drops the connection with a reset
		Socket accepted = server.accept();
		// Lingering with a zero timeout makes close send a TCP reset instead of a normal close.
		accepted.setSoLinger(true, 0);
		accepted.close();
		server.close();
		// Gives the reset time to reach the client before the send.
		Thread.sleep(200);
		try {
			transport.sendMessage(new BaseEchoMessage(), SystemMessageValidator.INSTANCE);
			fail("sent over a reset connection");
		} catch (TransportException e) {
			// the pool must not hand out the broken connection again
			assertFalse(transport.validateConnection());
		}
	}
}
