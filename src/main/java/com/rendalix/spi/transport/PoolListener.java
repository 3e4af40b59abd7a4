package com.rendalix.spi.transport;

import java.util.Set;

/**
 * Callbacks for pool state changes. PrimaryProviderGroupSwitchbackThread implements all four but
 * acts only on onProviderGroupStatusChanged.
 */
public interface PoolListener {
    public void onProviderGroupStatusChanged(
            String providerGroupId, boolean isActive);

    public void onProviderStatusChanged(
            PoolKey provider, boolean isAvailable);

    /**
     * @param provider
     * @param affectedApplications
     *            A {@link Set} of {@link String}s containg the ids of all
     *            affected applications
     * @param forcedGroupSwitch
     */
    public void onProviderSwitched(
            PoolKey provider,
            Set<String> affectedApplications,
            boolean forcedGroupSwitch);

    public void onNewProviderForApplication(
            String applicationId, PoolKey newProvider);
}
