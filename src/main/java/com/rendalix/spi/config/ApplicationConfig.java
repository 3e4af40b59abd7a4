package com.rendalix.spi.config;

import com.rendalix.log.Logger;

/**
 * Holds the name of an application from the configuration.
 */
public class ApplicationConfig {
	protected static final transient Logger logger = Logger.getLogger(ApplicationConfig.class);
    private final String name;

    public enum ApplicationType {
        BASE, AFS, AFSUI, OLIVA, OVAS, OVASUI, BCOS, GMD, SAM, ABE, PGW, PGWUI, GERT;
    }

    /**
     * Matches the configured name against ApplicationType without regard to case and keeps an
     * unknown name as given. Either way the stored name is upper case, so "afsUi" becomes "AFSUI".
     */
    ApplicationConfig(ApplicationConfigJaxB config) {
		String appName = null;
    	
    	for (ApplicationType t : ApplicationType.values()) {
			if (t.toString().equalsIgnoreCase(config.getName())) {
				appName = t.toString();
			}
		}
    	
    	if (appName == null) {
    		// invalid application
    		logger.debug("Possible Unsupported Application ", config.getName());
    		// set to use app name specified in config
    		appName = config.getName();
    	}
    	
        this.name = appName.toUpperCase();
    }

    @SuppressWarnings("unused")
    private ApplicationConfig() {
        // Throws, so instances only come from the package-private constructor that takes the JAXB
        // section.
        throw new AssertionError("Suppress public constructor");
    }

    /**
     * @return the application name in upper case
     */
    public String getName() {
		return this.name;
    }
}
