/*
 * Exercises TransportPool failover between a primary group MAIN on server a and a backup group
 * BACKUP on server b, each with one PLAIN provider. A shared listener log of events lets the tests
 * check what the pool reported. The first test reads status and configuration, and the second
 * stops a to force use of BACKUP, then starts it again to watch revalidation and the return to
 * MAIN. The last restarts the validator thread and shuts the pool down. The log is copy-on-write
 * because pool threads add to it while the tests read it.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.spi.TestSupport;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.stub.MoaServerStandIn;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The pool with a primary group on stand-in A and a backup group on stand-in B, over PLAIN. The
 * methods run in name order on one pool.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailoverTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static MoaServerStandIn a = new MoaServerStandIn(0, -1, null);
	private static MoaServerStandIn b = new MoaServerStandIn(0, -1, null);
	private static TransportPool pool;
	/**
	 * The only provider of MAIN, whose id "p1" from TestSupport.group is stored upper-cased.
	 */
	private static final PoolKey P1 = new PoolKey("MAIN", "P1");
	private static final List<String> events = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		a.start();
		b.start();
		// BACKUP is listed first in the file, yet the status report must list MAIN first, which
		// the first test checks.
		SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(), TestSupport.CONNECTION
				+ TestSupport.group("backup", false, "PLAIN", "", b.getPlainPort())
				+ TestSupport.group("main", true, "PLAIN", "", a.getPlainPort())));
		pool = TransportPool.getInstance();
		// a listener that removes itself while it is notified; the next one is notified still
		pool.addPoolListener(new PoolListener() {
			@Override
			public void onNewProviderForApplication(String applicationId, PoolKey newProvider) {
				pool.removePoolListener(this);
			}

			@Override
			public void onProviderGroupStatusChanged(String providerGroupId, boolean isActive) {
			}

			@Override
			public void onProviderStatusChanged(PoolKey provider, boolean isAvailable) {
			}

			@Override
			public void onProviderSwitched(PoolKey provider, Set<String> affectedApplications, boolean forced) {
			}
		});
		// Records each event as a string, and the tests look for exact strings such as "group MAIN
		// false", so the formats here and there must match.
		pool.addPoolListener(new PoolListener() {
			@Override
			public void onProviderGroupStatusChanged(String providerGroupId, boolean isActive) {
				events.add("group " + providerGroupId + " " + isActive);
			}

			@Override
			public void onProviderStatusChanged(PoolKey provider, boolean isAvailable) {
				events.add("provider " + provider + " " + isAvailable);
			}

			@Override
			public void onProviderSwitched(PoolKey provider, Set<String> affectedApplications, boolean forced) {
				events.add("switched " + provider + " " + affectedApplications);
			}

			@Override
			public void onNewProviderForApplication(String applicationId, PoolKey newProvider) {
				events.add("new " + applicationId + " " + newProvider);
			}
		});
	}

	@AfterClass
	public static void tearDown() {
		a.stop();
		b.stop();
	}

	@Test
	public void a_statusConfigurationAndAvailability() throws Exception {
		// The report names groups and providers by upper-cased id and puts the primary group
		// first.
		String status = pool.getPoolStatus();
		assertTrue(status, status.contains("ProviderGroups:\t2"));
		assertTrue(status, status.indexOf("ProviderGroup:\tMAIN") < status.indexOf("ProviderGroup:\tBACKUP"));
		assertTrue(status, status.contains("Provider:\tP1"));
		assertTrue(status, status.contains("isPrimary:\ttrue"));
		assertTrue(status, status.contains("supported Apps: BASE"));
		String configuration = pool.getPoolConfiguration();
		// These are the values from TestSupport.CONNECTION, not the defaults checked in
		// SPIConfigTest.
		assertTrue(configuration, configuration.contains("MaxActive: 3"));
		assertTrue(configuration, configuration.contains("TimeWaitBetweenGroupSwitch: 200"));
		assertTrue(configuration, configuration.contains("MinProviderGroupUseTime: 1000"));

		// The lower-case id "base" still finds application BASE.
		assertTrue(pool.isApplicationAvailable("base"));
		// The new-provider notice may arrive after the call returns, so the test polls for up to
		// two seconds.
		assertTrue(events.toString(), TestSupport.await(2000, () -> events.contains("new BASE PoolKey<MAIN,P1>")));
		assertTrue(pool.isProviderAvailable(P1));
		assertFalse(pool.isApplicationAvailable("UNKNOWN"));
	}

	@Test
	public void b_failsOverRevalidatesAndSwitchesBack() throws Exception {
		// The first send goes to a, and the counts taken afterwards are the baselines for what
		// follows.
		assertTrue(Carrier.getInstance().doTransport(new BaseEchoMessage()).isResponseOk());
		final int atA = a.getRequestCount();
		int atB = b.getRequestCount();

		// With a down, the send must still succeed through BACKUP, which gets exactly one more
		// request.
		a.stop();
		assertTrue(Carrier.getInstance().doTransport(new BaseEchoMessage()).isResponseOk());
		assertEquals(atB + 1, b.getRequestCount());
		// The status events may be reported after the send returns, hence the wait.
		assertTrue(events.toString(), TestSupport.await(2000, () -> events.contains("group MAIN false")));
		assertTrue(events.contains("provider PoolKey<MAIN,P1> false"));
		assertFalse(pool.isProviderAvailable(P1));
		assertTrue(pool.isApplicationAvailable("BASE"));

		a.start();
		// P1 is revalidated by the pool's own validator thread, so the test allows up to twelve
		// seconds.
		assertTrue("provider revalidated", TestSupport.await(12000, () -> pool.isProviderValid(P1)));
		// Keeps sending until a counts a new request, because the return to MAIN follows the
		// configured timings of 200 ms between switches and 1000 ms minimum group use.
		assertTrue("back on the primary group", TestSupport.await(5000, () -> {
			Carrier.getInstance().doTransport(new BaseEchoMessage());
			return a.getRequestCount() > atA;
		}));
		assertTrue(events.toString(), events.contains("group MAIN true"));
	}

	@Test
	public void c_validatorThreadRestartsAndPoolShutsDown() throws Exception {
		// A second stop throws "already stopped" rather than doing nothing.
		pool.stopPoolValidatorThread();
		try {
			pool.stopPoolValidatorThread();
			fail("stopped twice");
		} catch (TransportException e) {
			assertTrue(e.getMessage().contains("already stopped"));
		}
		// A start is refused while the old thread finishes, so it is retried for up to eight
		// seconds.
		assertTrue("restarted", TestSupport.await(8000, () -> {
			try {
				pool.startPoolValidatorThread();
				return true;
			} catch (TransportException e) {
				return false; // the old thread still ends its last pass
			}
		}));
		// Marking P1 invalid and seeing it become valid again shows the new validator thread is
		// running.
		pool.setProviderValid(P1, false);
		assertTrue("validated by the new thread", TestSupport.await(8000, () -> pool.isProviderValid(P1)));

		a.stop();
		b.stop();
		// With both servers down, no provider serves BASE.
		assertFalse(pool.isApplicationAvailable("BASE"));
		pool.shutDownPool();
		// After shutDownPool, getInstance returns a different pool object.
		assertTrue("a new pool after shutdown", pool != TransportPool.getInstance());
	}
}
