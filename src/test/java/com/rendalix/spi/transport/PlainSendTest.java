/*
 * Adds PLAIN-only cases to SendTest. A message whose header cannot be encoded gets a default error
 * response, and text outside ASCII survives the round trip. Messages validated one after the other
 * get distinct transaction numbers. With retries off, a retriable return code reaches the caller
 * as a RetriableTransportException.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.base.BaseEchoResponse;
import com.rendalix.base.BaseMhdr;

import org.junit.Test;

public class PlainSendTest extends SendTest {

	public PlainSendTest() {
		super("PLAIN", false);
	}

	@Test
	public void messageThatCannotBeEncodedGetsTheDefaultErrorResponse() throws Exception {
		BaseEchoMessage echo = new BaseEchoMessage();
		echo.setBaseMhdr(new BaseMhdr());
		// The line break in the user id makes the message impossible to encode. The error response
		// still carries the message's module, ECHO.
		echo.getBaseMhdr().setUserId("two\nlines");
		BaseEchoResponse response = Carrier.getInstance().doTransport(echo);
		assertEquals(10009299, response.getReturnCode().longValue());
		assertEquals("ECHO", response.getBaseRhdr().getModule());
	}

	@Test
	public void textOutsideAsciiComesBackUnchanged() throws Exception {
		BaseEchoMessage echo = new BaseEchoMessage();
		echo.setBaseMhdr(new BaseMhdr());
		// The group id holds characters outside ASCII and must come back unchanged from the
		// server.
		echo.getBaseMhdr().setGroupId("Gr\u00fc\u00dfe");
		assertEquals("Gr\u00fc\u00dfe", Carrier.getInstance().doTransport(echo).getBaseRhdr().getGroupId());
	}

	@Test
	public void messagesValidatedTogetherGetDistinctTransactionNumbers() {
		BaseEchoMessage first = new BaseEchoMessage();
		BaseEchoMessage second = new BaseEchoMessage();
		// Both are validated before either is sent, so the numbers come from validation, not from
		// a server round trip.
		assertTrue(SystemMessageValidator.INSTANCE.validate(first));
		assertTrue(SystemMessageValidator.INSTANCE.validate(second));
		assertNotEquals(first.getBaseMhdr().getTransactionNo(), second.getBaseMhdr().getTransactionNo());
	}

	@Test
	public void withoutRetriesARetriableReturnCodeReachesTheCaller() throws Exception {
		// the carrier switches to the group's second provider once, which answers the same
		server.failNext(2, RetriableErrorcodes.RC_BMSLIB_LOST_CONNECTION.getErrorcode());
		// Retries are off in this class, unlike in RetryTest, so the exception keeps its retriable
		// type.
		try {
			Carrier.getInstance().doTransport(new BaseEchoMessage());
			fail("retriable return code accepted");
		} catch (RetriableTransportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("9902"));
		}
	}
}
