package com.rendalix.spi.transport;

import com.rendalix.common.DefaultResponse;
import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.log.Logger;
import com.rendalix.spi.config.ConnectionConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * Transport which sends Messages an receives Responses via SOAP. 
 *
 */
@SuppressWarnings("unused")
public class SOAPTransport extends AbstractTransport {
	/** The logger. */
	protected static final transient Logger logger = Logger.getLogger(SOAPTransport.class);

	/** The Constant NAMESPACE_URI. */
	private static final String NAMESPACE_URI = "http://soap.finance-services.example/afs";

	/** The Constant AFS_PREFIX. */
	private static final String AFS_PREFIX = "afs";

	/**
	 * this char set (UTF-8) is the only which is allowed in SOAP 1.1
	 */
	private static final String CHARSET = "utf-8";

	/**
	 * The Constant SOAPPREFIX.
	 * as we are processing a SOAP request/response the soap prefix is constant
	 */
	private static final String SOAPPREFIX = "soap";

	/** base url for the MoaServer */
	private String baseURL;

	/**
	 * a javax.xml.soap.MessageFactory instance that we construct in the first
	 * method that loads it, and then keep a reference to same.
	 */
	private MessageFactory mf;

	/**
	 * 
	 * retreives the mime headers from the request.
	 * 
	 * @param connection - the HttpURLConnection which we will extract MimeHeaders from.
	 * @return the MimeHeaders instance constructed from the HttpURLConnection.
	 */
	private static MimeHeaders getMimeHeadersFromRequest(HttpURLConnection connection) {
		MimeHeaders mh = new MimeHeaders();
		Map<String, List<String>> headerNames = connection.getHeaderFields();
		// the status line is reported under a null key and is skipped
		for (String name : headerNames.keySet()) {
			if (name != null) {
				List<String> values = headerNames.get(name);
				for (String value : values) {
					mh.addHeader(name, value);
				}
			}
		}
		return mh;
	}

	/**
	 * constructs the SOAP message that will be sent to the server, including body
	 * and envelope
	 */
	private final String makeSOAPMessage(Message<?> msg) {
		StringBuilder sb = new StringBuilder();
		StringBuilder inner = new StringBuilder();
		String nsPrefix = AFS_PREFIX;
		String tagName = "Exec";
		String qName = nsPrefix + ":" + StringUtils.capitalize(tagName);

		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(CHARSET);
		sb.append("\"?><");
		sb.append(SOAPPREFIX);
		sb.append(":Envelope xmlns:");
		sb.append(SOAPPREFIX);
		sb.append("=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><");
		sb.append(SOAPPREFIX);
		sb.append(":Body>");

		StringWriter sw = new StringWriter();
		inner.append("<");
		inner.append(qName);
		inner.append(" xmlns:");
		inner.append(nsPrefix);
		inner.append("=\"");
		inner.append(NAMESPACE_URI);
		inner.append("\">");
		try {
			JAXBContext ctx = JAXBContext.newInstance(msg.getClass());
			Marshaller m = ctx.createMarshaller();
			m.marshal(msg, sw);

			// strip the XML declaration written by the marshaller
			StringBuffer text = sw.getBuffer();
			int pos = text.indexOf("?>");
			String out = null;
			if (pos != -1) {
				out = text.substring(pos + 2);
			} else
				out = text.toString();

			inner.append(out);
		} catch (Exception e1) {
			logger.error("Error marshalling message:", e1);
		}

		inner.append("</");
		inner.append(qName);
		inner.append(">");
	
		sb.append(inner.toString());

		sb.append("</");
		sb.append(SOAPPREFIX);
		sb.append(":Body></");
		sb.append(SOAPPREFIX);
		sb.append(":Envelope>");
		return sb.toString();
	}
	
