package com.rendalix.spi.transport;

import com.rendalix.base.BaseMhdr;
import com.rendalix.common.Message;
import com.rendalix.log.Logger;

import java.math.BigDecimal;

public final class SystemMessageValidator implements MessageValidator {
	/** ONly instance. */
	public static final transient MessageValidator INSTANCE = new SystemMessageValidator();
	
	/** The Constant DEFAULT_CONNECTION_TYPE. */
	private static final String DEFAULT_CONNECTION_TYPE = "G";
	
	/** The logger. */
	protected static final transient Logger logger = Logger.getLogger(SystemMessageValidator.class);

	private static final long serialVersionUID = -6674980511618206233L;

	/** The time part of the last transaction no. given out, so that none is given out twice. */
	private static long lastRequestId;

	/* (non-Javadoc)
	 * @see com.rendalix.spi.transport.MessageValidator#validate(com.rendalix.common.Message)
	 */
	@Override
	public synchronized boolean validate(Message<?> msg) {
		if (msg == null) {
			return false;
		}
		BaseMhdr base = msg.getBaseMhdr();
		if (base == null) {
			base = new BaseMhdr();
			base.setFunction(DEFAULT_FUNCTION);
			base.setGroupId(UNKNOWN_GROUP);
			base.setUserId(UNKNOWN_USER);
			msg.setBaseMhdr(base);
		}

		/*
		 * This must ALWAYS be set and be correct, so we force set it from
		 * the Message instance.
		 */
		base.setApplication(msg.getApplication());
		base.setModule(msg.getModule());

		/* now we handle all the special case conditions */

		/*
		 * if the userId has not been set, we simply set it to "0".
		 */
		if (base.getUserId() == null) {
			base.setUserId(UNKNOWN_USER);
		}
		if (base.getConnectionType() == null) {
			base.setConnectionType(DEFAULT_CONNECTION_TYPE);
		}

		if (base.getGroupId() == null) {
			base.setGroupId(UNKNOWN_GROUP);
		}

		/*
		 * we always need a transaction no.
		 */
		if (base.getTransactionNo() == null) {
			base.setTransactionNo(getRequestID());
		}

		if (base.getSessionCookie() == null) {
			base.setSessionCookie(null);
		}

		/*
		 * if no function, set create as default.
		 */
		if (base.getFunction() == null) {
			base.setFunction(DEFAULT_FUNCTION);
		}
		return true;
	}

	/**
	 * Returns the next id to use for the transactionid for a given request or
	 * sequence of requests, built from "1" followed by the current time in
	 * milliseconds. A call in the same millisecond as the one before takes the
	 * next number, so that no number is given out twice.
	 * @return the new transactioin no.
	 */
	protected static synchronized BigDecimal getRequestID() {
		long requestTime = Math.max(System.currentTimeMillis(), lastRequestId + 1);
		lastRequestId = requestTime;
		return new BigDecimal("1" + requestTime);
	}


}
