/*
 * Keeps one process-wide pool of Transport connections keyed by PoolKey, which holds a group ID
 * and a provider ID, on top of a commons-pool GenericKeyedObjectPool whose factory builds
 * TransportContainer objects from provider config. Callers borrow by application name.
 * getActiveProviderPoolKey picks the first valid provider in the first valid group, following the
 * order of providerGroups, and caches that choice. Provider and group validity sit in maps where
 * an absent entry means valid, and setProviderValid cascades into setProviderGroupValid. That
 * cascade can reorder groups, stamp invalidation times and schedule a delayed switch back to a
 * primary group, while switchProvider moves or clears application mappings. getInstance builds the
 * pool, and the constructor loads config and starts the validation thread.
 */
package com.rendalix.spi.transport;

import com.rendalix.log.Logger;
import com.rendalix.spi.config.ApplicationConfig;
import com.rendalix.spi.config.ConfigException;
import com.rendalix.spi.config.PoolConfig;
import com.rendalix.spi.config.ProviderConfig;
import com.rendalix.spi.config.ProviderGroupConfig;
import com.rendalix.spi.config.SPIConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class TransportPool {

	/**
	 * Singleton built lazily by getInstance; shutDownPool sets it back to null so the next
	 * getInstance builds a fresh pool.
	 */
	private static TransportPool transportPool;

	protected final static transient Logger logger = Logger
			.getLogger(TransportPool.class);

	/**
	 * Search order for group lookups. The move methods swap in a new list instead of editing this
	 * one, so a loop already iterating keeps seeing the old order.
	 */
	private List<ProviderGroupConfig> providerGroups = new ArrayList<ProviderGroupConfig>();

	/**
	 * Copied on each change, so that a notification thread iterates a snapshot while listeners
	 * are added or removed.
	 */
	private transient Collection<PoolListener> poolListener = new CopyOnWriteArrayList<PoolListener>();

	/**
	 * Cache from upper-case application name to the provider it currently uses. An absent entry
	 * makes the next lookup search providerGroups again, which is how switchProvider sends an
	 * application elsewhere.
	 */
	private ConcurrentMap<String, PoolKey> activePoolForApplication;

	/**
	 * Time a provider or group was last marked invalid. Group entries are read by
	 * setPrimaryProviderGroupActive to compute the remaining switch-back wait, and getPoolStatus
	 * prints both kinds.
	 */
	private ConcurrentMap<PoolKey, Date> poolObjectInvalidationTimes;

	/**
	 * At most one switch-back thread per primary group key; an entry is replaced only once its
	 * thread is done or stopped.
	 */
	private ConcurrentMap<PoolKey, PrimaryProviderGroupSwitchbackThread> primaryProviderGroupSwitchbackThreads;

	private final GenericKeyedObjectPool internalPool;

	private PoolValidationThread poolValidator;

	public List<ProviderGroupConfig> getProviderGroups() {
		// A copy, so callers cannot reorder the live search list.
		return new ArrayList<ProviderGroupConfig>(providerGroups);
	}

	protected GenericKeyedObjectPool getInternalPool() {
		return internalPool;
	}

	private PoolConfig poolConfig = null;

	/**
	 * initConfig runs before the validation thread starts, so the group list and the maps it
	 * creates exist before that thread, which is handed this pool, begins.
	 */
	private TransportPool(final PoolConfig conf) throws TransportException {
		poolConfig = conf;
		internalPool = new GenericKeyedObjectPool(null, conf.getMaxActive(),
				conf.getWhenExhaustedAction(), conf.getMaxWait(), conf
						.getMaxIdle(), conf.getMaxTotal(), conf
						.isTestOnBorrow(), conf.isTestOnReturn(), conf
						.getTimeBetweenEvictionRunsMillis(), conf
						.getNumTestsPerEvictionRun(), conf
						.getMinEvictableIdleTimeMillis(), conf
						.isTestWhileIdle());

		// The pool cannot create Transports until this factory is set.
		internalPool.setFactory(new ObjectFactory());
		initConfig();

		poolValidator = new PoolValidationThread(this);
		poolValidator.start();

	}

	/**
	 * Group validity keyed by group ID alone. A group never reported is treated as valid.
	 */
	private final ConcurrentMap<String, Boolean> providerGroupStatus = new ConcurrentHashMap<String, Boolean>();

	@Deprecated
	public synchronized boolean isProviderGroupValid(final String providerGrpId) {
		// Only the group ID of the key is read, so the provider ID can be null.
		return isProviderGroupValid(new PoolKey(providerGrpId, null));
	}

	public synchronized boolean isProviderGroupValid(final PoolKey poolKey) {
		// A missing entry means no status was ever reported, which counts as valid.
		Boolean b = providerGroupStatus.get(poolKey.getGroupID());
		if (b == null) {
			return true;
		}
		return b;
	}

	public static final String getVersion() {
		return "1.06.001";
	}

	public synchronized void addPoolListener(final PoolListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
					"NULL is not a valid Pool Listener");
		}
		poolListener.add(listener);
	}

	public synchronized boolean removePoolListener(final PoolListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
					"NULL is not a valid Pool Listener");
		}
		return poolListener.remove(listener);
	}

	/**
	 * Each notify method delivers on a new thread, so listener callbacks run outside the pool lock
	 * that the callers hold. An exception from one listener ends that thread and skips the
	 * listeners after it.
	 */
	private void notifyProviderGroupStatusChanged(final PoolKey poolKey,
			final boolean newStatus) {

		new Thread() {
			@Override
			public void run() {
				// Locking the list object makes deliveries from separate notify calls run one at a
				// time. The order between those threads is still not fixed.
				synchronized (poolListener) {
					Iterator<PoolListener> i = poolListener.iterator();
					while (i.hasNext()) {
						i.next().onProviderGroupStatusChanged(
								poolKey.getGroupID(), newStatus);
					}
				}
			}

		}.start();

	}

	private void notifyProviderStatusChanged(final PoolKey provider, final boolean newStatus) {

		new Thread() {
			@Override
			public void run() {

				synchronized (poolListener) {
					Iterator<PoolListener> i = poolListener.iterator();
					while (i.hasNext()) {
						i.next().onProviderStatusChanged(provider, newStatus);
					}
				}
			}

		}.start();

	}

	private void notifyProviderSwitched(final PoolKey provider, final Set<String> affectedApplications,
			final boolean forcedGroupSwitch) {
		new Thread() {
			@Override
			public void run() {
				synchronized (poolListener) {
					Iterator<PoolListener> i = poolListener.iterator();
					while (i.hasNext()) {
						i.next().onProviderSwitched(provider, affectedApplications,
								forcedGroupSwitch);
					}
				}

			}

		}.start();
	}

	private void notifyNewProviderForApplication(final String application,
			final PoolKey newProvider) {
		new Thread() {
			@Override
			public void run() {
				synchronized (poolListener) {
					Iterator<PoolListener> i = poolListener.iterator();
					while (i.hasNext()) {
						i.next().onNewProviderForApplication(application,
								newProvider);
					}
				}

			}

		}.start();
	}

	
	/**
	 * Provider validity keyed by the full PoolKey; a missing entry counts as valid.
	 */
	private final ConcurrentMap<PoolKey, Boolean> providerStatus = new ConcurrentHashMap<PoolKey, Boolean>();

	@Deprecated
	public synchronized boolean isProviderValid(final String providerGroupID,
			final String providerID) {
		return isProviderValid(new PoolKey(providerGroupID, providerID));
	}

	/**
	 * Reports only the cached status set through setProviderValid. It does not contact the
	 * provider.
	 */
	synchronized boolean isProviderValid(final PoolKey poolKey) {
		Boolean b = providerStatus.get(poolKey);
		if (b == null) {
			return true;
		}
		return b;
	}

	/**
	 * Resolving the key may compute and cache a provider and notify listeners. The provider's own
	 * validator then gives a live answer, and any lookup failure yields false.
	 */
	public synchronized boolean isApplicationAvailable(final String application) {
		try {
			PoolKey key = getActiveProviderPoolKey(application.toUpperCase());
			return isProviderAvailable(key);
		} catch (TransportException e) {
			logger.warn(e);
		}
		return false;

	}

	/**
	 * Unlike isProviderValid, this asks the configured ProviderValidator directly instead of
	 * reading providerStatus; an unknown key gives false.
	 */
	public synchronized boolean isProviderAvailable(final PoolKey providerKey) {
		ProviderConfig pc;
		try {
			pc = getProviderConfigFromKey(providerKey);
		} catch (TransportException e) {
			logger.warn(e);
			return false;
		}

		ProviderValidator validator = pc.getProviderValidator();
		return validator.isValid(providerKey);
	}

	@Deprecated
	public synchronized void setProviderGroupValid(final String providerGrpId,
			final boolean isValid) {
		setProviderGroupValid(new PoolKey(providerGrpId, null), isValid);
	}

	/**
	 * Disabling always takes effect, but enabling only happens when every application the group
	 * lists has at least one valid provider in the group. Example: group lists A and B, provider
	 * p1 is valid and serves A, provider p2 is invalid and serves B. The map becomes {A:true,
	 * B:false}, isValid folds to false, and the method returns without changing status.
	 */
	public synchronized void setProviderGroupValid(final PoolKey poolKey, boolean isValid) {

		ProviderGroupConfig pgc;
		try {
			pgc = getProviderGroupConfigFromKey(poolKey);
		} catch (TransportException e) {
			logger.warn("ProviderGroup " + poolKey + "not found", e);
			return;
		}
		if (isValid) {
			// the group is only enabled if every application it serves has a valid provider
			Map<String, Boolean> applicationStatus = new HashMap<String, Boolean>();
			for (String application : pgc.getApplications()) {
				applicationStatus.put(application, false);
			}

			for (ProviderConfig pc : pgc.getProviderList()) {

				if (isProviderValid(pc.getPoolKey())) {
					for (ApplicationConfig application : pc.getApplications()) {
						applicationStatus.put(application.getName(), true);
					}
				}
			}

			StringBuilder sb = new StringBuilder();

			for (String application : applicationStatus.keySet()) {
				// Folds every application's flag into isValid, so a single false disables the
				// enable request.
				isValid &= applicationStatus.get(application);
				sb.append("<"
						+ application
						+ ((applicationStatus.get(application)) ? ":valid>"
								: ":invalid>"));
			}

			if (!isValid) {
				logger
						.info("Not enabling ProviderGroup"
								+ poolKey
								+ " as not all applications are available, Status: "
								+ sb.toString());
				return;
			}

		} else {
			try {
				// A disabled group goes to the end of the search order and is stamped with the
				// time that switch-back timing later measures from.
				moveProviderGroupToLast(poolKey);
				poolObjectInvalidationTimes.put(pgc.getPoolKey(), new Date());
			} catch (TransportException e) {
				logger.warn(e);
			}
		}
		logger
				.debug("Setting Provider Group", poolKey, " to ", isValid);
		// put returns the previous value, so listeners hear only of real changes, including the
		// first report even when it is true.
		Boolean oldValue = providerGroupStatus.put(poolKey.getGroupID(),
				isValid);
		if ((oldValue == null) || (oldValue != isValid)) {
			notifyProviderGroupStatusChanged(poolKey, isValid);
		}

		// A primary group that becomes valid again may be switched back to at once or after a
		// delay.
		if (isValid && pgc.isPrimary()) {
			setPrimaryProviderGroupActive(poolKey);
		}

	}

	/**
	 * Remaining wait = minProviderGroupUseTime + timeWaitBetweenGroupSwitch - time since the group
	 * was invalidated. Example: 60000 + 5000 with the group invalid for 20000 ms gives 45000, so a
	 * switch-back thread is started; invalid for 70000 ms gives -5000, so the switch happens now.
	 */
	private synchronized void setPrimaryProviderGroupActive(
			final PoolKey poolKey) {
		ProviderGroupConfig providerGroup;
		try {
			providerGroup = getProviderGroupConfigFromKey(poolKey);
		} catch (TransportException e) {
			logger.warn("Could not get providergroup fomr poolKey");
			return;
		}

		logger
				.debug("Calulating if SPI should switch back to primary location",
						poolKey);
		// Read under the group's PoolKey, the same key setProviderGroupValid stamps when
		// disabling.
		Date t0 = poolObjectInvalidationTimes.get(poolKey);
		if (t0 == null) {
			// the group was never invalid, so no application has left it
			return;
		}
		Date t2 = new Date();
		long diff = t2.getTime() - t0.getTime();
		long waitTotal = poolConfig.getMinProviderGroupUseTime()
				+ poolConfig.getTimeWaitBetweenGroupSwitch();
		long waitTime = waitTotal - diff;
		logger
				.debug(poolKey, "invalid since", t0, ":", diff,
						"millis");
		if (waitTime <= 0) {
			logger
					.warn(
							"minProviderGroupUseTime elapsed, switching back to primary location",
							poolKey);
			try {
				switchToProviderGroup(poolKey);
			} catch (TransportException e) {
				logger.error("Could not switch back to primary location",
						poolKey);
			}
		} else {
			logger
					.warn(
							"TransportPool need to wait for ",
							waitTime,
							"millis before switching back to primary location",
							providerGroup);

			PrimaryProviderGroupSwitchbackThread thread = primaryProviderGroupSwitchbackThreads
					.get(poolKey);
			// A live thread means a switch-back is already pending, so a second one is not
			// started.
			if ((thread != null) && !thread.isDone() && !thread.isStopped()) {
				logger
						.warn(
								thread,
								"already waiting to switch back to primary location",
								poolKey);
				return;
			}

			// The finished or stopped thread is unregistered before being replaced, so it receives
			// no more events.
			if (thread != null) {
				removePoolListener(thread);
			}
			thread = new PrimaryProviderGroupSwitchbackThread(providerGroup,
					waitTime, poolConfig.getPrimaryLoopingSleepTime());
			primaryProviderGroupSwitchbackThreads.put(poolKey, thread);
			// told when the group goes invalid again, which cancels the switch-back
			addPoolListener(thread);
			thread.start();

		}

	}

	public synchronized void setProviderValid(final PoolKey provider, final boolean isValid) {
		logger.debug("Setting Provider ", provider, " to ", isValid);
        // put returns the previous status, used below to detect a real change.
        Boolean oldValue = providerStatus.put(provider, isValid);
		if (!isValid) {
			logger.debug("Clearing pool for Provider ", provider);
			// clear(key) drops this provider's idle objects, so later borrows cannot get a
			// connection made before the failure.
			getInternalPool().clear(provider);
			poolObjectInvalidationTimes.put(provider, new Date());
		}

		// Only a change, or a first report, notifies and cascades to the group.
		if ((oldValue == null) || (oldValue != isValid)) {
			notifyProviderStatusChanged(provider, isValid);

			try {
				ProviderGroupConfig pgc = getProviderGroupConfigFromKey(provider);
				PoolKey providerGroupPoolKey = pgc.getPoolKey();
				if (isValid) {
					// A request only; setProviderGroupValid may still refuse if some application
					// lacks a valid provider.
					setProviderGroupValid(providerGroupPoolKey, true);
				} else {

					boolean groupIsValid = false;
					// The group stays valid while any one of its providers is still valid; only
					// when none is left is the group disabled.
					for (ProviderConfig pc : pgc.getProviderList()) {
						if (isProviderValid(pc.getPoolKey())) {
							groupIsValid = true;
						}
					}

					if (!groupIsValid) {
						logger.warn("ProviderGroup ", pgc.getId(),
								"found to be invalid");
						setProviderGroupValid(providerGroupPoolKey, false);
					}
				}
			} catch (TransportException te) {
				logger.warn(te);
			}

		}

	}

	/**
	 * Loads config and moves every primary group to the front. Each move puts its group at index
	 * 0, so with primaries P1 then P2 in config order the result starts P2, P1.
	 */
	private synchronized void initConfig() throws TransportException {

		SPIConfig config = null;
		try {

			config = SPIConfig.getInstance();

		} catch (ConfigException e) {
			throw new TransportException(e);
		}

		providerGroups = config.getProviderGroup();

		for (ProviderGroupConfig pgc : config.getProviderGroup()) {
			if (pgc.isPrimary()) {
				if (logger.logsDebug()) {
					logger.debug("Moving primary ProviderGroup", pgc.getPoolKey(),
							" to head of the list");
				}
				moveProviderGroupToFirst(pgc.getPoolKey());
			}
		}

		// Checked after the moves. On an empty list the loop above does nothing.
		if (providerGroups.isEmpty()) {
			throw new TransportException("No Provider configured");
		}

		// These maps are created here, so every lookup and switch depends on initConfig having
		// run.
		activePoolForApplication = new ConcurrentHashMap<String, PoolKey>();
		if (logger.logsDebug()) {
			logger.debug("Available ProviderGroups:");
			for (ProviderGroupConfig c : providerGroups) {
				logger.debug("ProviderGroup: ", 
						c.getPoolKey(), "primary:", c.isPrimary());
			}
		}
		poolObjectInvalidationTimes = new ConcurrentHashMap<PoolKey, Date>();
		primaryProviderGroupSwitchbackThreads = new ConcurrentHashMap<PoolKey, PrimaryProviderGroupSwitchbackThread>();

	}

	/**
	 * Resolves the application's current provider, possibly computing one, then switches away from
	 * that provider.
	 */
	public synchronized void switchProvider(final String application)
			throws TransportException {
		logger.debug("Pool-Switch triggered for application",
				application);
		PoolKey key = getActiveProviderPoolKey(application.toUpperCase());
		switchProvider(key);
	}

	public synchronized void switchProvider(final PoolKey pool) throws TransportException {

		switchProvider(pool, false, false);
	}

	public synchronized void switchProvider(final PoolKey pool, final boolean forceGroupSwitch)
			throws TransportException {
		switchProvider(pool, forceGroupSwitch, false);
	}

	/**
	 * Returns at once if pool is already invalid, which makes repeated calls harmless and ends the
	 * recursion below. Unless keepProviderValid, pool is marked invalid, which may already disable
	 * and demote its group. Each application mapped to pool then either gets another valid
	 * provider in the same group, or loses its mapping so the next lookup searches the other
	 * groups.
	 */
	public synchronized void switchProvider(final PoolKey pool, final boolean forceGroupSwitch,
			final boolean keepProviderValid) throws TransportException {

		logger
				.debug("Switch provider for", pool, "with forceGroupSwitch",
						forceGroupSwitch);
		if (!isProviderValid(pool)) {
			return;
		}

		ProviderGroupConfig pgc = getProviderGroupConfigFromKey(pool);
		if (!keepProviderValid) {
			// This can cascade through setProviderValid into setProviderGroupValid before the
			// search below.
			setProviderValid(pool, false);
		}

		// A null value means no replacement has been found yet for that application.
		HashMap<String, PoolKey> affectedApplications = new HashMap<String, PoolKey>();
		for (String app : activePoolForApplication.keySet()) {
			if (activePoolForApplication.get(app).equals(pool)) {
				logger.debug("found application",
						app, "using this Provider, need to switch");
				affectedApplications.put(app, null);
			}
		}

		boolean needProviderGroupSwitch = false;

		if (!forceGroupSwitch) {

			// look for a valid provider within the same group for each affected application
			for (ProviderConfig pc : pgc.getProviderList()) {
				// Unless keepProviderValid, pool was just marked invalid, so it is skipped as its
				// own replacement.
				if (isProviderValid(pc.getPoolKey())) {
					for (String app : affectedApplications.keySet()) {
						// The first valid provider in list order that serves the application wins;
						// later ones do not override it.
						if ((affectedApplications.get(app) == null)
								&& pc.hasApplication(app)) {
							affectedApplications.put(app, pc.getPoolKey());
						}
					}
				}
			}

			for (String app : affectedApplications.keySet()) {
				if (affectedApplications.get(app) == null) {
					logger.debug("didn't find Provider to support", app,
							"in Provider Group", pgc.getId(),
							"while switching away from", pool.getProviderID());
					needProviderGroupSwitch = true;
				}
			}
		}

		// Reached only when not forced and at least one application found no provider in this
		// group.
		if (needProviderGroupSwitch) {
			try {
				logger.info("Waiting "
						+ poolConfig.getTimeWaitBetweenGroupSwitch()
						+ "ms before switching Group");
				Thread.sleep(poolConfig.getTimeWaitBetweenGroupSwitch());
			} catch (InterruptedException e) {
				logger.warn("Groupswitch wait was interrupted");
			}
		}

		if (!forceGroupSwitch && !needProviderGroupSwitch) {

			// Provider has all applications for current group
			for (String app : affectedApplications.keySet()) {
				// replace(key, old, new) succeeds only if the application still maps to pool, so a
				// mapping changed meanwhile by another path is left alone.
				if (!activePoolForApplication.replace(app, pool, affectedApplications.get(app))) {
					// was already overridden with different
					// Provider
					logger.warn("Issue while changing activePool for application",
							app, "during switching from pool", pool,
							"to pool", affectedApplications.get(app));
				}
			}
			notifyProviderSwitched(pool, affectedApplications.keySet(), forceGroupSwitch);
		} else {

			for (String app : affectedApplications.keySet()) {
				// remove returns the previous value; a different value means the mapping had
				// already moved.
				if (!pool.equals(activePoolForApplication.remove(app))) {
					logger
							.warn("switch ProviderGroup: Issue while changing activePool for application",
									app,
									"during switching from pool", pool, "to pool NULL");
				}
			}
			notifyProviderSwitched(pool, affectedApplications.keySet(), forceGroupSwitch);
			// Used by switchToProviderGroup. Mappings to every provider of this group are cleared
			// without marking any provider invalid, so those applications are looked up again
			// under the new group order.
			if (keepProviderValid) {
				for (ProviderConfig pc : pgc.getProviderList()) {
					if (activePoolForApplication.containsValue(pc.getPoolKey())) {
						// Iterates a copy of the keys because entries are removed inside the loop.
						for (String app : activePoolForApplication.keySet().toArray(new String[0])) {
							if (activePoolForApplication.get(app).equals(pc.getPoolKey())) {
								logger.debug("Setting provider for application",
										app, "to null");
								activePoolForApplication.remove(app);
							}
						}
					}
				}

			} else {
				// Forced switch: every still-valid provider in the group is switched and so
				// invalidated in turn. Each recursive call has one fewer valid provider, and the
				// guard at the top returns for invalid ones.
				for (ProviderConfig pc : pgc.getProviderList()) {
					if (isProviderValid(pc.getPoolKey())) {
						switchProvider(pc.getPoolKey(), true, keepProviderValid);
					}
				}
			}
		}
	}

	/**
	 * Moves the group to the head of the search order. For each of its applications whose current
	 * provider lies in another group, the provider is switched away with keepProviderValid, so the
	 * next lookup resolves to this group.
	 */
	public synchronized void switchToProviderGroup(final PoolKey poolKey)
			throws TransportException {
		if (!isProviderGroupValid(poolKey)) {
			logger.warn(poolKey,
					"not valid, skip switching back");
			return;
		}
		// Moved first so that the lookups after the mappings are cleared resolve to this group.
		moveProviderGroupToFirst(poolKey);

		ProviderGroupConfig pgc = getProviderGroupConfigFromKey(poolKey);

		for (String app : pgc.getApplications()) {
			// May compute and cache a mapping if the application had none.
			PoolKey oldPoolKey = getActiveProviderPoolKey(app);
			if (!oldPoolKey.getGroupID().equals(poolKey.getGroupID())) {
				// Forced and keepProviderValid: the old provider stays valid and only the mappings
				// to its group are dropped, so the next line recalculates.
				switchProvider(oldPoolKey, true, true);
				PoolKey newPoolKey = getActiveProviderPoolKey(app);
				logger.info("Switched application", app,
						"from", oldPoolKey, "to", newPoolKey);
				if (!newPoolKey.getGroupID().equals(pgc.getId())) {
					logger.warn("Switched application",
							app, "from", oldPoolKey, "to",
							newPoolKey, "failed!");
				}

			} else {
				logger.debug("Skipping swich for application",
						app, "on provider", oldPoolKey);
			}
		}
	}

	/**
	 * Resolves the application's provider, then borrows from that key's sub-pool; a failure is
	 * rethrown with the application name added.
	 */
	public Transport borrowTransport(final String application) throws TransportException {

		PoolKey newKey = getActiveProviderPoolKey(application);
		try {
			return borrowTransport(newKey);
		} catch (TransportException e) {
			throw new TransportException(
					"Could not borrow Transport Object for app. "
							+ application, e);
		}
	}

	/**
	 * Any exception from borrowObject, including one raised by the factory's makeObject, switches
	 * this provider away before rethrowing. The next borrow for the same application therefore
	 * resolves a different provider.
	 */
	public Transport borrowTransport(final PoolKey key) throws TransportException {
		Transport t = null;
		try {
			t = (Transport) internalPool.borrowObject(key);
		} catch (Exception e) {
			switchProvider(key);
			throw new TransportException(
					"Switched as connection to provider not possible "
							+ key.toString(), e);
		}

		return t;
	}

	/**
	 * A null transport is ignored. The object must be the TransportContainer made by makeObject,
	 * whose own key selects the sub-pool it returns to.
	 */
	public void releaseTransport(final Transport transport) throws TransportException {
		if (transport == null) {
			return;
		}
		try {
			TransportContainer container = (TransportContainer) transport;
			internalPool.returnObject(container.getPoolKey(), container);
		} catch (ClassCastException e) {
			throw new TransportException(
					"released Transport object not given out by this Pool", e);
		} catch (Exception e) {
			throw new TransportException(
					"Exception during releaseTransport", e);
		}
	}

	private PoolKey getActiveProviderPoolKey(final String application)
			throws TransportException {
		return getActiveProviderPoolKey(application, false);
	}

	/**
	 * Names are upper-cased, so cache keys are upper-case. A group is tried only if it is valid
	 * and lists the application. Inside it the first valid provider serving the application is
	 * taken; if none is found the search moves on to the next group, and no match at all throws.
	 */
	private synchronized PoolKey getActiveProviderPoolKey(String application,
			final boolean forceRecalc) throws TransportException {

		application = application.toUpperCase();

		PoolKey poolKey = activePoolForApplication.get(application);

		if ((poolKey == null) || forceRecalc) {
			logger.debug("Calculating new provider Group for ",
					application, (forceRecalc) ? "[forced]" : "");
			// Reset so a forced recalculation does not fall back to the old cached key.
			poolKey = null;

			for (ProviderGroupConfig pgc : providerGroups) {
				 logger.debug("Checking ", pgc.getId(), pgc);
				if (isProviderGroupValid(pgc.getPoolKey())
						&& pgc.hasApplication(application)) {
					for (ProviderConfig pc : pgc.getProviderList()) {
						if (isProviderValid(pc.getPoolKey())
								&& pc.hasApplication(application)) {
							logger.debug("found Provider", pc
									.getPoolKey(), "for application",
									application);
							poolKey = pc.getPoolKey();
							break;
						}
					}
					if (poolKey != null) {
						break;
					}
				}
			}
			if (poolKey == null) {
				logger.warn("No valid ProviderGroup found for application " + application);
				throw new TransportException("No valid ProviderGroup found for application " + application);
			}
			// Caches the choice and tells listeners, so the search runs again only after the
			// mapping is removed.
			activePoolForApplication.put(application, poolKey);
			notifyNewProviderForApplication(application, poolKey);
			return poolKey;
		} else {
			return poolKey;
		}
	}

	/**
	 * Lazy singleton guarded by the class lock; after shutDownPool it is rebuilt from current
	 * config.
	 */
	public static final synchronized TransportPool getInstance()
			throws TransportException {
		if (transportPool == null) {
			try {
				transportPool = new TransportPool(SPIConfig.getInstance()
						.getPoolConfig());
			} catch (ConfigException e) {
				throw new TransportException(e);
			}
		}

		return transportPool;
	}

	/**
	 * Callbacks the internal pool uses to create, check and destroy Transports.
	 */
	private class ObjectFactory implements KeyedPoolableObjectFactory {

		ObjectFactory() {
		}

		public void activateObject(final Object key, final Object obj) throws Exception {
			// nop
		}

		/**
		 * Close errors are logged and not rethrown, so a failing connection cannot stop the pool
		 * from discarding it.
		 */
		public void destroyObject(final Object key, final Object obj) throws Exception {
			try {
				logger.debug("destroy Transport", obj, "for",
						key);
				if (obj instanceof TransportContainer) {
					((TransportContainer) obj).closeConnection();
				}
			} catch (Exception e) {
				logger.warn("Error while destroying Transport",
						obj);
			}
		}

		/**
		 * Looks up the provider config for the key, builds a Transport from it, and wraps it with
		 * that key so releaseTransport can find the sub-pool.
		 */
		public Object makeObject(final Object key) throws Exception {

			PoolKey newKey = (PoolKey) key;
			logger.debug("creating Transport for", newKey);
			ProviderConfig provider = getProviderConfigFromKey(newKey);
			Transport transport = TransportFactory.newTransport(provider);
			TransportContainer container = new TransportContainer(newKey,
					transport);

			return container;
		}

		public void passivateObject(final Object key, final Object obj) throws Exception {
			// nop
		}

		/**
		 * Called by the pool when the configured test-on-borrow, test-on-return or test-while-idle
		 * flags ask for it; false makes the pool discard the object.
		 */
		public boolean validateObject(final Object key, final Object obj) {
			if (logger.logsDebug()) {
				logger.debug("Validating Transport", obj,
						"for", key);
			}
			boolean valid = ((Transport) obj).validateConnection();
			if (logger.logsDebug()) {
				logger.debug("Transport", obj, "for", key, 
						(valid) ? "valid" : "invalid");
			}
			return valid;
		}

	}

	/**
	 * Finds the group by group ID, then the provider by provider ID within it; throws if either is
	 * missing.
	 */
	private ProviderConfig getProviderConfigFromKey(final PoolKey key)
			throws TransportException {
		String providerKey = key.getProviderID();

		ProviderGroupConfig pgc = getProviderGroupConfigFromKey(key);
		for (ProviderConfig provConf : pgc.getProviderList()) {
			if (provConf.getId().equals(providerKey)) {
				return provConf;
			}
		}
		throw new TransportException(
				"ProviderGroup found but not provider for key: " + key);
	}

	/**
	 * Linear search over the current group order.
	 */
	private ProviderGroupConfig getProviderGroupConfigFromKey(
			final PoolKey key) throws TransportException {
		String providerGroupKey = key.getGroupID();
		for (ProviderGroupConfig pgc : providerGroups) {
			if (pgc.getId().equals(providerGroupKey)) {
				return pgc;
			}
		}
		throw new TransportException("ProviderGroup not found for key: " + key);
	}

	/**
	 * Builds a new list and swaps the reference. Example: [A, B, C] with A moved last gives [B, C,
	 * A]; an unknown group ID throws and leaves the order unchanged.
	 */
	private synchronized void moveProviderGroupToLast(final PoolKey poolKey)
			throws TransportException {
		ProviderGroupConfig providerGroupConf = null;
		List<ProviderGroupConfig> providerGroupsTmp = new ArrayList<ProviderGroupConfig>();
		for (ProviderGroupConfig pgc : providerGroups) {
			if (pgc.getId().equals(poolKey.getGroupID())) {
				providerGroupConf = pgc;
			} else {
				providerGroupsTmp.add(pgc);
			}
		}
		if (providerGroupConf == null) {
			throw new TransportException("ProviderGroupconfig not found " + poolKey);
		}
		logger.debug("Moving ProviderGroup <", poolKey,
				"> to end of the List");
		providerGroupsTmp.add(providerGroupConf);
		providerGroups = providerGroupsTmp;
	}

	/**
	 * Same as moveProviderGroupToLast but inserts at index 0: [A, B, C] with C gives [C, A, B].
	 */
	private synchronized void moveProviderGroupToFirst(final PoolKey poolKey)
			throws TransportException {
		ProviderGroupConfig providerGroupConf = null;
		List<ProviderGroupConfig> providerGroupsTmp = new ArrayList<ProviderGroupConfig>();
		for (ProviderGroupConfig pgc : providerGroups) {
			if (pgc.getId().equals(poolKey.getGroupID())) {
				providerGroupConf = pgc;
			} else {
				providerGroupsTmp.add(pgc);
			}
		}
		if (providerGroupConf == null) {
			throw new TransportException("ProviderGroupconfig not found " + poolKey);
		}
		logger.debug("Moving ProviderGroup <", poolKey,
				"> to head of the List");
		providerGroupsTmp.add(0, providerGroupConf);
		providerGroups = providerGroupsTmp;
	}

	/**
	 * Reports each group's validity, invalidation time and providers, with live active and idle
	 * counts per provider key. The invalidation time prints as null if none was stamped.
	 */
	public String getPoolStatus() {
		StringBuffer sb = new StringBuffer("PoolConfig at " + (new Date())
				+ "\n");
		sb.append("ProviderGroups:\t" + providerGroups.size() + "\n");

		for (ProviderGroupConfig pgc : providerGroups) {
			sb.append("\n\nProviderGroup:\t" + pgc.getId() + "\n"
					+ "isValid:\t" + isProviderGroupValid(pgc.getPoolKey()));
			if (!isProviderGroupValid(pgc.getPoolKey())) {
				sb.append("\nInvalid since:\t");
				sb.append(poolObjectInvalidationTimes.get(pgc.getPoolKey()));
			}
			sb.append("\n" + "isPrimary:\t" + pgc.isPrimary());

			List<ProviderConfig> prov = pgc.getProviderList();
			for (ProviderConfig pc : prov) {
				sb.append("\n--------------------------\n");
				sb.append("\tProvider:\t" + pc.getId() + "\n");
				sb.append("\tStatus:\t"
						+ ((isProviderValid(pc.getPoolKey())) ? "valid\n"
								: "invalid\n"));
				if (!isProviderValid(pc.getPoolKey())) {
					sb.append("\nInvalid since:\t");
					sb.append(poolObjectInvalidationTimes.get(pc.getPoolKey()));
				}

				sb.append("\n\tinternal Queue:\t" + pc.getPoolKey() + "\n");

				List<ApplicationConfig> apps = pc.getApplications();
				sb.append("\tsupported Apps: ");
				String add = "";
				for (ApplicationConfig a : apps) {
					sb.append(add + a.getName());
					add = ", ";
				}
				sb.append("\n");
				sb.append("\tnum active:\t"
						+ internalPool.getNumActive(pc.getPoolKey()) + "\n");
				sb.append("\tnum idle:\t"
						+ internalPool.getNumIdle(pc.getPoolKey()) + "\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Only configured values are shown; no live pool state.
	 */
	public String getPoolConfiguration() {
		StringBuffer sb = new StringBuffer("PoolConfig at " + (new Date())
				+ "\n");

		sb.append("\tMaxActive: ");
		sb.append(poolConfig.getMaxActive());
		sb.append("\n");

		sb.append("\tMaxWait: ");
		sb.append(poolConfig.getMaxWait());
		sb.append("\n");

		sb.append("\tMinIdle: ");
		sb.append(poolConfig.getMinIdle());
		sb.append("\n");

		sb.append("\tMaxIdle: ");
		sb.append(poolConfig.getMaxIdle());
		sb.append("\n");

		sb.append("\tMaxTotal: ");
		sb.append(poolConfig.getMaxTotal());
		sb.append("\n");

		sb.append("\tMinEvictableIdleTimeMillis: ");
		sb.append(poolConfig.getMinEvictableIdleTimeMillis());
		sb.append("\n");

		sb.append("\tNumTestsPerEvictionRun: ");
		sb.append(poolConfig.getNumTestsPerEvictionRun());
		sb.append("\n");

		sb.append("\tMinProviderGroupUseTime: ");
		sb.append(poolConfig.getMinProviderGroupUseTime());
		sb.append("\n");

		sb.append("\tTimeBetweenEvictionRunsMillis: ");
		sb.append(poolConfig.getTimeBetweenEvictionRunsMillis());
		sb.append("\n");

		sb.append("\tTimeWaitBetweenGroupSwitch: ");
		sb.append(poolConfig.getTimeWaitBetweenGroupSwitch());
		sb.append("\n");

		sb.append("\tWhenExhaustedAction: ");
		sb.append(poolConfig.getWhenExhaustedAction());

		return sb.toString();
	}

	/**
	 * Stops the validator and polls each second until its run ends. It then clears the internal
	 * pool and drops the singleton.
	 */
	public synchronized void shutDownPool() {

		logger.info("TransportPool is shutting down");
		poolValidator.stopValidatorThread();

		while (!poolValidator.isDone()) {
			try {
				// waits without the pool's lock, which the validator needs to end its run
				wait(1000);
			} catch (InterruptedException e) {
				logger.error(
						"Execption while waiting for ValidatorThread to finalize last run",e);
			}
		}

		// clear() destroys idle objects through the factory's destroyObject.
		internalPool.clear();

		// The next getInstance call builds a new pool from current config.
		transportPool = null;

		logger.info("TransportPool shutdown complete");
	}

	public synchronized void startPoolValidatorThread()
			throws TransportException {
		// A new validator is started only when the current one reports it is done; otherwise this
		// throws.
		if ((poolValidator == null) || !poolValidator.isDone()) {
			throw new TransportException(
					"PoolValidator thread not null and busy, old thread needs to be stopped first");

		} else {
			poolValidator = new PoolValidationThread(this);
			poolValidator.start();
		}
	}

	/**
	 * Asks a running validator to stop; throws if there is none or it is already stopped.
	 */
	public void stopPoolValidatorThread()
			throws TransportException {
		if (poolValidator == null) {

			throw new TransportException("PoolValidator thread is null");

		} else if (poolValidator.isStopped()) {

			throw new TransportException("PoolValidator thread already stopped");

		} else {
			poolValidator.stopValidatorThread();
		}
	}

}
