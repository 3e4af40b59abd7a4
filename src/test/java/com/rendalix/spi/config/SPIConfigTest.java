/*
 * Checks how SPIConfig.initializeConfig reads a configuration file and when it refuses one. A
 * successful load leaves SPIConfig initialized, and any later initializeConfig then fails with
 * "already initialized", so the load test comes last. That test covers the following: upper-cased
 * group, provider and application ids, the primary flag, pool keys, transport classes, connection
 * values a provider takes from the global connection, pool defaults and file settings.
 */
package com.rendalix.spi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendalix.spi.TestSupport;
import com.rendalix.spi.transport.AgoProviderValidator;
import com.rendalix.spi.transport.PlainTransport;
import com.rendalix.spi.transport.SOAPTransport;

import java.io.File;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Loading the configuration file. The methods run in name order: the error paths first, while
 * nothing is initialized yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SPIConfigTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Lists backup before main, and only main is primary. p2 names no transportMethod, and p1
	 * serves two applications given in lower and mixed case.
	 */
	private static final String PROVIDER_GROUPS = "<providerGroup id=\"backup\">\n"
			+ "  <provider id=\"p2\"><application name=\"base\"/>\n"
			+ "    <connection><server>backup.local</server><port>4712</port><timeout>3000</timeout></connection>\n"
			+ "  </provider>\n"
			+ "</providerGroup>\n"
			+ "<providerGroup id=\"main\" primary=\"true\">\n"
			+ "  <provider id=\"p1\"><application name=\"afsUi\"/><application name=\"Custom\"/>\n"
			+ "    <connection><port>4711</port></connection><transportMethod>plain</transportMethod>\n"
			+ "  </provider>\n"
			+ "</providerGroup>";

	@Test
	public void a_errorPathsLeaveTheConfigurationUninitialized() throws Exception {
		try {
			// A file that does not exist is refused with a ConfigException.
			SPIConfig.initializeConfig(new File(dir.getRoot(), "missing.xml"));
			fail("missing file accepted");
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("can't be found"));
		}
		// A providerValidatorClass holding only a blank is refused as an illegal validator class,
		// not treated as absent.
		File blankValidator = TestSupport.config(dir.getRoot(), "<providerGroup id=\"g\"><provider id=\"p\">"
				+ "<application name=\"BASE\"/><connection/><providerValidatorClass> </providerValidatorClass>"
				+ "</provider></providerGroup>");
		try {
			SPIConfig.initializeConfig(blankValidator);
			fail("blank validator class accepted");
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Illegal Validator Class"));
		}
		// Neither failure leaves SPIConfig initialized, so the next test can still load a file.
		assertFalse(SPIConfig.isInitialized());
	}

	@Test
	public void b_loadsGroupsProvidersConnectionsPoolAndFileSettings() throws Exception {
		// The deploymentURL "moa/soap" has no slashes. poolConfig sets only maxActive and
		// minProviderGroupUseTime, and fileConfig turns on both PGP and zip.
		File file = TestSupport.config(dir.getRoot(), "<connection><server>moa.local</server><port>4700</port>"
				+ "<timeout>2500</timeout><deploymentURL>moa/soap</deploymentURL></connection>\n"
				+ "<poolConfig><maxActive>3</maxActive><minProviderGroupUseTime>100</minProviderGroupUseTime></poolConfig>\n"
				+ "<fileConfig><pgpEnabled>true</pgpEnabled><zipEnabled>true</zipEnabled>"
				+ "<pgpKeyStore>client.p12</pgpKeyStore><pgpClientAlias>client</pgpClientAlias></fileConfig>\n"
				+ PROVIDER_GROUPS);
		SPIConfig config = SPIConfig.initializeConfig(file);

		List<ProviderGroupConfig> groups = config.getProviderGroup();
		assertEquals(2, groups.size());
		// Groups keep their order in the file, and the id "backup" is stored upper-cased as
		// "BACKUP".
		assertEquals("BACKUP", groups.get(0).getId());
		assertFalse(groups.get(0).isPrimary());
		ProviderGroupConfig main = groups.get(1);
		assertTrue(main.isPrimary());
		ProviderConfig p1 = main.getProviderList().get(0);
		// The pool key is built from the upper-cased group and provider ids.
		assertEquals("PoolKey<MAIN,P1>", p1.getPoolKey().toString());
		// The transportMethod "plain" maps to PlainTransport.
		assertEquals(PlainTransport.class.getName(), p1.getTransportClassName());
		// With no providerValidatorClass, the provider gets an AgoProviderValidator.
		assertTrue(p1.getProviderValidator() instanceof AgoProviderValidator);
		assertEquals("AFSUI", p1.getApplications().get(0).getName());
		assertEquals("CUSTOM", p1.getApplications().get(1).getName());
		assertTrue(main.hasApplication("AFSUI"));

		// the provider's connection sets the port only; the rest comes from the global connection
		ConnectionConfig c1 = p1.getConnection();
		assertEquals(Integer.valueOf(4711), c1.getPort());
		assertEquals("moa.local", c1.getServer());
		assertEquals(2500, c1.getTimeout());
		// "moa/soap" gains a leading and a trailing slash and becomes "/moa/soap/".
		assertEquals("/moa/soap/", c1.getDeploymentURL());
		ProviderConfig p2 = groups.get(0).getProviderList().get(0);
		// p2 names no transportMethod and gets SOAPTransport.
		assertEquals(SOAPTransport.class.getName(), p2.getTransportClassName());
		// p2's own server and timeout override the global values 'moa.local' and 2500.
		assertEquals("backup.local", p2.getConnection().getServer());
		assertEquals(3000, p2.getConnection().getTimeout());

		PoolConfig pool = config.getPoolConfig();
		assertEquals(3, pool.getMaxActive());
		assertEquals(100, pool.getMinProviderGroupUseTime());
		// Values not set in poolConfig come from defaults. These are maxIdle 8, testOnBorrow true,
		// whenExhaustedAction 1, timeWaitBetweenGroupSwitch 5000 and primaryLoopingSleepTime
		// 10000.
		assertEquals(8, pool.getMaxIdle());
		assertTrue(pool.isTestOnBorrow());
		assertEquals(1, pool.getWhenExhaustedAction());
		assertEquals(5000, pool.getTimeWaitBetweenGroupSwitch());
		assertEquals(10000, pool.getPrimaryLoopingSleepTime());

		FileConfig files = config.getFileConfig();
		assertTrue(files.isPgpEnabled());
		// Zip is enabled in the file but reported off because PGP is on.
		assertFalse("PGP turns zip off", files.isZipEnabled());
		assertEquals("client.p12", files.getPgpKeyStore());
		// fileNameInput is not in the file and falls back to "InFile".
		assertEquals("InFile", files.getFileNameInput());

		try {
			// Loading the same file again is refused because the configuration is already loaded.
			SPIConfig.initializeConfig(file);
			fail("second initialize accepted");
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already initialized"));
		}
	}
}
