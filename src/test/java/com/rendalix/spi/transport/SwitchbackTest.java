/*
 * Covers switching back to a primary group MAIN whose two providers share one server, with
 * minProviderGroupUseTime raised from 1000 to 60000. The first test invalidates a single provider,
 * waits until it is valid again and shuts the pool down. The next tests work on the new pool from
 * getInstance. They find the switch-back thread among the live threads and check that it stops
 * when MAIN goes invalid. They also check that switching to MAIN while MAIN is already valid and
 * serving notifies no switch.
 */
package com.rendalix.spi.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Switching back to a primary group with two providers. The methods run in name order; the first
 * shuts its pool down, the others work on a new one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwitchbackTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/** a pool that hangs fails the method instead of the build */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private static MoaServerStandIn server = new MoaServerStandIn(0, -1, null);
	/**
	 * A group-level key with a null provider id, used with the group validity and switch methods.
	 */
	private static final PoolKey MAIN = new PoolKey("MAIN", null);
	private static final PoolKey P1 = new PoolKey("MAIN", "P1");

	@BeforeClass
	public static void setUp() throws Exception {
		server.start();
		// Only the minProviderGroupUseTime value changes, and the replace depends on that
		// element's exact text in TestSupport.CONNECTION.
		SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(), TestSupport.CONNECTION.replace(
				"<minProviderGroupUseTime>1000", "<minProviderGroupUseTime>60000")
				+ TestSupport.group("main", true, "PLAIN", "", server.getPlainPort(), server.getPlainPort())));
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	@Test
	public void a_revalidatingOneProviderKeepsTheValidationThreadAlive() throws Exception {
		final TransportPool pool = TransportPool.getInstance();
		// Invalidating one provider leaves MAIN valid, since P2 on the same server is still valid.
		pool.setProviderValid(P1, false);
		assertTrue(pool.isProviderGroupValid(MAIN));
		// The validation thread has to survive this pass to bring P1 back. Shutting down
		// afterwards gives the next tests a fresh pool.
		assertTrue(TestSupport.await(12000, () -> pool.isProviderValid(P1)));
		pool.shutDownPool();
	}

	@Test
	public void b_switchbackThreadStopsWhenItsGroupGoesInvalid() throws Exception {
		TransportPool pool = TransportPool.getInstance();
		// Going invalid and then valid again leaves a live switch-back thread, which is found
		// below.
		pool.setProviderGroupValid(MAIN, false);
		pool.setProviderGroupValid(MAIN, true);
		final PrimaryProviderGroupSwitchbackThread thread = switchbackThread();
		assertFalse(thread.isStopped());

		// Once MAIN goes invalid again, the thread must stop within two seconds.
		pool.setProviderGroupValid(MAIN, false);
		assertTrue(TestSupport.await(2000, () -> thread.isStopped()));
		// Restores MAIN for the next test.
		pool.setProviderGroupValid(MAIN, true);
	}

	@Test
	public void c_applicationOnThePrimaryGroupStaysWhereItIs() throws Exception {
		TransportPool pool = TransportPool.getInstance();
		assertTrue(pool.isProviderGroupValid(MAIN));
		assertTrue(pool.isApplicationAvailable("BASE"));
		final List<PoolKey> switched = new CopyOnWriteArrayList<PoolKey>();
		pool.addPoolListener(new PoolListener() {
			@Override
			public void onProviderSwitched(PoolKey provider, Set<String> applications, boolean forced) {
				switched.add(provider);
			}

			@Override
			public void onProviderStatusChanged(PoolKey provider, boolean isAvailable) {
			}

			@Override
			public void onProviderGroupStatusChanged(String providerGroupId, boolean isActive) {
			}

			@Override
			public void onNewProviderForApplication(String applicationId, PoolKey newProvider) {
			}
		});
		// MAIN is already valid and serving, so switching to it must notify no switch. The sleep
		// gives a late notification time to arrive.
		pool.switchToProviderGroup(MAIN);
		Thread.sleep(500);
		assertTrue(switched.toString(), switched.isEmpty());
	}

	/**
	 * Scans every live thread in the JVM for the first PrimaryProviderGroupSwitchbackThread and
	 * fails the test if there is none.
	 */
	private static PrimaryProviderGroupSwitchbackThread switchbackThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PrimaryProviderGroupSwitchbackThread && t.isAlive()) {
				return (PrimaryProviderGroupSwitchbackThread) t;
			}
		}
		throw new AssertionError("no switch-back thread");
	}
}
