/*
 * Root JAXB binding for the configuration document. It holds the connection, file and pool
 * sections and the list of provider groups that SPIConfig turns into its resolved form.
 */
package com.rendalix.spi.config;

import com.rendalix.log.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "spiconfig", namespace = "http://www.arvatofinance.com/")
class SPIConfigJaxB {

    /**
     * JAXB creates instances through this no-argument constructor, so it must stay even though it
     * is private.
     */
    @SuppressWarnings("unused")
    private SPIConfigJaxB() {
    };

    private static SPIConfigJaxB config = null;
    protected static final Logger logger = Logger.getLogger("Config");
    private ConnectionConfigJaxB connection;

    private FileConfigJaxB fileConfig;

    /**
     * Starts with a fresh PoolConfigJaxB, so a document without a pool section still yields a pool
     * configuration with that class's own defaults. SPIConfig gets a null pool configuration only
     * after an explicit setPoolConfig(null).
     */
    private PoolConfigJaxB poolConfig = new PoolConfigJaxB();

    private List<ProviderGroupConfigJaxB> providerGroup;

    public ConnectionConfigJaxB getConnection() {
        return connection;
    }

    public PoolConfigJaxB getPoolConfig() {
        return poolConfig;
    }

    /**
     * Created lazily, so SPIConfig can iterate it even when the document declares no provider
     * group.
     */
    public List<ProviderGroupConfigJaxB> getProviderGroup() {
        if (providerGroup == null) {
            providerGroup = new ArrayList<ProviderGroupConfigJaxB>();
        }
        return providerGroup;
    }

    public void setConnection(ConnectionConfigJaxB connection) {
        this.connection = connection;
    }

    public void setPoolConfig(PoolConfigJaxB poolConfig) {
        this.poolConfig = poolConfig;
    }

    public void setProviderGroup(List<ProviderGroupConfigJaxB> providerGroup) {
        this.providerGroup = providerGroup;
    }

    public void setFileConfig(FileConfigJaxB fileConfig) {
        this.fileConfig = fileConfig;
    }

    public FileConfigJaxB getFileConfig() {
        return fileConfig;
    }
}
