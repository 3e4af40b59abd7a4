package com.rendalix.spi.transport;

/**
 * Implemented to provide an ability to say whether the provider identified
 * by a {@link PoolKey} is valid.
 */
public interface ProviderValidator {
    /**
     * Returns whether the provider for this key may be used.
     */
    public boolean isValid(PoolKey provider);
}