	/**
	 * Recreates an XML Representation of given Response
	 * @param response the response to be processed
	 * @param sanitize whether a masked clone of the response is marshalled instead
	 * @return SOAP Reponse
	 */
	public final String makeSOAPResponse(Response response, boolean sanitize) {
		StringBuilder sb = new StringBuilder();
		StringBuilder inner = new StringBuilder();
		String nsPrefix = AFS_PREFIX;
		
		if (nsPrefix == null || nsPrefix.equals(SOAPPREFIX)) {
			nsPrefix = "ns1";
		}
		String tagName = "Exec";
		String qName = nsPrefix + ":" + StringUtils.capitalize(tagName);

		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(CHARSET);
		sb.append("\" ?><");
		sb.append(SOAPPREFIX);
		sb.append(":Envelope xmlns:");
		sb.append(SOAPPREFIX);
		sb.append("=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><");
		sb.append(SOAPPREFIX);
		sb.append(":Body>");

		StringWriter sw = new StringWriter();

		try {
			inner.append("<");
			inner.append(qName);
			inner.append("Response xmlns:");
			inner.append(nsPrefix);
			inner.append("=\"");
			inner.append(NAMESPACE_URI);
			inner.append("\">");
			final JAXBContext ctx = JAXBContext.newInstance(response.getClass());
			final Marshaller m = ctx.createMarshaller();
			if(sanitize){
				m.marshal(response.clone(true), sw);
			}else{
				m.marshal(response, sw);
			}
			

			StringBuffer text = sw.getBuffer();
			int pos = text.indexOf("?>");
			String out = null;
			if (pos != -1) {
				out = text.substring(pos + 2);
			} else
				out = text.toString();
			
			inner.append(out);
			inner.append("</");
			inner.append(qName);
			inner.append("Response>");
			
			sb.append(inner.toString());

		} catch (JAXBException je) {
			logger.error("Marshalling of response", response, "failed! ", je);
			return "Cannot marshall response " + response;
		}
		sb.append("</");
		sb.append(SOAPPREFIX);
		sb.append(":Body></");
		sb.append(SOAPPREFIX);
		sb.append(":Envelope>");
		return sb.toString();
	}

	@Override
	public void closeConnection() {
		
	}
	
