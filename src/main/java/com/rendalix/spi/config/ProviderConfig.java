/*
 * Turns one parsed provider entry into its resolved form: the applications, the connection
 * settings, the transport class name, the validator class name, and an upper-cased id that is
 * combined with the owning group's id into a PoolKey. The constructor resolves transport aliases
 * and rejects a missing validator class name. getProviderValidator later loads that validator by
 * reflection on every call and falls back to AgoProviderValidator when it cannot. Applications are
 * looked up by name ignoring case, and the list getter hands out copies.
 */
package com.rendalix.spi.config;

import com.rendalix.log.Logger;
import com.rendalix.spi.transport.AgoProviderValidator;
import com.rendalix.spi.transport.HttpPlainTransport;
import com.rendalix.spi.transport.PlainTransport;
import com.rendalix.spi.transport.PoolKey;
import com.rendalix.spi.transport.ProviderValidator;
import com.rendalix.spi.transport.SOAPTransport;

import java.util.ArrayList;
import java.util.List;

public class ProviderConfig {
    static protected final transient Logger logger = Logger.getLogger(ProviderConfig.class);

    /**
     * Maps the short transport names accepted in configuration to the fully qualified class name
     * of the matching transport. The constructor compares the configured value with each
     * constant's name, ignoring case.
     */
    public enum TransportType {
        PLAIN(PlainTransport.class), SOAP(SOAPTransport.class), PLAIN_HTTP(HttpPlainTransport.class);

        private final String transportClassName;

        private TransportType(Class<?> transportClass) {
            this.transportClassName = transportClass.getName();
        }

        public String getClassName() {
            return transportClassName;
        }
    }

    /**
     * DEFAULT and AGO both resolve to AgoProviderValidator. DEFAULT's class name is also the
     * starting value of the validator field in ProviderConfigJaxB.
     */
    public enum ProviderValidatorType {
        DEFAULT(AgoProviderValidator.class), AGO(AgoProviderValidator.class), ;
        private final String validatorClassName;

        private ProviderValidatorType(Class validatorClass) {
            this.validatorClassName = validatorClass.getName();
        }

        public String getClassName() {
            return validatorClassName;
        }
    }

    private final PoolKey poolKey;
    private final List<ApplicationConfig> applications;
    private final ConnectionConfig connection;
    private final String transportClassName;
    private final String providerValidatorClassName;
    private final String id;

    @SuppressWarnings("unused")
    private ProviderConfig() {
        throw new AssertionError("Suppress public constructor");
    }

    /**
     * The group must already have its id set, because the PoolKey is built from group.getId();
     * ProviderGroupConfig assigns its id before calling this. Throws ConfigException when the
     * validator class name is null or blank.
     */
    ProviderConfig(ProviderConfigJaxB config, ProviderGroupConfig group) throws ConfigException {
        this.applications = new ArrayList<ApplicationConfig>();
        for (ApplicationConfigJaxB a : config.getApplications()) {
            applications.add(new ApplicationConfig(a));
        }

        String transportClass = config.getTransportMethod();

        // Alias resolution: a value such as "plain_http" matches PLAIN_HTTP and becomes
        // HttpPlainTransport's class name. A value that matches no constant, such as a fully
        // qualified class name, is kept unchanged.
        for (TransportType t : TransportType.values()) {
            if (t.toString().equalsIgnoreCase(transportClass)) {
                transportClass = t.getClassName();
            }
        }
        this.transportClassName = transportClass;
        // A null value, or one made only of whitespace such as "  ", ends construction with
        // ConfigException whose message says which case it was. Otherwise the trimmed name is
        // stored.
        if (config.getProviderValidatorClass() != null && !config.getProviderValidatorClass().trim().isEmpty()) {
            if (config.getProviderValidatorClass().trim().isEmpty()) {
                this.providerValidatorClassName = ProviderValidatorType.DEFAULT.getClassName();
            } else {
                this.providerValidatorClassName = config.getProviderValidatorClass().trim();
            }
        } else {
            throw new ConfigException("Illegal Validator Class! Given Classname is "
                    + (config.getProviderValidatorClass() == null ? "null" : "empty"));
        }
        this.connection = new ConnectionConfig(config.getConnection());
        // Upper-casing means "prov1" and "PROV1" give the same id in the PoolKey.
        this.id = config.getId().toUpperCase();
        this.poolKey = new PoolKey(group.getId(), id);

    }

    /**
     * Loads the class by name and creates a new instance on each call, so callers never share a
     * validator object. A class that cannot be found, does not implement ProviderValidator, or
     * cannot be instantiated is logged and replaced by a new AgoProviderValidator, so a wrong name
     * falls back to the default instead of throwing.
     */
    public ProviderValidator getProviderValidator() {
        ProviderValidator validator = null;
        try {
            Class<?> t = Class.forName(providerValidatorClassName);
            if (ProviderValidator.class.isAssignableFrom(t)) {
                validator = (ProviderValidator) t.newInstance();
            } else {
                logger.error(providerValidatorClassName + " does not implement" + " com.rendalix.spi.transport.ProvidorValidator!"
                        + " Using default AGO Validator");
                validator = new AgoProviderValidator();
            }
        } catch (ClassNotFoundException e) {
            logger.error(e);
            logger.error("Using default Ago Provider Validator instead of configured one!");
            validator = new AgoProviderValidator();
        } catch (InstantiationException e) {
            logger.error(e);
            logger.error("Using default Ago Provider Validator instead of configured one!");
            validator = new AgoProviderValidator();
        } catch (IllegalAccessException e) {
            logger.error(e);
            logger.error("Using default Ago Provider Validator instead of configured one!");
            validator = new AgoProviderValidator();
        }
        if (validator == null) {
            logger.warn("No validator instanciated, using default AGO provider validator");
            validator = new AgoProviderValidator();
        }
        return validator;
    }

    public String getTransportClassName() {
        return transportClassName;
    }

    /**
     * Matches names ignoring case and returns the first hit. Unlike hasApplication, an unknown
     * name throws IllegalArgumentException, so callers that are unsure should check hasApplication
     * first.
     */
    public ApplicationConfig getApplicationConfig(String application) {
        for (ApplicationConfig c : applications) {
            if (c.getName().equalsIgnoreCase(application)) {
                return c;
            }
        }
        throw new IllegalArgumentException("Application not supported by this provider");
    }

    /**
     * Returns a new list on each call; adding or removing entries does not change this provider,
     * but the ApplicationConfig objects themselves are shared.
     */
    public List<ApplicationConfig> getApplications() {
        return new ArrayList<ApplicationConfig>(applications);
    }

    public ConnectionConfig getConnection() {
        return connection;
    }

    public String getId() {
        return id;
    }

    public PoolKey getPoolKey() {
        return poolKey;
    }

    public boolean hasApplication(String application) {
        for (ApplicationConfig a : getApplications()) {
            if (a.getName().equalsIgnoreCase(application)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return poolKey.toString();
    }

}
