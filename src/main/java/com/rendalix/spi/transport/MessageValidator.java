package com.rendalix.spi.transport;

import com.rendalix.common.Message;

/**
 * Checked before sending; false makes both transports throw TransportException.
 */
public interface MessageValidator {

	String UNKNOWN_USER = "0";
	String UNKNOWN_GROUP = "0";
	String DEFAULT_FUNCTION = "C";

	/**
	 * For the given message validate it for consistence
	 * 
	 * @param msg Message to validate
	 * @return true if message is passing the validation
	 */
	public boolean validate(Message<?> msg);

}