	private <R extends Response> R doRequest(URL url, String soapMessage,
			Class<R> responseClass, ErrorHandler errHndl) throws TransportException {

		try {
			HttpURLConnection conn = null;
			ConnectionConfig config = getConfig();
			if (! config.isSslEnabled()){
				conn = (HttpURLConnection) url.openConnection();
			} else {				
				if (logger.logsDebug()){
					logger.debug("creating SSLContext", config);
				}
				SSLContext ctx = createSSLContext(config);
				HttpsURLConnection sconn = (HttpsURLConnection) url.openConnection();
				sconn.setSSLSocketFactory(ctx.getSocketFactory());	
				conn = sconn;
				if (config.isSslDisableHostnameVerifier()){
					logger.warn("disabling SSL hostname verifier!!!");					
					sconn.setHostnameVerifier(new HostnameVerifier(){					
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}});
				}
			}
			conn.setConnectTimeout(config.getConnectTimeout());
			conn.setReadTimeout(config.getTimeout());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			Map<String, String> requestProperties = getRequestProperties();
			for (String property : requestProperties.keySet()) {
				String value = requestProperties.get(property);
				if (logger.logsDebug()){
					logger.debug("Setting RequestProperty ", property, "to", value);
				}
				conn.setRequestProperty(property, value);
			}

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Write the content of the request to the outputstream of the HTTP
			// Connection.
			out.write(soapMessage.getBytes(CHARSET));
			out.flush();
			out.close();

			// Ready with sending the data recieve the response from the server
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (mf == null) {
					mf = MessageFactory.newInstance();
				}

				// Read the SOAP Message from an input stream
				SOAPMessage message = mf.createMessage(getMimeHeadersFromRequest(conn), conn.getInputStream());
				
				// Extract the body
				final SOAPBody body = message.getSOAPPart().getEnvelope().getBody();

				// Get the document to unmarshall the elements
				final Document document = body.extractContentAsDocument();
				conn.disconnect();

				// the JAXB response context.
				JAXBContext responseContext;
				if (responseClass == DefaultResponse.class) {
					// only the DefaultResponse is expected
					responseContext = JAXBContext.newInstance(responseClass);
				} else {
					// include the DefaultResponse as well, so that an error
					// response from the server can be unmarshalled too
					responseContext = JAXBContext.newInstance(responseClass, DefaultResponse.class);
				}

				Unmarshaller u = responseContext.createUnmarshaller();

				// register the (inner class) error handler here.
				if (errHndl != null) {
					u.setEventHandler(errHndl);
				}

				@SuppressWarnings("unchecked")
				R response;

				// the first element node inside the body content, which is
				// unmarshalled directly
				Element e = null;
				
				NodeList childNodes = document.getDocumentElement().getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++) {
					Node n = childNodes.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE){
						e = (Element) n;
						break;
					}
				}

				// Unmarshall the response 
				response = (R) u.unmarshal(e);
				
				if (response.getClass() != DefaultResponse.class) {
					if (responseClass.isAssignableFrom(response.getClass())) {
						return response;						
					}
					// if it wasnt of that class and it wasn't a 'bad' response
					// we can't fix this, so throw an exception.
					throw new JAXBException(
							"Wrong message type! Got " + response.getClass().getName() + ", expected " + responseClass.getName() + "!");					
				} else {
					// the server answered with a DefaultResponse: build an
					// instance of the requested response class which carries
					// only the BaseRhdr of the received one
					try {
						logger.debug("Got response with errors: Building a response only with BaseRhdr");
						R respCatch = responseClass.newInstance(); // must have
						// a zero
						// argument
						// constructor!
						respCatch.setBaseRhdr(response.getBaseRhdr());
						return respCatch;						
					} catch (Exception ex) {
						logger.error("Couldn't create Response with BaseRhdr", ex);
						throw new TransportException(ex);
					}
				}
			} else {
				String status = conn.getResponseMessage();
				int responseCode = conn.getResponseCode();
				logger.error("Got incorrect response from Webserver ", responseCode, status, this );
				throw new TransportException("Got incorrect response from Webserver, ResponseCode: " + responseCode + "Statusmessage: " + status);				
			}
		} catch (SocketTimeoutException e) {
			logger.error("Error during doRequest, Connection timed out!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest, Connection timed out! " + e.getLocalizedMessage());
		} catch (IOException e) {
			logger.error("Error during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		} catch (SOAPException e) {
			logger.error("Error during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		} catch (JAXBException e) {
			logger.error("Error during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			logger.error("SSLError during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		} catch (KeyManagementException e) {
			logger.error("SSLError during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		} catch (KeyStoreException e) {
			logger.error("SSLError during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		} catch (CertificateException e) {
			logger.error("SSLError during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		} catch (UnrecoverableKeyException e) {
			logger.error("SSLError during doRequest!", e.getLocalizedMessage(), this);
			throw new TransportException("Error during doRequest! " + e.getLocalizedMessage());
		}
	}

	@Override
	public void initialize(ConnectionConfig conf) throws TransportException {
		setConfig(conf);
		
		String protocol = "http://";
		if(conf.isSslEnabled()){
			protocol = "https://";
		}
		baseURL = protocol  + conf.getServer() + ":" + conf.getPort()
				+ conf.getDeploymentURL();

		if (logger.logsDebug()){
			logger.debug("Setting new baseURL", baseURL);
		}
	}

	/** 
	 * handles execution of sending given Message and returning of Response.
	 * 
	 * @param <M>
	 *            the generic type of Message
	 * @param <R>
	 *            the generic type of Response
	 * @param msg the msg
	 * @param validator the msgValidator for the whole {@link Message} 
	 * @return the r
	 * @throws TransportException the transport exception
	 * @throws FormatException the format exception
	 * 
	 * See {@link Transport#sendMessage(Message, MessageValidator)}
	 */
	@Override
	public <M extends Message<R>, R extends Response> R sendMessage(M msg, MessageValidator validator) throws TransportException,
			FormatException {
		if (msg == null) {
			throw new TransportException("Message is NULL");
		}
		String soapMessage;
		R r = null;
		try {
			if (! validator.validate(msg)){
				logger.error("MessageValidator prevented execution of Message:", msg.getApplication(), ">", msg.getModule(),
						"MHDR:", msg.getBaseMhdr(), msg);
				throw new TransportException("MessageValidator prevented execution " + msg.getClass().getName() );
			}
			URL url = getURLForMessage(msg);
			soapMessage = makeSOAPMessage(msg);

			if(msg.hasMaskedFields()){
				String soapLogMessage = makeSOAPMessage(msg.clone(true));
				logger.info("sent XML Message:\n", soapLogMessage);
			}else{
				logger.info("sent XML Message:\n", soapMessage);
			}

			Class<R> responseClass = getResponseClass(msg);

			ErrorHandler errHndl = new ErrorHandler();
			r = doRequest(url, soapMessage, responseClass, errHndl);

			logger.info("received XML Response:\n", makeSOAPResponse(r,r.hasMaskedFields()));
			return r;
		} catch (MalformedURLException e) {
			logger.error(e);
			throw new TransportException("URL malformed", e);
		} catch (TransportException e) {
			logger.error(e);
			throw new TransportException("doRequest raised TransportExeption", e);
		}
	}

	@Override
	public String toString() {
		return "SoapMessage(" + Integer.toHexString(hashCode()) + ") [" + baseURL + "]";
	}

	/**
	 * builds the URL of the request from the base URL and the lower-cased
	 * application and module name of the {@link Message}
	 * 
	 * @param msg the message to be sent
	 * 
	 * @return the url for the message
	 * 
	 * @throws MalformedURLException Raised by URL constructor
	 */
	protected URL getURLForMessage(Message<?> msg) throws MalformedURLException {
		URL url = new URL(baseURL + msg.getApplication().toLowerCase() + "/" + msg.getModule().toLowerCase());

		logger.info("URL for Message", msg, "is", url);
		return url;
	}


	/**
	 * get the Request properties (HTTP headers).
	 * set Content-Type: and Connection */
	protected Map<String, String> getRequestProperties() {
		Map<String, String> props = new HashMap<String, String>();
		props.put("Content-Type", "text/xml; charset=utf-8");
		props.put("Connection", "Close");
		return props;
	}

	/**
	 * Error handler implementation.
	 */
	static class ErrorHandler implements org.xml.sax.ErrorHandler, ValidationEventHandler {

		/** The errors. */
		List<ErrorMsg> errors = new LinkedList<ErrorMsg>();

		/** The warnings. */
		List<ErrorMsg> warnings = new LinkedList<ErrorMsg>();

		@Override
		public boolean handleEvent(ValidationEvent event) {
			if (event == null) {
				throw new IllegalArgumentException("event is null!");
			}

			boolean result = false;
			ErrorMsg msg = new ErrorMsg();
			logger.info("handleEvent", event.getLinkedException());
			ValidationEventLocator vel = event.getLocator();
			msg.setLine(vel.getLineNumber());
			msg.setCol(vel.getColumnNumber());
			msg.setMsg(event.getMessage());
			switch (event.getSeverity()) {
			case ValidationEvent.WARNING:
				msg.setSeverity('W');
				warnings.add(msg);
				logger.warn(msg);
				result = true;
				break;
			case ValidationEvent.ERROR:
				msg.setSeverity('E');
				errors.add(msg);
				logger.error(msg);
				result = true;
				break;
			case ValidationEvent.FATAL_ERROR:
				msg.setSeverity('F');
				errors.add(msg);
				logger.error("FATAL", msg);
				result = false;
				break;
			default: {
				throw new IllegalArgumentException("Illegal value in event severity [" + event.getSeverity() + "] " + event + " / "
						+ msg.toString());
			}
			}

			if (logger.logsInfo()) {
				logger.info(msg.toString());
			}

			return result;
		}

		/**
		 * Gets the errors as String.
		 * 
		 * @return the Error string
		 */
		public String getErrorString() {
			StringBuilder sb = new StringBuilder();
			for (ErrorMsg s : errors) {
				sb.append(s.toString());
				sb.append("\n");
			}
			return sb.toString();
		}

		@Override
		public void error(final SAXParseException exception) throws SAXException {
			ErrorMsg msg = new ErrorMsg();
			msg.setMsg(exception.getMessage());
			msg.setLine(exception.getLineNumber());
			msg.setCol(exception.getColumnNumber());
			msg.setSeverity('E');
			errors.add(msg);
			logger.error(msg);
		}

		@Override
		public void fatalError(final SAXParseException exception) throws SAXException {
			ErrorMsg msg = new ErrorMsg();
			msg.setSeverity('F');
			msg.setMsg(exception.getMessage());
			msg.setLine(exception.getLineNumber());
			msg.setCol(exception.getColumnNumber());
			errors.add(msg);
			logger.error("FATAL", msg);
			throw exception;
		}

		@Override
		public void warning(final SAXParseException exception) throws SAXException {
			ErrorMsg msg = new ErrorMsg();
			msg.setSeverity('W');
			msg.setMsg(exception.getMessage());
			msg.setLine(exception.getLineNumber());
			msg.setCol(exception.getColumnNumber());
			warnings.add(msg);
			logger.warn(msg);
		}

		/**
		 * Checks for errors.
		 * 
		 * @return true, if successful
		 */
		public boolean hasErrors() {
			return (errors.size() > 0);
		}

		/**
		 * Checks for warnings.
		 * 
		 * @return true, if successful
		 */
		public boolean hasWarnings() {
			return (warnings.size() > 0);
		}

		/**
		 * Gets the errors.
		 * 
		 * @return the errors
		 */
		public List<ErrorMsg> getErrors() {
			return errors;
		}

		/**
		 * Gets the warnings.
		 * 
		 * @return the warnings
		 */
		public List<ErrorMsg> getWarnings() {
			return warnings;
		}
	}

	/**
	 * Error message class.
	 */
	static class ErrorMsg {

		/** The severity. */
		private char severity = 'U';

		/** The msg. */
		private String msg;

		/** The line. */
		private int line = -1;

		/** The col. */
		private int col = -1;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("L:");
			if (line > 0) {
				sb.append(line);
			} else {
				sb.append("?");
			}
			sb.append(" C:");
			if (col > 0) {
				sb.append(col);
			} else {
				sb.append("?");
			}
			sb.append(" -");
			sb.append(severity);
			sb.append("- ");
			if (msg != null && msg.length() > 0) {
				sb.append(msg);
			} else {
				sb.append("unknown");
			}

			return sb.toString();

		}

		/**
		 * Gets the severity.
		 * 
		 * @return the severity
		 */
		public char getSeverity() {
			return severity;
		}

		/**
		 * Sets the severity.
		 * 
		 * @param severity
		 *            the new severity
		 */
		public void setSeverity(char severity) {
			this.severity = severity;
		}

		/**
		 * Gets the msg.
		 * 
		 * @return the msg
		 */
		public String getMsg() {
			return msg;
		}

		/**
		 * Sets the msg.
		 * 
		 * @param msg
		 *            the new msg
		 */
		public void setMsg(String msg) {
			this.msg = msg;
		}

		/**
		 * Gets the line.
		 * 
		 * @return the line
		 */
		public int getLine() {
			return line;
		}

		/**
		 * Sets the line.
		 * 
		 * @param line
		 *            the new line
		 */
		public void setLine(int line) {
			this.line = line;
		}

		/**
		 * Gets the col.
		 * 
		 * @return the col
		 */
		public int getCol() {
			return col;
		}

		/**
		 * Sets the col.
		 * 
		 * @param col
		 *            the new col
		 */
		public void setCol(int col) {
			this.col = col;
		}
	}

	@Override
	public boolean validateConnection() {
		//nothing to do here: stateless.
		return true;
	}

}
