/*
 * Checks that connection values set neither in the global connection nor in a provider's empty
 * connection fall back to defaults. The timeout becomes 1000, both SSL flags stay off, and the
 * port stays unset.
 */
package com.rendalix.spi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rendalix.spi.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionConfigTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void valuesSetNowhereFallBackToTheDefaults() throws Exception {
		// The global connection names only the server, so every value checked below comes from a
		// default rather than from the file.
		SPIConfig config = SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(),
				"<connection><server>localhost</server></connection>"
						+ "<providerGroup id=\"g\"><provider id=\"p\"><application name=\"BASE\"/><connection/>"
						+ "</provider></providerGroup>"));
		ConnectionConfig global = config.getConnection();
		ConnectionConfig provider = config.getProviderGroup().get(0).getProviderList().get(0).getConnection();
		// The same expectations hold for the global and the provider connection.
		for (ConnectionConfig c : new ConnectionConfig[] { global, provider }) {
			assertEquals(1000, c.getTimeout());
			assertFalse(c.isSslEnabled());
			assertFalse(c.isSslDisableHostnameVerifier());
			// there is no default port
			assertNull(c.getPort());
			// An unset port stays null rather than zero, and toString prints it as "port = null".
			assertTrue(c.toString(), c.toString().contains("port = null"));
		}
	}
}
