package com.rendalix.spi.config;

/**
 * The connection section doesn't need to provide any configuration.<br>
 * In this case standard configuration is used.
 * Every sub element may be left out and will be ignored, which causes the system to use default values.
 * Be aware, that some things have to be setup correctly to have ssl transport up and running.
 * 
 * @see SPIConfig#getInstance()
 */
@SuppressWarnings("unused")
class ConnectionConfigJaxB {
	/** timeout in milliseconds */
	private Integer timeout;

	/** connection timeout in milliseconds */
	private Integer connectTimeout;

	/** deployment url of SOAP application */
	private String deploymentURL;

	/** connection port */
	private Integer port;

	/** connection servername */
	private String server;

	/**
	 * disables host name verification during SSL transport<br/>
	 * false : hostname verification enabled<br/>
	 * true : hostname verification disabled
	 */
	private Boolean sslDisableHostnameVerifier;

	/**
	 * SSL transport status<br/>
	 * true:  HTTPS - transport enabled<br/>
	 * false: HTTP  - transport enabled
	 */
	private Boolean sslEnabled;

	/** SSL keystore file path */
	private String sslKeyStore;

	/** SSL keystore password */
	private String sslKeyStorePassword;

	/** SSL key password */
	private String sslKeyPassword;

	/** SSL truststore file path */
	private String sslTrustStore;

	/** SSL truststore password */
	private String sslTrustStorePassword;

	/**
	 * JAXB needs the public no-argument constructor. All fields use wrapper types, so an element
	 * left out of the file stays null and ConnectionConfig can tell it apart from an explicit 0 or
	 * false.
	 */
	public ConnectionConfigJaxB() {
	}

	/**
	 * Returns the timeout in milliseconds.
	 * @return the timeout
	 */
	public Integer getTimeout() {
		return timeout;
	}

	/**
	 * Returns the Connection timeout in milliseconds.
	 * @return the connectionTimeout
	 */
	public Integer getConnectTimeout() {
		return connectTimeout;
	}
	/**
	 * Returns the SOAP deployment URL.
	 * @return the deploymentURL
	 */
	public String getDeploymentURL() {
		// Returned as read from the file. Trimming and slash handling happen only in
		// ConnectionConfig.
		return deploymentURL;
	}

	/**
	 * Returns the Connection Port number.
	 * @return the port
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * Returns the Connection Server Name
	 * @return the server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * Returns the SSL KeyStore file path
	 * @return the SSL keyStore file path
	 */
	public String getSslKeyStore() {
		return sslKeyStore;
	}

	/**
	 * Returns the SSL KeyStore password
	 * @return the sslKeyStorePassword
	 */
	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	/**
	 * Returns the SSL Key password
	 * @return the sslKeyPassword
	 */
	public String getSslKeyPassword() {
		return sslKeyPassword;
	}
	
	/**
	 * Returns the SSL TrustStore file path
	 * @return the SSL trustStore file path
	 */
	public String getSslTrustStore() {
		return sslTrustStore;
	}

	/**
	 * Returns the SSL TrustStore password
	 * @return the sslTrustStorePassword
	 */
	public String getSslTrustStorePassword() {
		return sslTrustStorePassword;
	}

	/**
	 * Returns Hostname Verification Status
	 * @return the sslDisableHostnameVerifier
	 */
	public Boolean isSslDisableHostnameVerifier() {
		// Returns the raw Boolean, where null means unset. Falling back to a default is left to
		// ConnectionConfig.
		return sslDisableHostnameVerifier;
	}

	/**
	 * Returns SSL status in configuration
	 * @return the sslEnabled
	 */
	public Boolean isSslEnabled() {
		return sslEnabled;
	}
	
	/**
	 * Setters store values as given. No range check on timeouts or ports is done here.
	 */
	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setDeploymentURL(String deploymentURL) {
		this.deploymentURL = deploymentURL;
	}

	/**
	 * Set the Connection Port number
	 * @param port the port to set
	 */
	public void setPort(Integer port) {
		this.port = port;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setSslDisableHostnameVerifier(Boolean sslDisableHostnameVerifier) {
		this.sslDisableHostnameVerifier = sslDisableHostnameVerifier;
	}

	/**
	 * Set SSL Activation status
	 * @param sslEnabled the sslEnabled to set
	 */
	public void setSslEnabled(Boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * Set SSL KeyStore file path
	 * @param sslKeyStore SSL KeyStore file path
	 */
	public void setSslKeyStore(String sslKeyStore) {
		this.sslKeyStore = sslKeyStore;
	}

	/**
	 * Set SSL KeyStore password
	 * @param sslKeyStorePassword the sslKeyStorePassword to set
	 */
	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	/**
	 * Set SSL Key password
	 * @param sslKeyPassword the sslKeyPassword to set
	 */
	public void setSslKeyPassword(String sslKeyPassword) {
		this.sslKeyPassword = sslKeyPassword;
	}

	/**
	 * Set SSL TrustStore file path
	 * @param sslTrustStore SSL TrustStore file path
	 */
	public void setSslTrustStore(String sslTrustStore) {
		this.sslTrustStore = sslTrustStore;
	}

	/**
	 * Set SSL TrustStore password
	 * @param sslTrustStorePassword the sslTrustStorePassword to set
	 */
	public void setSslTrustStorePassword(String sslTrustStorePassword) {
		this.sslTrustStorePassword = sslTrustStorePassword;
	}

	/**
	 * set timeout
	 * @param timeout the timeout to set
	 */
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns a string representation of the object. In general, the {@code toString} method returns a string
	 * that "textually represents" this object.
	 * The string contains the keystore and truststore of the configuration.
	 * 
	 * In production code, the details of a string representation
	 * are by definition unspecified and subject to change.
	 */
    @Override
    public String toString() {
		// Only the keystore and truststore paths are printed, never the passwords. An unset path
		// prints as "null". Each entry ends with the platform line separator, so the result ends
		// with one too.
		String lineSep = System.getProperty("line.separator");
		
		StringBuilder sb = new StringBuilder();
		sb.append("keystore = ");
		sb.append(getSslKeyStore());
		sb.append(lineSep);
		sb.append("truststore = ");
		sb.append(getSslTrustStore());
		sb.append(lineSep);
		
		return sb.toString();
    }
}
