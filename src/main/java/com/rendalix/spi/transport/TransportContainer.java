package com.rendalix.spi.transport;

import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.spi.config.ConnectionConfig;

/**
 * The Class TransportContainer.
 */
public class TransportContainer  implements Transport{
	
	/** The default message validator. */
	private static final transient MessageValidator defaultMessageValidator = SystemMessageValidator.INSTANCE;

	/** The pool key. */
	private final PoolKey poolKey;

	/** The successes. */
	private int successCounter;
	
	private int errorCounter;

	/** The transactions. */
	private int transactionCounter;
	
	/** The transport. */
	private final Transport transport;

	/**
	 * Instantiates a new transport container.
	 * 
	 * @param pk the pk
	 * @param conn the conn
	 * @throws TransportException the transport exception
	 */
	public TransportContainer(PoolKey pk, Transport conn) throws TransportException {
		super();		
		if (conn == null){
			throw new TransportException("internal error while setting up Transport Container");
		}
		poolKey = pk;
		transport = conn;
		transactionCounter = 0;
		successCounter = 0;
		errorCounter = 0;
	}		

	public int getSuccessCounter() {
		return successCounter;
	}
	
	public int getErrorCounter() {
		return errorCounter;
	}

	/**
	 * Getter for the field 'transactions'.
	 * 
	 * @return int the transactions
	 */
	public int getTransactionCounter() {
		return transactionCounter;
	}

	/**
	 * Gets the pool key.
	 * 
	 * @return the pool key
	 */
	public PoolKey getPoolKey() {
		return poolKey;
	}
	
	@Override
	public void closeConnection() {
		transport.closeConnection();
		
	}

	@Override
	public void initialize(ConnectionConfig conf) throws TransportException {
		throw new AssertionError("Should not have been called as this is an inner class");
	}

	@Override
	public <M extends Message<R>, R extends Response> R sendMessage(M msg,
			MessageValidator msgValidator) throws TransportException,
			FormatException {
		MessageValidator validator = msgValidator; 
		if (validator == null){
			validator = defaultMessageValidator;
		}
		transactionCounter++;
		R response = null;
		try {
			response = transport.sendMessage(msg, validator);
		} catch (TransportException e) {
			errorCounter++;
			throw e;
		}
		successCounter++;
		return response;
	}

	@Override
	public boolean validateConnection() {
		return transport.validateConnection();
	}
	
	@Override
	public String toString() {
		return "Transport(" + transactionCounter + "/" + successCounter + "/" + errorCounter + "@"
				+ Integer.toHexString(hashCode()) + ") [" + transport.toString() + "]";
	}



}
