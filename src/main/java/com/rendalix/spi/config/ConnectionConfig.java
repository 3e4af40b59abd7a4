package com.rendalix.spi.config;

import com.rendalix.log.Logger;

/**
 * This class models the connection settings of the configuration.
 * If parameters are not set, be aware, that a global setting will be
 * returned, if it is available.
 *
 * @see com.rendalix.spi.config.SPIConfig
 */
public class ConnectionConfig {
	private static final Logger logger = Logger.getLogger(ConnectionConfig.class);
	
	/**
	 * A null field means the value was not set in this section. The getters then fall back to the
	 * global connection from SPIConfig and, for some values, to DefaultConnectionConfig.
	 */
	private final  Integer     timeout;
	private final  Integer     connectTimeout;
	private final  String      deploymentURL;
	private final  Integer     port;
	private final  String      server;
	private final  Boolean     sslDisableHostnameVerifier;
	private final  Boolean     sslEnabled;
	private final  String      sslKeyStore;
	private final  String      sslKeyStorePassword;
	private final  String      sslKeyPassword;
	private final  String      sslTrustStore;
	private final  String      sslTrustStorePassword;

	/**
	 * Suppress public constructor.
	 */
	@SuppressWarnings("unused")
	private ConnectionConfig() {
		// Throws, so instances only come from the package-private constructor that takes the JAXB
		// section.
		throw new AssertionError("Suppress public constructor");
	}

	ConnectionConfig(ConnectionConfigJaxB config) {
		// A missing section is rejected with AssertionError rather than producing an all-null
		// configuration.
		if (config == null) {
			throw new AssertionError("to initialize ConnectionConfig with NULL is not allowed");
		}
		
		// normalize the deployment url
		String deploymentTmp = config.getDeploymentURL();
		// The value is trimmed and made to start and end with a slash, so " app/soap " becomes
		// "/app/soap/" and an empty or blank value becomes "/".
		if (deploymentTmp != null) {
			// strip...
			deploymentTmp = deploymentTmp.trim();
			if (!deploymentTmp.endsWith("/")) {
				// add slash at end if not present
				deploymentTmp = deploymentTmp + "/";
			}
			if (!deploymentTmp.startsWith("/")) {
				// all absolute pathes shall start with a slash
				deploymentTmp = "/" + deploymentTmp;
			}
			
			this.deploymentURL = deploymentTmp;
		}
		else {
			this.deploymentURL = null;
		}
		
		// Server and SSL strings are trimmed but otherwise kept as written. An empty string still
		// counts as set, so it never falls back to the global value. Passwords are trimmed as
		// well, which removes leading or trailing blanks.
		String serverTmp = config.getServer();
		if (serverTmp != null) {
			server = serverTmp.trim(); // strip, if necessary; may be unneccessary
		}
		else {
			server = null;
		}

		String keyStoreTmp = config.getSslKeyStore();
		if (keyStoreTmp != null) {
			sslKeyStore = keyStoreTmp.trim(); // strip, if necessary; may be unneccessary
		}
		else {
			sslKeyStore = null;
		}

		String keyStorePwd = config.getSslKeyStorePassword();
		if (keyStorePwd != null) {
			sslKeyStorePassword = keyStorePwd.trim(); // strip, if necessary; may be unneccessary
		}
		else {
			sslKeyStorePassword = null;
		}

		String keyPasswordTmp = config.getSslKeyPassword();
		if (keyPasswordTmp != null) {
			sslKeyPassword = keyPasswordTmp.trim(); // strip, if necessary; may be unneccessary
		}
		else {
			sslKeyPassword = null;
		}

		String trustStoreTmp = config.getSslTrustStore();
		if (trustStoreTmp != null) {
			sslTrustStore = trustStoreTmp.trim(); // strip, if necessary; may be unneccessary
		}
		else {
			sslTrustStore = null;
		}

		String trustStorePwdTmp = config.getSslTrustStorePassword();
		if (trustStorePwdTmp != null) {
			sslTrustStorePassword = trustStorePwdTmp.trim(); // strip, if necessary; may be unneccessary
		}
		else {
			sslTrustStorePassword = null;
		}

		// Numbers and flags are copied as they are; null stays null so the getters fall back.
		connectTimeout = config.getConnectTimeout();
		timeout = config.getTimeout();
		port = config.getPort();
		sslDisableHostnameVerifier = config.isSslDisableHostnameVerifier();
		sslEnabled = config.isSslEnabled();
	}

