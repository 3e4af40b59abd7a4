/*
 * Checks that transportMethod can name any class implementing Transport, which the pool then
 * creates and Carrier sends through. It also checks that a class not implementing Transport is
 * refused, but only when a transport is borrowed. LocalTransport answers in the same process, so
 * no server or open port is needed, and its static counter proves the message went through it.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.base.BaseRhdr;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.spi.TestSupport;
import com.rendalix.spi.config.ConnectionConfig;
import com.rendalix.spi.config.SPIConfig;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomTransportTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/** a transport of the caller's own that answers every message itself */
	public static class LocalTransport implements Transport {
		/**
		 * Static, because the test holds no reference to the instances made from the class name.
		 */
		static final AtomicInteger sent = new AtomicInteger();

		@Override
		public void closeConnection() {
		}

		@Override
		public void initialize(ConnectionConfig conf) {
		}

		@Override
		@SuppressWarnings("unchecked")
		public <M extends Message<R>, R extends Response> R sendMessage(M msg, MessageValidator msgValidator) {
			// Validates before reading the header, so the header and its transaction number are
			// filled in before they are copied into the response.
			msgValidator.validate(msg);
			sent.incrementAndGet();
			BaseRhdr rhdr = new BaseRhdr();
			rhdr.setReturnCode(BigDecimal.ZERO);
			rhdr.setTransactionNo(msg.getBaseMhdr().getTransactionNo());
			// Always builds a BaseEchoResponse, so the unchecked cast holds only for echo
			// messages, which are all this test sends.
			R response = (R) new com.rendalix.base.BaseEchoResponse();
			response.setBaseRhdr(rhdr);
			return response;
		}

		@Override
		public boolean validateConnection() {
			return true;
		}
	}

	@Test
	public void transportClassNamedInTheConfigurationIsUsed() throws Exception {
		// The bad group names java.lang.String, a class that exists but is no Transport. Port 1 is
		// never connected to.
		SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(), TestSupport.CONNECTION
				+ TestSupport.group("main", true, LocalTransport.class.getName(), "", 1)
				+ TestSupport.group("bad", false, "java.lang.String", "", 1)));
		BaseEchoMessage echo = new BaseEchoMessage();
		assertTrue(Carrier.getInstance().doTransport(echo).isResponseOk());
		assertEquals(1, LocalTransport.sent.get());

		try {
			// The refusal shows up only on borrow, as the cause of a TransportException.
			TransportPool.getInstance().borrowTransport(new PoolKey("BAD", "P1"));
			fail("a class that is not a Transport was used");
		} catch (TransportException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("does not implement"));
		}
	}
}
