/*
 * Sends messages over one long-lived TCP or SSL socket, opened by initialize and reused across
 * sendMessage calls until it is closed. sendMessage validates the message and writes its socket
 * string through send. send reads the reply until the stream stays quiet for a configured delay,
 * and the reply is then parsed by the response class's static fromSocketString. When the server
 * has closed the socket, send signals it with IllegalSocketStateException, and sendMessage
 * reconnects once with the first config and resends. Read failures and fatal return codes close
 * the socket, after which validateConnection reports it as unusable until initialize runs again.
 */
package com.rendalix.spi.transport;

import com.rendalix.base.BaseRhdr;
import com.rendalix.common.DefaultResponse;
import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.log.Logger;
import com.rendalix.spi.config.ConnectionConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Transport implementation to send Messages using plain Socket connections.
 */
public class PlainTransport extends AbstractTransport {

	/**
	 * @noinspection WeakerAccess
	 */
	protected static final transient Logger logger = Logger.getLogger(PlainTransport.class);

	/**
	 * Config from the first initialize call, kept so sendMessage can reconnect after the server
	 * drops the socket.
	 */
	private ConnectionConfig _connectionConfig;
	/**
	 * The current connection, set by initialize and cleared to null by closeConnection; null means
	 * not connected.
	 */
	private Socket socket;

	/**
	 * @noinspection WeakerAccess
	 */
	public static final String SOCKET_READ_BUFFER_SIZE = "com.rendalix.spi.transport.readbuffersize";
	/**
	 * @noinspection WeakerAccess
	 */
	public static final String SOCKET_READ_WAIT = "com.rendalix.spi.transport.readwaitdelay";
	/**
	 * Size in chars of each read chunk in send, from the readbuffersize system property, 1024 by
	 * default.
	 */
	private static final int RESPONSE_READ_BUFFER_SIZE;
	private static final String RESPONSE_READ_BUFFER_SIZE_DEFAULT = "1024";
	/**
	 * Milliseconds send waits for more data before treating the reply as complete, from the
	 * readwaitdelay property, 100 by default.
	 */
	private static final long MILLI_WAIT_DELAY;
	private static final String MILLI_WAIT_DELAY_DEFAULT = "100";
	/**
	 * Charset for both writing requests and reading replies on the socket.
	 */
	private static final String STREAM_ENCODING = "UTF8";

	static {
		// Properties are read once when the class loads, so setting them later has no effect in
		// this JVM.
		String readbuffersizeStr = System.getProperty(SOCKET_READ_BUFFER_SIZE, RESPONSE_READ_BUFFER_SIZE_DEFAULT);
		String waitdelayStr = System.getProperty(SOCKET_READ_WAIT, MILLI_WAIT_DELAY_DEFAULT);

		// Defaults are parsed first so that an unparsable property leaves them in place; for
		// example, readbuffersize "abc" logs a warning and stays 1024.
		int readbuffersize = Integer.parseInt(RESPONSE_READ_BUFFER_SIZE_DEFAULT);
		long waitdelay = Long.parseLong(MILLI_WAIT_DELAY_DEFAULT);
		try {
			readbuffersize = Integer.parseInt(readbuffersizeStr);
		}
		catch (NumberFormatException e) {
			logger.warn("ReadBufferSize set to invalid value \"", readbuffersizeStr, "\" using default",
			            RESPONSE_READ_BUFFER_SIZE_DEFAULT);
		}
		try {
			waitdelay = Long.parseLong(waitdelayStr);
		}
		catch (NumberFormatException e) {
			logger.warn("WaitDelay set to invalid value \"", waitdelayStr, "\" using default", MILLI_WAIT_DELAY_DEFAULT);
		}
		logger.info("PlainTransport configured: ReadBufferSize is", readbuffersize, ", WaitDelay is", waitdelay);
		RESPONSE_READ_BUFFER_SIZE = readbuffersize;
		MILLI_WAIT_DELAY = waitdelay;
	}

