/*
 * Builds a Transport by loading the class named in a ProviderConfig through reflection, creating
 * it with its no-argument constructor and initializing it with the provider's ConnectionConfig
 * before handing it back. Failures in loading, the type check or construction all surface as
 * TransportException, and the reflection failures are logged first.
 */
package com.rendalix.spi.transport;

import com.rendalix.log.Logger;
import com.rendalix.spi.config.ConnectionConfig;
import com.rendalix.spi.config.ProviderConfig;

class TransportFactory {
    // Logger
    protected static final transient Logger logger = Logger.getLogger(TransportFactory.class);

    /**
     * Throwing here keeps the class from being instantiated even through reflection, so it only
     * serves its static factory method.
     */
    private TransportFactory() {
    	throw new AssertionError();
    }
    
    /**
     * Loads and prepares a new Transport using a given ProviderConfig.
     * The returned Transport has been initialized.
     * 
     * @param provider ProviderConfig
     * @return Transport
     * @throws TransportException
     */
    public static Transport newTransport(ProviderConfig provider) throws TransportException {
        Transport transport = null;
        // The connection config is read before any class loading, so a null provider fails here
        // with a NullPointerException.
        ConnectionConfig connConf = provider.getConnection();
        
            // create Custom Transport
            String transportClass = provider.getTransportClassName();
            try {
                Class<?> t = Class.forName(transportClass);
                // Checking assignability before the cast turns a class that is not a Transport
                // into a TransportException instead of a ClassCastException.
                if(Transport.class.isAssignableFrom(t)) {
                    // This needs an accessible no-argument constructor; an abstract class or
                    // interface gives InstantiationException, which is caught below.
                    transport = (Transport) t.newInstance();
                } else {
                    throw new TransportException(transportClass +
                            " does not implement com.rendalix.spi.transport.Transport!");
                }
            } catch(ClassNotFoundException e) {
                logger.error(e);
                throw new TransportException("Loading Custom Transport Class "+
                        transportClass+" failed", e);
            } catch(SecurityException e) {
                logger.error(e);
                throw new TransportException("Loading Custom Transport Class "+
                        transportClass+" failed", e);
            } catch(IllegalArgumentException e) {
                logger.error(e);
                throw new TransportException("Loading Custom Transport Class "+
                        transportClass+" failed", e);
            } catch (InstantiationException e) {
                logger.error(e);
                throw new TransportException("Loading Custom Transport Class "+
                        transportClass+" failed", e);
            } catch (IllegalAccessException e) {
                logger.error(e);
                throw new TransportException("Loading Custom Transport Class "+
                        transportClass+" failed", e);
            }
        
        // Every failure path above throws, so transport is non-null here and callers only ever
        // receive an initialized instance.
        transport.initialize(connConf); 
        return transport;
    }
}
