/*
 * Holds the send checks shared by each transport and TLS setting, which a subclass picks through
 * the constructor. Before the first test, startOnce starts one MoaServerStandIn and loads a
 * configuration whose primary group has two providers on the server's port for that transport.
 * With TLS, the server serves from server.p12 and the client trusts client.p12, both made by
 * TestSupport.keyStores. The tests then send through Carrier and compare what the server echoes
 * back.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.base.BaseEchoResponse;
import com.rendalix.base.BaseRhdr;
import com.rendalix.base.BaseTestMessage;
import com.rendalix.base.BaseTestResponse;
import com.rendalix.spi.TestSupport;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.stub.MoaServerStandIn;

import java.io.File;

import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sends through Carrier to the stand-in server over one transport; a subclass a transport. The
 * primary group has two providers on the same server.
 */
public abstract class SendTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Set by the first startOnce and kept across test methods, since JUnit builds a new instance
	 * for each one.
	 */
	protected static MoaServerStandIn server;

	private final String transportMethod;
	private final boolean tls;

	protected SendTest(String transportMethod, boolean tls) {
		this.transportMethod = transportMethod;
		this.tls = tls;
	}

	@Before
	public void startOnce() throws Exception {
		// Later tests reuse the running server and the loaded configuration, which can be
		// initialized only once.
		if (server != null) {
			return;
		}
		SSLContext ssl = null;
		String connection = "";
		if (tls) {
			File keys = TestSupport.keyStores();
			// The server side uses server.p12, which holds the server key and the client
			// certificate.
			ssl = AbstractTransport.createSSLContext(new File(keys, "server.p12").getPath(), TestSupport.PASSWORD,
					TestSupport.PASSWORD, null, null);
			// The client trusts client.p12, which holds the server's certificate for localhost.
			connection = "<sslEnabled>true</sslEnabled><sslTrustStore>" + new File(keys, "client.p12").getAbsolutePath()
					+ "</sslTrustStore><sslTrustStorePassword>" + TestSupport.PASSWORD + "</sslTrustStorePassword>";
		}
		server = new MoaServerStandIn(0, 0, ssl);
		server.start();
		// PLAIN uses the server's plain socket port, and every other method, SOAP included, uses
		// its HTTP port.
		int port = "PLAIN".equals(transportMethod) ? server.getPlainPort() : server.getHttpPort();
		// The same port given twice puts two providers on one server in the primary group.
		SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(),
				TestSupport.CONNECTION + TestSupport.group("main", true, transportMethod, connection, port, port)));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void sendsEchoAndGetsErrorsAsTheRequestedClass() throws Exception {
		BaseEchoMessage echo = new BaseEchoMessage();
		BaseEchoResponse response = Carrier.getInstance().doTransport(echo);
		assertTrue(response.isResponseOk());
		BaseRhdr rhdr = response.getBaseRhdr();
		assertEquals("BASE", rhdr.getApplication());
		assertEquals("ECHO", rhdr.getModule());
		// the defaults that SystemMessageValidator filled in reached the server and came back
		assertEquals("0", rhdr.getGroupId());
		assertEquals("G", rhdr.getConnectionType());
		assertNotNull(rhdr.getTransactionNo());
		// The server echoes back the transaction number that validation put into the message
		// header.
		assertEquals(echo.getBaseMhdr().getTransactionNo(), rhdr.getTransactionNo());

		// The server answers module TEST with an error, yet Carrier still returns the requested
		// BaseTestResponse class rather than a general response.
		BaseTestResponse error = Carrier.getInstance().doTransport(new BaseTestMessage());
		assertEquals(BaseTestResponse.class, error.getClass());
		assertEquals(MoaServerStandIn.RC_UNKNOWN_MODULE, error.getReturnCode().longValue());
		assertEquals("TEST", error.getBaseRhdr().getModule());
		assertTrue(error.getBaseRhdr().getErrorMessage().contains("not served"));
	}
}
