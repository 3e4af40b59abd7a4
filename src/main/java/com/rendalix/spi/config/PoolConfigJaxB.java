package com.rendalix.spi.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Bean that JAXB fills from the poolConfig element. Every element may be left out; its field then
 * keeps the default given here, so an empty or missing element gives a working pool. The element
 * names are the field names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class PoolConfigJaxB {
	private boolean lifo = true;
	private int maxActive = 8;
	private int maxIdle = 8;
	/** -1: no limit */
	private int maxTotal = -1;
	/** -1: wait without limit when the pool is exhausted */
	private int maxWait = -1;
	private int minEvictableIdleTimeMillis = 1800000;
	private int minIdle = 0;
	private int numTestsPerEvictionRun = 3;
	/** the pool drops a transport whose connection is no longer usable before handing it out */
	private boolean testOnBorrow = true;
	private boolean testOnReturn = false;
	private boolean testWhileIdle = false;
	/** -1: no eviction runs */
	private int timeBetweenEvictionRunsMillis = -1;
	/** 1: block when the pool is exhausted */
	private byte whenExhaustedAction = 1;
	/** ms to wait before applications are switched to another provider group */
	private int timeWaitBetweenGroupSwitch = 5000;
	/** ms an application stays on another group before it is switched back to the primary one */
	private int minProviderGroupUseTime = 60000;
	/** ms between the checks of a thread waiting to switch back to the primary group */
	private long primaryLoopingSleepTime = 10000;

	public PoolConfigJaxB() {
	}

	public boolean isLifo() {
		return lifo;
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

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	public int getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public byte getWhenExhaustedAction() {
		return whenExhaustedAction;
	}

	public int getTimeWaitBetweenGroupSwitch() {
		return timeWaitBetweenGroupSwitch;
	}

	public int getMinProviderGroupUseTime() {
		return minProviderGroupUseTime;
	}

	public long getPrimaryLoopingSleepTime() {
		return primaryLoopingSleepTime;
	}
}
