/*
 * Builds the resolved form of a provider group: an upper-cased id, the primary flag, a
 * ProviderConfig for each provider entry, and the set of application names offered by any of those
 * providers. The id is assigned before the providers are built, because each ProviderConfig reads
 * it from this object for its own PoolKey. Getters return copies.
 */
package com.rendalix.spi.config;

import com.rendalix.spi.transport.PoolKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProviderGroupConfig {
    private final String id;
    private final boolean primary;
    private final PoolKey poolKey;
    private final List<ProviderConfig> provider;
    private final Set<String> applications;

    @SuppressWarnings("unused")
    private ProviderGroupConfig() {
        throw new AssertionError("Suppress public constructor");
    }

    ProviderGroupConfig(ProviderGroupConfigJaxB config) throws ConfigException {
        this.id = config.getId().toUpperCase();
        this.provider = new ArrayList<ProviderConfig>();
        // Passes this while it is still under construction; ProviderConfig's constructor uses only
        // getId(), which is why id is set first.
        for (ProviderConfigJaxB p : config.getProvider()) {
            provider.add(new ProviderConfig(p, this));
        }
        // An absent primary attribute arrives as null and counts as false.
        if (config.isPrimary() != null && config.isPrimary()) {
            this.primary = true;
        } else {
            this.primary = false;
        }
        // Union of application names across all providers. The set drops exact duplicates, but
        // names that differ only in case are kept separately.
        this.applications = new HashSet<String>();
        for(ProviderConfig p: this.provider){
            for(ApplicationConfig application : p.getApplications()){
                applications.add(application.getName());
            }
        }
        // Group-level key built with a null provider id, unlike the provider keys, which carry the
        // provider's id.
        this.poolKey = new PoolKey(getId(), null);
    }

    public PoolKey getPoolKey() {
        return poolKey;
    }

    public String getId() {
        return id;
    }

    public boolean isPrimary() {
        return primary;
    }

    public List<ProviderConfig> getProviderList() {
        return new ArrayList<ProviderConfig>(provider);
    }

    /**
     * Exact, case-sensitive match on the set, unlike ProviderConfig.hasApplication, which ignores
     * case.
     */
    public boolean hasApplication(String application) {
        return getApplications().contains(application);
    }

    public Set<String> getApplications() {
        return new HashSet<String>(applications);
    }

    @Override
    public String toString() {
        return poolKey.toString();
    }
}
