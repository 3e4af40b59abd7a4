/*
 * Holds the object pool settings from the XML configuration as a read-only snapshot. Values enter
 * only through the package-private constructor, which copies each one from a PoolConfigJaxB, and
 * leave only through getters; there are no setters. To add a setting, add the field, copy it in
 * the constructor and add a getter.
 */
package com.rendalix.spi.config;

public class PoolConfig {
    private int timeWaitBetweenGroupSwitch;
    private final boolean lifo;
    private final int maxActive;
    private final int maxIdle;
    private final int maxTotal;
    private final int maxWait;
    private final int minEvictableIdleTimeMillis;
    private final int minIdle;
    private final int numTestsPerEvictionRun;
    private final boolean testOnBorrow;
    private final boolean testOnReturn;
    private final boolean testWhileIdle;
    private final int timeBetweenEvictionRunsMillis;
    private final byte whenExhaustedAction;
    private final int minProviderGroupUseTime;
    private final long primaryLoopingSleepTime;

    @SuppressWarnings("unused")
    private PoolConfig() {
        throw new AssertionError("Suppress public constructor");
    }

    /**
     * Copies every value unchanged and checks no ranges, so defaults and any validation are
     * whatever PoolConfigJaxB supplies. A null config fails with NullPointerException on the first
     * read. SPIConfig calls this only when the parsed document has a pool section.
     */
    PoolConfig(PoolConfigJaxB config) {
        this.lifo = config.isLifo();
        this.maxActive = config.getMaxActive();
        this.maxIdle = config.getMaxIdle();
        this.maxTotal = config.getMaxTotal();
        this.maxWait = config.getMaxWait();
        this.minEvictableIdleTimeMillis = config.getMinEvictableIdleTimeMillis();
        this.minIdle = config.getMinIdle();
        this.numTestsPerEvictionRun = config.getNumTestsPerEvictionRun();
        this.testOnBorrow = config.isTestOnBorrow();
        this.testOnReturn = config.isTestOnReturn();
        this.testWhileIdle = config.isTestWhileIdle();
        this.timeBetweenEvictionRunsMillis = config.getTimeBetweenEvictionRunsMillis();
        this.whenExhaustedAction = config.getWhenExhaustedAction();
        this.timeWaitBetweenGroupSwitch = config.getTimeWaitBetweenGroupSwitch();
        this.minProviderGroupUseTime = config.getMinProviderGroupUseTime();
        this.primaryLoopingSleepTime = config.getPrimaryLoopingSleepTime();
    }

    public long getPrimaryLoopingSleepTime() {
        return primaryLoopingSleepTime;
    }
    
    public int getMaxActive() {
        return maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public int getMaxWait() {
        return maxWait;
    }

    public int getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }

    public int getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public byte getWhenExhaustedAction() {
        return whenExhaustedAction;
    }

    public boolean isLifo() {
        return lifo;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public int getTimeWaitBetweenGroupSwitch() {
        return timeWaitBetweenGroupSwitch;
    }

    public int getMinProviderGroupUseTime() {
        return minProviderGroupUseTime;
    }
}
