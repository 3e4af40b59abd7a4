package com.rendalix.spi.transport;

import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.log.Logger;
import com.rendalix.spi.config.ConnectionConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Base class for {@link Transport} implementations.
 */
public abstract class AbstractTransport implements Transport {


    /** system property name for list of error codes to be "associated" with a RetriableTransportException */
    public static final String RETRY_ERROR_CODES = "com.rendalix.spi.transport.retrycodes";

    /** logger instance. */
    protected static final transient Logger logger = Logger.getLogger(AbstractTransport.class);


    /**
     * Map of return codes that cause this transport to throw a {@link com.rendalix.spi.transport.RetriableTransportException}.
     */
    protected static final Map<Long, String> retrycodes = new HashMap<Long, String>();

    /**
     * done once with static initializer:
     * fetch configured list of retrycodes (comma-separated, optional)
     * Invalid codes are logged and ignored.
     * If no codes are configured, all codes defined in {@link RetriableErrorcodes} will
     * be added to {@link #retrycodes}
     */
    static {
        // Read once when the class loads, so later changes to the property have no effect. For
        // example, "12, 34,0,x" adds 12 and 34, while 0 and x are logged and skipped.
        String rtecodesStr = System.getProperty(RETRY_ERROR_CODES);
        StringBuilder sb = new StringBuilder();
        // The enum defaults apply only when the property is absent or empty. If it is set but
        // every entry is invalid, the map stays empty and no code is retriable.
        if (rtecodesStr != null && !rtecodesStr.isEmpty()) {
            for (String s : rtecodesStr.split(",")) {
                try {
                    // Entries are trimmed, so spaces after commas are allowed. Negative numbers
                    // parse and are accepted, and a repeated code just overwrites the same key.
                    long retrycode = Long.parseLong(s.trim());
                    // Zero goes through the same catch as unparsable text, so it is logged and
                    // skipped.
                    if (retrycode == 0) {
                        throw new NumberFormatException("0 is not an error code!");
                    }
                    // Configured codes get an empty description; only the enum path stores
                    // descriptions.
                    retrycodes.put(Long.valueOf(retrycode), "");
                    sb.append(s.trim());
                    sb.append(",");
                } catch (NumberFormatException e) {
                    // log and move on.
                    logger.warn("Ignoring invalid return code\"", s, "\", cannot add to the list of retriable error retrun codes");
                }
            }
        } else {
            // no retry codes from the system property were used,
            // use the retry codes from the enum
            for (RetriableErrorcodes c : RetriableErrorcodes.values()) {
                retrycodes.put(Long.valueOf(c.getErrorcode()), c.getDescription());
                sb.append(c.getErrorcode());
                sb.append(",");
            }
            logger.info("Transports configured to throw RetriableTransportExceptions for return codes [",
                    sb.toString(), "]");
        }

    }

    /** connection configuration. */
    private ConnectionConfig config;

    private static KeyManager[] createKeyManagers(
            final KeyStore keystore, final String password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {

        // The key password is separate from the keystore password used for loading. A null
        // password is passed on as a null char array.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keystore, password != null ? password.toCharArray() : null);
        return factory.getKeyManagers();
    }

    public static SSLContext createSSLContext(ConnectionConfig config)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        // Reads key store, trust store and both passwords from the config; a null config throws
        // NullPointerException.
        return createSSLContext(config.getSslKeyStore(), config.getSslKeyStorePassword(), config.getSslKeyPassword(),
                config.getSslTrustStore(), config.getSslTrustStorePassword());
    }

    public static SSLContext createSSLContext(String keystore, String keystorePassword, String keyPassword,
                                              String truststore, String truststorePassword)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyManager[] keymanagers = null;
        TrustManager[] trustmanagers = null;

        // A null path yields a null KeyStore, which is handed to the factories as is.
        KeyStore ks = loadKeystore(keystore, keystorePassword);
        KeyStore ts = loadKeystore(truststore, truststorePassword);

        keymanagers = createKeyManagers(ks, keyPassword);
        trustmanagers = createTrustManagers(ts);
        SSLContext ctx = SSLContext.getInstance("SSL");

        // A null SecureRandom makes the context use the default source of randomness.
        ctx.init(keymanagers, trustmanagers, null);
        logger.debug("New SSL context created");

        return ctx;
    }

    private static TrustManager[] createTrustManagers(final KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With a null KeyStore the factory falls back to the platform's default trust store.
        factory.init(keystore);
        return factory.getTrustManagers();
    }

    private static KeyStore loadKeystore(final String keystore, final String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore ks = null;
        // Returns null without touching the file system when no path is given. A missing file
        // throws from the FileInputStream constructor.
        if (keystore != null) {
            File file = new File(keystore);
            if (logger.logsDebug()) {
                logger.debug("loading keystore", keystore, file.getAbsolutePath());
            }
            FileInputStream fis = new FileInputStream(file);
            // Uses the platform default keystore type, so the file must be in that format.
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // With a null password the store is loaded without integrity checking.
            ks.load(fis, password != null ? password.toCharArray() : null);
            fis.close();
            if (logger.logsDebug()) {
                logger.debug("loading keystore", keystore, "successful");
            }
        }
        return ks;
    }

    /**
     * Helper method that returns the corresponding Response class of a Message
     *
     * @param <M>
     *            message class
     * @param <R>
     *            response class
     * @param msg
     *            the message object
     * @return the corresponding Response Class of the given Message, or null if none is found
     */
    @SuppressWarnings("unchecked")
    protected <M extends Message<R>, R extends Response> Class<R> getResponseClass(M msg) {
        String name = msg.getClass().getName();
        // The last seven characters, the length of "Message", are cut by length only, without
        // checking the suffix. For example, com.x.FooMessage becomes com.x.FooResponse. A name
        // shorter than seven characters throws StringIndexOutOfBoundsException.
        name = name.substring(0, name.length() - 7);
        //responses have always the same name and package as the corresponding messages class
        //plus suffix "Response"
        try {
            // A missing class leads to null without logging.
            return (Class<R>) Class.forName(name + "Response");
        } catch (ClassNotFoundException e) {
            // no matching response class
        } catch (ClassCastException e) {
            logger.error(e);
        }
        return null;
    }

    @Override
    public abstract void closeConnection();

    public ConnectionConfig getConfig() {
        return config;
    }

    @Override
    public void initialize(ConnectionConfig conf) throws TransportException {
        // Only stores the config; nothing is opened or checked here.
        setConfig(conf);
    }

    @Override
    public abstract <M extends Message<R>, R extends Response> R sendMessage(M msg, MessageValidator mval)
            throws TransportException, FormatException;

    /**
     * Sets the config.
     *
     * @param config
     *            {@link #config}
     */
    public void setConfig(ConnectionConfig config) {
        this.config = config;
    }
    @Override
    public abstract boolean validateConnection();

}