	/**
	 * This returns the timeout from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * the timeout of those are returned.
	 * If the global configuration is not available, the default timeout of {@value DefaultConnectionConfig#TIMEOUT}
	 * is returned.
	 *
	 * @return timeout from this configuration or, if not available global conneciton or the default timeout {@value DefaultConnectionConfig#TIMEOUT}.
	 */
	public int getTimeout() {
		// Lookup order is this object's value, then the global connection's value, then
		// DefaultConnectionConfig.TIMEOUT (1000 ms).
		if (timeout != null) {
			logger.debug("Timeout for this connection configuration", super.toString(), "set to", timeout);
			return timeout;
		}
		else {
			// no timeout given for this connection, check global, or global default timeout
			ConnectionConfig conn;
			// A ConfigException while reading the global configuration is treated like a missing
			// connection element and yields the default.
			try {
				// The global connection may be this very object; the self check below handles that
				// case.
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return DefaultConnectionConfig.TIMEOUT;
			}
			if (conn == null) {
				// no global configuration could be found, return default timeout
				logger.debug("Timeout not set local or global, using default");
				return DefaultConnectionConfig.TIMEOUT;
			}
			
			// hashCode is not overridden in this class, so equal hash codes are taken to mean this
			// instance is the global connection. Without this check the call below would re-enter
			// this method with no end.
			if (conn.hashCode() == this.hashCode()) {
				// we have a cyclic call to this method due to global configuration access
				// the global configuration has no timeout, so return default
				return DefaultConnectionConfig.TIMEOUT;
			}

			logger.debug("Configuration", super.toString(), "did not override global connection configuration for timeout");

			// Delegates to the global connection, which applies its own fallback ending in the
			// default.
			return conn.getTimeout();
		}
	}

	/**
	 * This method return the connection timeout from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * the connection timeout of those are returned.
	 * If the global configuration does not contain a connection timeout, the default connection timeout of {@value DefaultConnectionConfig#CONNECT_TIMEOUT}
	 * is returned.
	 *
	 * @return connection timeout from this configuration or, if not available global conneciton or the default connection timeout {@value DefaultConnectionConfig#CONNECT_TIMEOUT}.
	 */
	public int getConnectTimeout() {
		// Same lookup order as getTimeout, ending in DefaultConnectionConfig.CONNECT_TIMEOUT (1000
		// ms). Unlike getTimeout, the self check here also returns the default.
		if (connectTimeout != null) {
			logger.debug("ConnectTimeout for this connection configuration", super.toString(), "set to", connectTimeout);
			return connectTimeout;
		}
		else {
			// no timeout given for this connection, check global, or global default timeout
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return DefaultConnectionConfig.CONNECT_TIMEOUT;
			}

			if (conn == null) {
				// no global configuration could be found, return default timeout
				logger.debug("Connection Timeout not set local or global, using default");
				return DefaultConnectionConfig.CONNECT_TIMEOUT;
			}
			
			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// the global configuration has no connection timeout, so return default
				return DefaultConnectionConfig.CONNECT_TIMEOUT;
			}
			
			logger.debug("Configuration", super.toString(), "did not override global connection configuration for ConnectTimeout");

