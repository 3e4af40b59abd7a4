/*
 * Holds the process-wide configuration, read once from an XML file into a static instance.
 * initializeConfig must run first: it checks the file, unmarshals it with JAXB over a StAX reader,
 * and builds the pool, connection, file and provider-group settings from the bound objects.
 * getInstance then only returns that instance, and throws ConfigException until it exists. A
 * second initialization is refused, so the configuration cannot be replaced at runtime.
 */
package com.rendalix.spi.config;

import com.rendalix.log.Logger;
import com.rendalix.spi.transport.TransportPool;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SPIConfig {

    /**
     * Set only by initializeConfig after a complete, successful build. It stays null when any step
     * fails, so a failed attempt can be retried.
     */
    private static SPIConfig config = null;
    protected static final Logger logger = Logger.getLogger(SPIConfig.class);
    private final ConnectionConfig connection;

    private final FileConfig fileConfig;
    private final PoolConfig poolConfig;
    private final List<ProviderGroupConfig> providerGroup;

    public static SPIConfig getInstance() throws ConfigException {
        if (config == null) {
            throw new ConfigException("Configuration not initialized, please use initializeConfig(cfgFile)");
        }
        return config;
    }

    /**
     * Synchronized, like the String overload, on the class lock, so two threads cannot both pass
     * the null check. IO, JAXB and XML stream errors are logged and rethrown as ConfigException; a
     * ConfigException from building the settings passes through unchanged. The reader is closed by
     * try-with-resources on every path.
     */
    public static synchronized SPIConfig initializeConfig(File cfgFile) throws ConfigException {
        if (config != null) {
            throw new ConfigException("Configuration already initialized, can't initialize twice");
        }
        logger.info("initialize AFS SPI (Version:", TransportPool.getVersion(), ") with config from ",
                (cfgFile == null ? "NULL" : cfgFile.getAbsolutePath()));
        if (cfgFile == null) {
            throw new ConfigException("Configuration File not provided");
        }
        // Rejects a path that does not exist or that points to a directory before any reading
        // starts.
        if (!cfgFile.exists() || !cfgFile.isFile()) {
            throw new ConfigException("Configuration file can't be found: " + cfgFile.getAbsolutePath());
        }
        
        try (FileReader reader = new FileReader(cfgFile)) {
            JAXBContext context = JAXBContext.newInstance(SPIConfigJaxB.class);
            Unmarshaller um = context.createUnmarshaller();
            // DTDs and external entities are not resolved while reading the configuration
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // The document is unmarshalled from this stream reader rather than the raw FileReader,
            // which is what applies the two settings above.
            XMLStreamReader xsr = xif.createXMLStreamReader(reader);
            SPIConfigJaxB configJaxB = (SPIConfigJaxB) um.unmarshal(xsr);
            // Assigned only after the constructor returns, so a partly built configuration is
            // never published.
            config = new SPIConfig(configJaxB);
        } catch (IOException e) {
            logger.error(e);
            throw new ConfigException(e);
        } catch (JAXBException e) {
            logger.error(e);
            throw new ConfigException(e);
        } catch (XMLStreamException e) {
            logger.error(e);
            throw new ConfigException(e);
        }
        return config;
    }

    /**
     * Converts the path to a File and delegates. Calling the other synchronized overload from here
     * is allowed because the thread already holds the same reentrant class lock.
     */
    public static synchronized SPIConfig initializeConfig(String pathToCfgFile) throws ConfigException {
        if (config != null) {
            throw new ConfigException("Configuration already initialized, can't initialize twice");
        }
        File cfgFile = new File(pathToCfgFile);
        return initializeConfig(cfgFile);
    }

    public static boolean isInitialized() {
        return config != null;
    }

    @SuppressWarnings("unused")
    private SPIConfig() {
        throw new AssertionError("Suppress public constructor");
    }

    private SPIConfig(SPIConfigJaxB config) throws ConfigException {
        // Missing sections become null fields, so callers of getPoolConfig, getConnection and
        // getFileConfig must handle null. Provider groups are built in list order, and a
        // ConfigException from any group aborts the whole configuration.
        this.poolConfig = config.getPoolConfig() == null ? null : new PoolConfig(config.getPoolConfig());
        this.connection = config.getConnection() == null ? null : new ConnectionConfig(config.getConnection());
        this.fileConfig = config.getFileConfig() == null ? null : new FileConfig(config.getFileConfig());

        this.providerGroup = new ArrayList<ProviderGroupConfig>();
        for (ProviderGroupConfigJaxB grp : config.getProviderGroup()) {
            ProviderGroupConfig g = new ProviderGroupConfig(grp);
            providerGroup.add(g);
        }
    }

    public ConnectionConfig getConnection() {
        return connection;
    }

    public PoolConfig getPoolConfig() {
        return poolConfig;
    }

    public List<ProviderGroupConfig> getProviderGroup() {
        return new ArrayList<ProviderGroupConfig>(providerGroup);
    }

    public FileConfig getFileConfig() {
        return fileConfig;
    }

}
