package com.rendalix.spi.transport;

import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.spi.config.ConnectionConfig;

/**
 * A transport prensents the API to send and receive Messages to and from the MOA Server.
 */
public interface Transport {
	
	/**
	 * closes the transport endpoint 
	 * (depending on Transport Implementation, may do nothing)
	 */
	void closeConnection();

	/**
	 * initializes the transport with the given connection configuration.
	 * 
	 * @param conf configuration
	 * @throws TransportException if an error occurs
	 */
	void initialize(ConnectionConfig conf) throws TransportException;

	/**
	 * handles execution of sending given Message and returning of Response.
	 * 
	 * @param <M>
	 *            the generic type of Message
	 * @param <R>
	 *            the generic type of Response
	 * @param msg the msg
	 * @param msgValidator the msgValidator for the whole {@link Message} 
	 * @return the r
	 * @throws TransportException the transport exception
	 * @throws FormatException the format exception
	 */
	<M extends Message<R>, R extends Response> R sendMessage(M msg, MessageValidator msgValidator) throws TransportException, FormatException;

	/** 
	 * Transport must validate if connection is still usable.
	 * @return true, if Transport is ready to send Message and 
	 * execute to the given Backend system.
	 */
	boolean validateConnection();
}