	/**
	 * Writes one request on the current socket and reads the reply. Returns null after a timeout,
	 * an I/O error or any other exception, and the first two also close the socket. Throws
	 * IllegalSocketStateException only when the peer has closed its side.
	 */
	private String send(String request) throws IllegalSocketStateException {

		PrintWriter serverRequest = null;
		BufferedReader serverResponse = null;

		long netTime = System.currentTimeMillis();

		try {
			// New writer and reader wrappers are made on each call around the same socket streams.
			serverRequest = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), STREAM_ENCODING)));
			serverResponse = new BufferedReader(new InputStreamReader(socket.getInputStream(), STREAM_ENCODING));

			String response = null;

			logger.info("length: " + request.length());
			serverRequest.print(request);

			// checkError flushes the writer before reporting, so this is where the request
			// actually leaves; PrintWriter swallows write errors, and this is where they surface
			// as IOException.
			if (serverRequest.checkError()) {
				throw new IOException("stream encounters an error with flush -- " + toString());
			}

			StringBuffer responseString = new StringBuffer();
			char[] responseBuf = new char[RESPONSE_READ_BUFFER_SIZE];
			boolean receive = true;
			int already_received = 0;
			// read until the reader stays empty after waiting the configured delay
			while (receive) {
				// Blocks until at least one char arrives or the read timeout set in initialize
				// fires as SocketTimeoutException.
				int received = serverResponse.read(responseBuf);
				already_received += received;

				// -1 means end of stream: the server closed the connection, which on a reused
				// socket shows only now; sendMessage catches this to reconnect and retry.
				if (received == -1) {
					logger.warn("Socket for", this, "not responding, cannot reuse open connection");
					throw new IllegalSocketStateException("Socket not responding, cannot reuse open connection");
				}

				responseString.append(responseBuf, 0, received);

				// The reply carries no length or terminator here, so completion is judged by
				// silence: if nothing is buffered, wait MILLI_WAIT_DELAY and check once more. With
				// the defaults, a 3000-char reply arriving at once is read in chunks of at most
				// 1024 chars, and the loop ends 100 ms after the last chunk if nothing more has
				// come.
				if (!serverResponse.ready()) {
					try {
						Thread.sleep(MILLI_WAIT_DELAY);
					}
					catch (InterruptedException e) {
						logger.debug("Wait got interruped");
					}
					if (!serverResponse.ready()) {
						logger.debug(this, "- Reader is", serverResponse.ready() ? "ready" : "empty", "received", already_received);
						receive = false;
					}
				}
			}

			// Drops one trailing newline, so "OK\n" becomes "OK".
			if (responseString.charAt(responseString.length() - 1) == '\n') {
				response = responseString.substring(0, responseString.length() - 1);
			}
			else {
				response = responseString.toString();
			}

			return response;

		}
		catch (SocketTimeoutException e) {
			// A read timeout also closes the socket, and the null returned makes sendMessage throw
			// TransportException.
			logger.warn("TIMEOUT ", "key", "@", socket.getRemoteSocketAddress(), "--", this,
			            "-- netTime=", System.currentTimeMillis() - netTime);
			closeConnection();
		}
		catch (IOException e) {
			logger.error("Error in connection for ", toString(), "-- netTime=", System.currentTimeMillis() - netTime, e);
			// A broken connection is closed, so that validateConnection reports it and the pool
			// replaces it.
			closeConnection();
		}
		catch (Exception e) {
			// Any other exception is only printed; the method falls through to return null and the
			// socket stays open.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A second call finds socket null and returns. The field is cleared even when closing throws,
	 * so the instance reads as disconnected afterwards.
	 */
	@Override
	public void closeConnection() {

		if (socket == null) {
			logger.debug("socket can't be closed as it is not active");
			return;
		}

		try {
			if (logger.logsDebug()) {
				try {
					logger.debug("Destroy plain connection:", socket.getRemoteSocketAddress(), "local:", socket.getLocalSocketAddress().toString(),
					             "timeout: ", socket.getSoTimeout(), "--", this);
				}
				catch (Exception e) {
					logger.debug("Can't log connection details before closing socket", e);
				}
			}

			try {
				// Half-closing both directions before close; a socket type that does not support
				// this throws UnsupportedOperationException, which is logged, and close still
				// runs.
				socket.shutdownInput();
				socket.shutdownOutput();
			}
			catch (UnsupportedOperationException e) {
				logger.debug("Cannot shut down socket", socket, "gracefully:", e.getMessage());
			}
			socket.close();
			logger.debug("Socket", socket, "closed!");
		}
		catch (IOException e) {
			logger.debug("Destroy plain connection: - socket is already closed --", this);
		}
		socket = null;
	}

	/**
	 * Turns a raw reply into a DefaultResponse that carries only its header; null input gives
	 * null, and any parse error becomes FormatException.
	 */
	private Response fromSocketString(String socketString) throws FormatException {

		Response response = new DefaultResponse();

		try {
			if (socketString == null) {
				return null;
			}
			response.setBaseRhdr(BaseRhdr.fromSocketString(socketString));
			return response;
		}
		catch (Exception e) {
			throw new FormatException("Error during fromSocketString", e);
		}
	}

	/**
	 * Creates an unconnected socket for initialize to connect; the SSL branch also stores it in
	 * the socket field, while the plain branch leaves that to the caller.
	 */
	private Socket getSocketByConfig(ConnectionConfig _connectionConfig) throws TransportException {

		if (!_connectionConfig.isSslEnabled()) {
			return new Socket();
		}
		else {
			try {
				SSLContext ctx = createSSLContext(_connectionConfig);
				SSLSocketFactory factory = ctx.getSocketFactory();
				socket = factory.createSocket();
				return socket;
			}
			catch (NoSuchAlgorithmException e) {
				logger.error("SSL configuration or connection error --", this, e);
				throw new TransportException(e);
			}
			catch (KeyStoreException e) {
				logger.error("SSL configuration or connection error --", this, e);
				throw new TransportException(e);
			}
			catch (CertificateException e) {
				logger.error("SSL configuration or connection error --", this, e);
				throw new TransportException(e);
			}
			catch (UnrecoverableKeyException e) {
				logger.error("SSL configuration or connection error --", this, e);
				throw new TransportException(e);
			}
			catch (KeyManagementException e) {
				logger.error("SSL configuration or connection error --", this, e);
				throw new TransportException(e);
			}
			catch (SocketException e) {
				logger.error("SocketException --", this, e);
				throw new TransportException(e);
			}
			catch (IOException e) {
				logger.error("General IOException --", this, e);
				throw new TransportException(e);
			}
		}
	}

	/**
	 * Configure a PlainTransport.
	 * @param cfg Config object
	 * @throws TransportException If anything goes wrong.
	 */
	@Override
	public void initialize(ConnectionConfig cfg) throws TransportException {

		try {
			if (this._connectionConfig == null) {
				// Only the first config is kept for reconnects, although this call connects with
				// cfg.
				this._connectionConfig = cfg;
			}

			// Replaces the socket field; for a reconnect, sendMessage calls closeConnection before
			// calling this.
			socket = getSocketByConfig(cfg);

			long connectTime = System.currentTimeMillis();

			if (logger.logsDebug()) {
				logger.debug("... try to connect to", cfg.getServer(), ":", cfg.getPort(), "- connection timeout:", cfg.getConnectTimeout());
			}

			// The connect timeout bounds connect only; setSoTimeout then makes each later read in
			// send throw SocketTimeoutException once the read timeout passes.
			socket.connect(new InetSocketAddress(cfg.getServer(), cfg.getPort()), cfg.getConnectTimeout());
			socket.setSoTimeout(cfg.getTimeout());

			// The handshake is forced here so SSL failures show up during initialize, as an
			// IOException subclass caught below, rather than on the first send.
			if (cfg.isSslEnabled()) {
				((SSLSocket) socket).startHandshake();
			}

			if (logger.logsInfo()) {
				logger.info("Create plain connection:", socket.getRemoteSocketAddress(), "local:", socket.getLocalSocketAddress().toString(),
				            "timeout:", socket.getSoTimeout(), "-- connectTime:",
				            System.currentTimeMillis() - connectTime, "-- [h=", hashCode(), "/sh=", socket.hashCode(), "]");
			}
		}
		catch (UnknownHostException e) {
			logger.error("Host unknown: ", cfg.getServer(), this);
			logger.error(e);
			throw new TransportException("Host unknown: " + cfg.getServer());
		}
		catch (ConnectException e) {
			logger.error(e.getMessage(), "- cannot create connection:", cfg.getServer(), ":", cfg.getPort(),
			             "timeout:",
			             cfg.getTimeout(), "--", this, e);
			throw new TransportException(
				e.getMessage() + " - cannot create connection: " + cfg.getServer() + ":" + cfg.getPort() + " timeout: " + cfg.getTimeout() + " -- ");
		}
		catch (SocketException e) {
			// Reached for SocketExceptions other than ConnectException, which the clause above
			// takes first because it is a subclass.
			logger.error("SocketException --", this, e);
			throw new TransportException("SocketException --");
		}
		catch (IllegalArgumentException e) {
			logger.error("Port out of range: (port < 0 || port > 0xFFFF) or hostname is null --", this, e);
			throw new TransportException("Port out of range: (port < 0 || port > 0xFFFF) or hostname is null --", e);
		}
		catch (IOException e) {
			logger.error("General IOException while opening connection --", e);
			throw new TransportException("General IOException while opening connection --", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <M extends Message<R>, R extends Response> R sendMessage(M msg, MessageValidator validator) throws
	                                                                                                   TransportException, FormatException {

		R response = null;
		if (null == msg) {
			throw new TransportException("Message is NULL");
		}

		// A rejected message is never written to the socket.
		if (!validator.validate(msg)) {
			throw new TransportException("MessageValidator prevented execution " + msg.getClass().getName());
		}

		logger.info("Sending Message", msg.getApplication(), ">", msg.getModule(), "MHDR:", msg.getBaseMhdr());
		logger.debug("Socket Message:", msg);
		String responseString = null;

		try {
			responseString = send(msg.toSocketString(false));
			logger.info(responseString);
		}
		catch (IllegalSocketStateException e) {
			logger.warn("Socket closed by server, opening new socket...");
			closeConnection();
			initialize(_connectionConfig);
			try {
				logger.info("Retrying to send Message", msg.getApplication(), ">", msg.getModule(), "MDHR:", msg.getBaseMhdr());
				logger.debug("Socket Message:", msg);
				responseString = send(msg.toSocketString(false));
			}
			catch (IllegalSocketStateException e1) {
				logger.error("Retry failed, could not send msg", msg.getApplication(), ">", msg.getModule(), "MHDR:", msg.getBaseMhdr(), this,
				             msg,
				             "to socket");
			}
		}

		// null comes from send after a timeout, an I/O error or a failed retry; null and empty
		// replies both end here.
		if (responseString == null || responseString.isEmpty()) {
			logger.error("Did not get a valid (null or empty) response from ", this, "for Message", msg.getApplication(), ">", msg.getModule(),
			             "MHDR:",
			             msg.getBaseMhdr(), this, msg);
			throw new TransportException("Did not get a valid (null or empty) response from " + this);
		}
		else {

			Class<R> respClass = getResponseClass(msg);

			if (respClass == null) {
				throw new TransportException("Could not determine Response class for " + msg.getClass().getName());
			}
			else {

				logger.debug("Trying to use Class:", respClass);
				try {
					// getDeclaredMethod finds only a fromSocketString declared on respClass
					// itself, and invoke with a null target needs it to be static; an exception
					// thrown inside it arrives wrapped in InvocationTargetException and leads to
					// the fallback below.
					response = (R) respClass.getDeclaredMethod("fromSocketString",
								                               String.class
					).invoke(null,
						responseString
					);

					BaseRhdr rhdr = response.getBaseRhdr();
					logger.info("received Response", "RHDR:", rhdr, this, response);
					// retrycodes is inherited and keyed by long return codes; a match closes the
					// socket and throws RetriableTransportException instead of returning the
					// response.
					if (retrycodes.containsKey(rhdr.getReturnCode().longValue())) {
						logger.error("SocketServer had a fatal error:", rhdr.getReturnCode(), "(", retrycodes.get(rhdr.getReturnCode().longValue()),
						             "), throwing RetriableTransportException - closing socket");
						closeConnection();
						throw new RetriableTransportException(
							"SocketServer had a fatal error: " + rhdr.getReturnCode() + " ( " + retrycodes.get(rhdr.getReturnCode().longValue()) + " )");
					}
				}
				catch (InvocationTargetException e) {

					// Fallback: parse only the header and attach it to a new instance of the
					// response class, which needs an accessible no-argument constructor; this path
					// returns without the retry-code check above.
					logger.debug("Got Exception during fromSocketString <", e.getMessage(), ">, trying with DefaultResponse", e);
					try {
						if (responseString != null) {
							BaseRhdr rhdr = BaseRhdr.fromSocketString(responseString);
							Class<R> respClassInCatch = getResponseClass(msg);
							R respCatch = respClassInCatch.newInstance();
							respCatch.setBaseRhdr(rhdr);
							response = respCatch;
						}

					}
					catch (Exception ex) {
						logger.error("Couldn't create Response with BaseRhdr", ex);
						throw new TransportException(ex);
					}

				}
				catch (IllegalArgumentException e) {
					throw new TransportException("Issue during transport", e);
				}
				catch (SecurityException e) {
					throw new TransportException("Issue during transport", e);
				}
				catch (IllegalAccessException e) {
					throw new TransportException("Issue during transport", e);
				}
				catch (NoSuchMethodException e) {
					throw new TransportException("Issue during transport", e);
				}

				return response;
			}
		}
	}

	/**
	 * Prints this object to a string
	 *
	 * @return The string.
	 */
	@Override
	public String toString() {

		// Includes the socket so log lines show which connection an instance holds, or [null] once
		// it is closed.
		if (socket != null) {
			return "PlainMessage(" + Integer.toHexString(this.hashCode()) + ") [" + socket + "]";
		}
		else {
			return "PlainMessage(" + Integer.toHexString(this.hashCode()) + ") [null]";
		}
	}

	@Override
	public boolean validateConnection() {

		if (socket == null) {
			return false;
		}
		// Socket.isConnected stays true after close, so isClosed and both shutdown flags are
		// checked as well; a half-closed socket counts as unusable.
		if (socket.isConnected() && socket.isBound() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown()) {
			return true;
		}
		return false;

	}

	/**
	 * Checked signal from send to sendMessage that the server closed the connection, used inside
	 * this class to trigger one reconnect.
	 */
	private static class IllegalSocketStateException extends Exception {

		private static final long serialVersionUID = 1769832564647220728L;

		/**
		 * Constructs a <code>IllegalSocketStateException</code> with no
		 * detail message.
		 */
		public IllegalSocketStateException() {
			super();
		}


		/**
		 * Constructs a <code>IllegalSocketStateException</code> with the
		 * specified detail message.
		 *
		 * @param message The detail message.
		 */
		public IllegalSocketStateException(String message) {
			super(message);
		}

		public IllegalSocketStateException(Throwable cause) {
			super(cause);
		}

		public IllegalSocketStateException(String message, Throwable cause) {
			super(message, cause);
		}

	}
}
