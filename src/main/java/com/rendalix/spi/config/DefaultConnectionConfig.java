package com.rendalix.spi.config;

/**
 * Default values for connection configuration.
 */
@SuppressWarnings("unused")
interface DefaultConnectionConfig {
	/** Default timeout value. Lenght of time to wait for a transaction answer in milliseconds = 1 second. */
	Integer TIMEOUT = 1000;
	/** Default connection timeout. Time in milliseconds to wait for a connection to be established successfully = 1 second.*/
	Integer CONNECT_TIMEOUT = 1000; 
	/** Default deploymenturl mask. Relative path (with leading slash) from server to SOAP application */
	String DEPLOYMENT_URL = "/arvato/soap/ago/";
	/** Default hostname verification. Enable (false) or disable (true) SSL hostname verification while regarding host's SSL certificate. */
	Boolean SSL_DISBLE_HOSTNAME_VERIFIER = false;
	/** Use or not use SSL connection. */
	Boolean SSL_ENABLED = false; 

}