			return conn.getConnectTimeout();
		}
	}

	/**
	 * This method reurn the deploymenturl from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * these are returned. <br>
	 * Otherwise the default {@value DefaultConnectionConfig#DEPLOYMENT_URL} is returned.
	 * 
	 * @return deploymentURL from this configuration, the global one or the default
	 */
	public String getDeploymentURL() {
		// Same lookup order, ending in DEPLOYMENT_URL. A value from the file is already
		// slash-normalized, while the default is returned exactly as declared.
		if (deploymentURL != null) {
			logger.debug("DeploymentUrl for this configuration", super.toString(), "set to", deploymentURL);
			return deploymentURL;
		}
		else {
			// no deployment url given for this connection, check global, or default deployment url
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return DefaultConnectionConfig.DEPLOYMENT_URL;
			}
			if (conn == null) {
				// no global configuration could be found, return default deployment url
				logger.debug("DeploymentUrl not set local or global, using default");
				return DefaultConnectionConfig.DEPLOYMENT_URL;
			}
			
			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// the global configuration has no deployment url, so return default
				return DefaultConnectionConfig.DEPLOYMENT_URL;
			}
			
			logger.debug("Configuration", super.toString(), "did not override globals connection settings for DeploymentUrl");
			
			// now use the global returned values
			return conn.getDeploymentURL();
		}
	}

	/**
	 * This method reurn the port from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * it is returned.
	 * 
	 * @return port from this configuration or the global one, null if neither sets it
	 */
	public Integer getPort() {
		// There is no default port. Every fallback branch returns this object's own field.
		if (port != null) {
			logger.debug("Port for this configuration", super.toString(), "set to", port);
			return port;
		}
		else {
			// check global for port settings (o if config file contains no connection element, no port settings
			// will be given at all.
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return port;
			}
			
			if (conn == null) {
				// no global configuration could be found, return null, because nothing is available
				logger.debug("Port not set local or global, return null");
				return port;
			}
			
			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// we return new value and avoid that; the value has been correctly created up to here
				return port;
			}
			
			logger.debug("Configuration", super.toString(), "did not override globals connection settings for port");
			
			// now use the global returned values
			return conn.getPort();
		}
	}

	/**
	 * This method reurn the server from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * it is returned. Otherwise {@code null} is returned.
	 * 
	 * @return server from this configuration or null
	 * @see #getPort()
	 * @see #isSslEnabled()
	 */
	public String getServer() {
		// There is no default server. Every fallback branch returns this object's own field, which
		// is null on those paths, so callers must handle null.
		if (server != null) {
			logger.debug("Server for this configuration", super.toString(), "set to", server);
			return server;
		}
		else {
			// check global for server settings (o if config file contains no connection element, no server settings
			// will be given at all.
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return server;
			}
			
			if (conn == null) {
				// no global configuration could be found, return null, because nothing is available
				logger.debug("Server not set local or global, return null");
				return server;
			}

			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// we return new value and avoid that; the value has been correctly created up to here
				return server;
			}
			
			logger.debug("Configuration", super.toString(), "did not override globals connection settings for server");
			
			// now use the global returned values
			return conn.getServer();
		}
	}

	/**
	 * This method reurn the SSLKeyStore from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * these are returned.</br>
	 * If no SLKeyStore is set, null is returned.
	 * 
	 * @return SSLKeyStore from this configuration or null, if not available
	 * @see #getSslKeyStorePassword()
	 * @see #getSslTrustStore()
	 * @see #getSslTrustStorePassword()
	 * @see #isSslDisableHostnameVerifier()
	 */
	public String getSslKeyStore() {
		// SSL store paths and passwords have no defaults. Callers get null when neither this
		// object nor the global connection sets them.
		if (sslKeyStore != null) {
			logger.debug("SSLKeyStore for this configuration", super.toString(), "set to", sslKeyStore);
			return sslKeyStore;
		}
		else {
			// check global for SSL settings (or if config file contains no connection element, no SSL settings
			// will be given at all.
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return sslKeyStore;
			}
			
			if (conn == null) {
				// no global configuration could be found, return null, because nothing is available
				logger.debug("SSLKeyStore not set local or global, return null");
				return sslKeyStore;
			}
			
			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// we return new value and avoid that; the value has been correctly created up to here
				return sslKeyStore;
			}
			
			logger.debug("Configuration", super.toString(), "did not override globals connection settings for SSLKeyStore");
			
			// now use the global returned values
			return conn.getSslKeyStore();
		}
	}

	/**
	 * This method reurn the SSLKeyStorePassword from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * these are returned.</br>
	 * If no SSLKeyStorePassword is set, null is returned.
	 * 
	 * @return SSLKeyStorePassword from this configuration or null, if not available
	 * @see #getSslKeyStore()
	 * @see #getSslTrustStore()
	 * @see #getSslTrustStorePassword()
	 * @see #isSslDisableHostnameVerifier()
	 */
	public String getSslKeyStorePassword() {
		// Unlike the other getters, the password getters do not write their value to the debug
		// log.
		if (sslKeyStorePassword != null) {
			return sslKeyStorePassword;
		}
		else {
			// check global for SSL settings (or if config file contains no connection element, no SSL settings
			// will be given at all.
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return sslKeyStorePassword;
			}
			if (conn == null) {
				// no global configuration could be found, return null, because nothing is available
				logger.debug("sslKeyStorePassword not set local or global, return null");
				return sslKeyStorePassword;
			}
			
			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// we return new value and avoid that; the value has been correctly created up to here
				return sslKeyStorePassword;
			}
			
			logger.debug("Configuration", super.toString(), "did not override globals connection settings for SSLKeystorePassword");
			
			// now use the global returned values
			return conn.getSslKeyStorePassword();
		}
	}

	/**
	 * This method returns the SSLKeyPassword from this configuration, if it is available.
	 * If it is not available and the global configuration contains connection settings,
	 * these are returned.
	 * @return SSLKeyPassword from this configuration or null, if not available
	 */
	public String getSslKeyPassword() {
		// Same fallback as getSslKeyStorePassword. It returns null when no key password is set
		// anywhere.
		if (sslKeyPassword != null) {
			return sslKeyPassword;
		}
		else {
			// check global for SSL settings (or if config file contains no connection element, no SSL settings
			// will be given at all.
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return sslKeyPassword;
			}
			
			if (conn == null) {
				// no global configuration could be found, return null, because nothing is available
				logger.debug("sslKeyPassword not set local or global, return null");
				return sslKeyPassword;
			}
			
			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// we return new value and avoid that; the value has been correctly created up to here
				return sslKeyPassword;
			}
			
			logger.debug("Configuration", super.toString(), "did not override globals connection settings SSLKeyPassword");
			
			// now use the global returned values
			return conn.getSslKeyPassword();
		}
	}

	/**
	 * This method reurn the SSLTrustStore from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * these are returned.</br>
	 * If no SLTrustStore is set, null is returned.
	 * 
	 * @return SSLTrustStore from this configuration or null, if not available
	 * @see #getSslKeyStorePassword()
	 * @see #getSslKeyStore()
	 * @see #getSslTrustStorePassword()
	 * @see #isSslDisableHostnameVerifier()
	 */
	public String getSslTrustStore() {
		// A ConfigException yields null here as well, not a default.
		if (sslTrustStore != null) {
			logger.debug("SSLTrustStore for this configuration", super.toString(), "set to", sslTrustStore);
			return sslTrustStore;
		}
		else {
			// check global for SSL settings (or if config file contains no connection element, no SSL settings
			// will be given at all.
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return null;
			}
			
			if (conn == null) {
				// no global configuration could be found, return null, because nothing is available
				logger.debug("SSLTruststore not set local or global, return null");
				return sslTrustStore;
			}
			
			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// we return new value and avoid that; the value has been correctly created up to here
				return sslTrustStore;
			}
			
			logger.debug("Configuration", super.toString(), "did not override globals connection settings for SSLTruststore");
			
			// now use the global returned values
			return conn.getSslTrustStore();
		}
	}

	/**
	 * This method reurn the SSLTruststorePassword from this configuration, if it is available.<br>
	 * If it is not available and the global configuration contains connection settings,
	 * these are returned.</br>
	 * If no SSLTruststorePassword is set, null is returned.
	 * 
	 * @return SSLTruststorePassword from this configuration or null, if not available
	 * @see #getSslKeyStore()
	 * @see #getSslKeyStorePassword()
	 * @see #getSslTrustStore()
	 * @see #isSslDisableHostnameVerifier()
	 */
	public String getSslTrustStorePassword() {
		if (sslTrustStorePassword != null) {
			return sslTrustStorePassword;
		}
		else {
			// check global for SSL settings (or if config file contains no connection element, no SSL settings
			// will be given at all.
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return sslTrustStorePassword;
			}

			if (conn == null) {
				// no global configuration could be found, return null, because nothing is available
				logger.debug("sslTrustStorePassword not set local or global, return null");
				return sslTrustStorePassword;
			}

			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// we return new value and avoid that; the value has been correctly created up to here
				return sslTrustStorePassword;
			}

			logger.debug("Configuration", super.toString(), "did not override globals connection settings for SSLTruststorePassword");
			
			// now use the global returned values
			return conn.getSslTrustStorePassword();
		}
	}

	/**
	 * This method returns true or false depending on the SSLHostnameVerifier settings from this configuration.
	 * If no value was set, the method checks the global settings. If the global settings are not available
	 * the default value {@value DefaultConnectionConfig#SSL_DISBLE_HOSTNAME_VERIFIER} is returned.
	 * 
	 * @return true if host name verification is disabled or false if enabled.
	 * @see #isSslEnabled()
	 */
	public boolean isSslDisableHostnameVerifier() {
		// Falls back to the global value and then to SSL_DISBLE_HOSTNAME_VERIFIER, which is false,
		// so hostname verification is enabled by default.
		if (sslDisableHostnameVerifier != null) {
			logger.debug("SSLHostnameVerify for this configuration", super.toString(), "set to", sslDisableHostnameVerifier);
			return sslDisableHostnameVerifier;
		}
		else {
			// check global for SSL settings (or if config file contains no connection element, 
			// there are no global SSL settings)
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				return DefaultConnectionConfig.SSL_DISBLE_HOSTNAME_VERIFIER;
			}

			if (conn == null) {
				// no global configuration could be found, return default value, because nothing is available
				logger.debug("sslDisableHostnameVerifier not set local or global, return null");
				return DefaultConnectionConfig.SSL_DISBLE_HOSTNAME_VERIFIER;
			}

			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// the global configuration has no hostname verifier setting, so return default
				return DefaultConnectionConfig.SSL_DISBLE_HOSTNAME_VERIFIER;
			}

			logger.debug("Configuration", super.toString(), "did not override globals connection settings for SSLHostnameVerify");
			
			// now use the global returned values
			return conn.isSslDisableHostnameVerifier();
		}
	}

	/**
	 * This method returns true or false depending on the SSL settings from this configuration.
	 * If no value was set, the method checks the global settings. If the global settings are not available
	 * the default value {@value DefaultConnectionConfig#SSL_ENABLED} is returned.
	 * 
	 * @return true if SSL is enabled or false if disabled.
	 * @see #isSslDisableHostnameVerifier()
	 */
	public boolean isSslEnabled() {
		// Lookup order is this object's flag, then the global flag, then SSL_ENABLED (false). This
		// is the only getter that logs a ConfigException, at error level.
		if (sslEnabled != null) {
			logger.debug("SSLEnabled for this configuration ", super.toString(), "set to", sslEnabled);
			return sslEnabled;
		}
		else {
			// check global for SSL settings (or if config file contains no connection element, 
			// there are no global SSL settings)
			ConnectionConfig conn;
			try {
				conn = SPIConfig.getInstance().getConnection();
			}
			catch (ConfigException e) {
				// it seems like the global configuration could not be obtained, assume there is a configuration file
				// without connection element, so return default
				logger.error("Could not get global ConnectionConfig from SPI Instance; Using default for SSLEnabled!", e);
				return DefaultConnectionConfig.SSL_ENABLED;
			}

			if (conn == null) {
				// no global configuration could be found, return default value, because nothing is available
				logger.debug("sslEnabled not set local or global, return null");
				return DefaultConnectionConfig.SSL_ENABLED;
			}

			if (conn.hashCode() == this.hashCode()) {
				// calling it's and our own getConnection will create cycling calls
				// the global configuration has no SSL setting, so return default
				return DefaultConnectionConfig.SSL_ENABLED;
			}

			logger.debug("Configuration", super.toString(), "did not override globals connection settings for SSLEnabled");
			
			// now use the global returned values
			return conn.isSslEnabled();
		}
	}

	/**
	 * Returns a string representation of the object. 
	 * The string contains many details of the configuration.
	 * 
	 * This may be useful during application development, but in production code, the details of a string representation are by definition unspecified and subject to change.
	 */
	@Override
	public String toString() {
		// Built from the getters, so the output shows the effective values after global and
		// default fallback, not only those set here. Passwords are never included. The hostname
		// flag and store paths appear only when SSL is effectively enabled.
		StringBuilder sb = new StringBuilder();
		// Object.toString gives the class name and identity hash, the same text the debug messages
		// log for this object.
		sb.append(super.toString());
		sb.append("[ server = " + getServer());
		sb.append(", port = " + getPort());
		sb.append(", deploymenturl = " + getDeploymentURL());
		sb.append(", timeout = " + getTimeout());
		sb.append(", connection timeout = " + getConnectTimeout());
		sb.append(", sslenabled = " + isSslEnabled());
		if (isSslEnabled()) {
			sb.append(", sslhostnameverify = " + isSslDisableHostnameVerifier());
			sb.append(", keystore = " + getSslKeyStore());
			sb.append(", truststore = " + getSslTrustStore());
		}
		sb.append(" ]");
		
		return sb.toString();
	}
}
