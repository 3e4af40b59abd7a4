/*
 * Sends each message as one HTTP or HTTPS request to a URL fixed by the first initialize call, and
 * turns the reply body into a typed response. sendMessage validates and logs the message, then
 * hands its socket string to doRequest. doRequest opens a fresh connection through getConnection,
 * writes the string as UTF-8, requires status 200 and reads the whole body. The body is parsed by
 * the response class's static fromSocketString, with a fallback that builds the class empty and
 * fills only its header. No connection outlives a request, so closing and validating have nothing
 * to do.
 */
package com.rendalix.spi.transport;

import com.rendalix.base.BaseRhdr;
import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.log.Logger;
import com.rendalix.spi.config.ConnectionConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpPlainTransport extends AbstractTransport {

	/**
	 * The URL of this transport, set by its first initialize call.
	 */
	private URL serviceUrl;

	/**
	 * @noinspection WeakerAccess
	 */
	protected static final transient Logger logger = Logger.getLogger(HttpPlainTransport.class);
	/**
	 * Used both to encode the request body and to decode the reply, matching the charset named in
	 * the Content-Type header set in getConnection.
	 */
	private static final String CHARSET = "utf-8";


	public HttpPlainTransport() {

	}

	/**
	 * Empty because doRequest opens its own connection for each request and asks the server to
	 * close it after the reply, so there is no shared connection to release.
	 */
	@Override
	public void closeConnection() {

	}

	/**
	 * Builds a new, not yet connected connection on every call, so no state carries over between
	 * requests; when the config enables SSL, a new SSL context is also created per call.
	 */
	private HttpURLConnection getConnection() throws IOException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		HttpURLConnection connection = null;

		ConnectionConfig config = getConfig();

		if (!config.isSslEnabled()) {
			connection = (HttpURLConnection) serviceUrl.openConnection();
		}
		else{
			if (logger.logsDebug()) {
				logger.debug("creating SSLContext", config);
			}
			// createSSLContext is inherited and builds a context from the config; its socket
			// factory replaces the JVM default for this one connection only.
			SSLContext ctx = createSSLContext(config);
			HttpsURLConnection sconn = (HttpsURLConnection) serviceUrl.openConnection();
			sconn.setSSLSocketFactory(ctx.getSocketFactory());
			connection = sconn;
		}

		// Both timeouts come from the config in milliseconds: the first bounds opening the
		// connection, the second bounds each read of the reply.
		connection.setConnectTimeout(config.getConnectTimeout());
		connection.setReadTimeout(config.getTimeout());
		connection.setDoInput(true);
		// Output must be enabled before doRequest calls getOutputStream; writing a body this way
		// makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "text/plain" + "; " + "charset=utf-8");
		// Stops the connection from being kept for reuse, which matches opening a new one per
		// request.
		connection.setRequestProperty("Connection", "Close");

		return connection;
	}

	/**
	 * Performs one request and reply round trip and returns the parsed response; a non-200 status
	 * and the checked failures are logged and leave as TransportException.
	 */
	private <R extends Response> R doRequest(String socketString, Class<R> responseClass) throws TransportException {

		R response = null;
		try {
			HttpURLConnection connection = getConnection();

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(socketString.getBytes(CHARSET));
			out.flush();
			// Closing the output stream completes the request body, and getResponseCode below
			// waits for the server's answer.
			out.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new TransportException("Got incorrect response from service, ResponseCode: " + connection.getResponseCode() + "Statusmessage: " + connection.getResponseMessage());
			}
			InputStreamReader isr = new InputStreamReader(connection.getInputStream(), CHARSET);
			int c;
			StringBuilder buffer = new StringBuilder();

			// Reads one char at a time until end of stream (-1), so the whole body is held in
			// memory before parsing.
			while ((c = isr.read()) != -1) {
				buffer.append((char) c);
			}
			isr.close();

			String responseSocketString = buffer.toString();
			logger.debug("Response Socket String: ", responseSocketString);

			try {

				// getDeclaredMethod finds only a fromSocketString declared on responseClass
				// itself, not an inherited one, and invoke with a null target needs it to be
				// static; any failure here, including a parse error inside it, drops into the
				// fallback below.
				response = (R) responseClass.getDeclaredMethod("fromSocketString",
							               String.class
				).invoke(null,
					responseSocketString
				);
			}
			catch (Exception ex) {
				logger.debug("Got Exception during fromSocketString <", ex.getMessage(), ">, trying with DefaultResponse", ex);
				try {
					if (responseSocketString != null) {
						// Fallback: parse only the response header and attach it to an instance
						// made by newInstance, which needs an accessible no-argument constructor;
						// the body fields keep their defaults.
						BaseRhdr rhdr = BaseRhdr.fromSocketString(responseSocketString);
						R respCatch = responseClass.newInstance();
						respCatch.setBaseRhdr(rhdr);
						response = respCatch;
					}

				}
				catch (Exception ex2) {
					logger.error("Couldn't create Response with BaseRhdr", ex2);
					throw new TransportException(ex2);
				}
				// Reached only on the fallback path, after the response has been built.
				logger.debug("response toString: " + response.toString());
			}

			return response;
		}
		catch (CertificateException ex) {
			logger.error("Exception during doRequest! CertificateException occured!", ex);
			throw new TransportException("Exception during doRequest! CertificateException occured!", ex);
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error("Exception during doRequest! NoSuchAlgorithmException occured!", ex);
			throw new TransportException("Exception during doRequest! NoSuchAlgorithmException occured!", ex);
		}
		catch (KeyStoreException ex) {
			logger.error("Exception during doRequest! KeyStoreException occured!", ex);
			throw new TransportException("Exception during doRequest! KeyStoreException occured!", ex);
		}
		catch (KeyManagementException ex) {
			logger.error("Exception during doRequest! KeyManagementException occured!", ex);
			throw new TransportException("Exception during doRequest! KeyManagementException occured!", ex);
		}
		catch (UnrecoverableKeyException ex) {
			logger.error("Exception during doRequest! UnrecoverableKeyException occured!", ex);
			throw new TransportException("Exception during doRequest! UnrecoverableKeyException occured!", ex);
		}
		catch (IOException ex) {
			logger.error("Exception during doRequest! IOException occured!", ex);
			throw new TransportException("Exception during doRequest! IOException occured!", ex);
		}
		catch (Exception ex) {
			// Runtime exceptions not matched above also reach callers as TransportException.
			logger.error("Exception during doRequest!", ex);
			throw new TransportException("Error during doRequest!", ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(ConnectionConfig conf) throws TransportException {

		// Only the first call takes effect; later calls, even with a different config, keep the
		// first config and URL.
		if (getConfig() == null) {
			setConfig(conf);

			String urlString =
				(conf.isSslEnabled() ? "https://" : "http://")
				+ conf.getServer() + ":" + conf.getPort()
				+ (
					conf.getDeploymentURL().endsWith("plain/") ? conf.getDeploymentURL() :
					conf.getDeploymentURL() + "plain/");

			try {
				serviceUrl = new URL(urlString);
				if (logger.logsDebug()) {
					logger.debug("Setting service url to", serviceUrl);
				}
			}
			catch (MalformedURLException e) {
				throw new TransportException("URL malformed", e);
			}

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <M extends Message<R>, R extends Response> R sendMessage(M msg, MessageValidator validator) throws
	                                                                                                   TransportException, FormatException {

		if (null == msg) {
			throw new TransportException("Message is NULL");
		}
		R response = null;

		// A rejected message is logged with its header and never sent.
		if (!validator.validate(msg)) {
			logger.error("MessageValidator prevented execution of Message:", msg.getApplication(), ">", msg.getModule(), "MHDR:", msg.getBaseMhdr(),
			             msg);
			throw new TransportException("MessageValidator prevented execution " + msg.getClass().getName());
		}

		// The unmasked string (false) is what goes over the wire; toSocketString(true) is built
		// only for the log line below.
		String socketString = msg.toSocketString(false);
		// messages with masked fields are logged in their masked form
		if (msg.hasMaskedFields()) {
			logger.info("sent Message:\n", msg.toSocketString(true));
		}
		else {
			logger.info("sent Message:\n", socketString);
		}

		// getResponseClass is inherited and names the type the reply body is parsed into.
		Class<R> responseClass = getResponseClass(msg);
		response = doRequest(socketString, responseClass);

		return response;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validateConnection() {

		// Always true because no connection is held between requests.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {

		// Identity hash plus the URL, which prints null until initialize has built it.
		return "HttpPlainMessage(" + Integer.toHexString(super.hashCode()) + ") [" + serviceUrl + "]";

	}

}
