package com.rendalix.spi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers for the tests: configuration files and the key stores of the client and the server.
 */
public final class TestSupport {

	public static final String PASSWORD = "changeit";

	private TestSupport() {
	}

	/** global connection and short pool timings for the tests against the stand-in server */
	public static final String CONNECTION = "<connection><server>localhost</server><deploymentURL>/moa/</deploymentURL>"
			+ "<timeout>2000</timeout></connection>\n<poolConfig><maxActive>3</maxActive>"
			+ "<timeWaitBetweenGroupSwitch>200</timeWaitBetweenGroupSwitch>"
			+ "<minProviderGroupUseTime>1000</minProviderGroupUseTime>"
			+ "<primaryLoopingSleepTime>200</primaryLoopingSleepTime></poolConfig>\n";

	/**
	 * @return a provider group whose providers P1, P2, ... serve application BASE on the given ports
	 */
	public static String group(String id, boolean primary, String transportMethod, String connection, int... ports) {
		StringBuilder sb = new StringBuilder("<providerGroup id=\"" + id + "\" primary=\"" + primary + "\">");
		for (int i = 0; i < ports.length; i++) {
			sb.append("<provider id=\"p" + (i + 1) + "\"><application name=\"BASE\"/><connection><port>" + ports[i]
					+ "</port>" + connection + "</connection><transportMethod>" + transportMethod
					+ "</transportMethod></provider>");
		}
		return sb.append("</providerGroup>\n").toString();
	}

	/**
	 * Waits up to the given time for the condition to hold.
	 */
	public static boolean await(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/**
	 * Writes a configuration file holding the given elements below the root element.
	 */
	public static File config(File dir, String elements) throws IOException {
		File file = File.createTempFile("spiconfig", ".xml", dir);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<spi:spiconfig xmlns:spi=\"http://www.arvatofinance.com/\">\n" + elements + "\n</spi:spiconfig>\n";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Makes client.p12 (key "client", certificate "server") and server.p12 (key "server",
	 * certificate "client") with keytool, once a day in target/test-keys, and returns that folder.
	 * The server's certificate names localhost, so that it serves TLS as well.
	 */
	public static File keyStores() throws IOException, InterruptedException {
		File dir = new File("target/test-keys");
		File done = new File(dir, "done");
		if (done.lastModified() > System.currentTimeMillis() - 24 * 3600 * 1000L) {
			return dir;
		}
		dir.mkdirs();
		for (String name : new String[] { "client.p12", "server.p12", "client.cer", "server.cer", "done" }) {
			new File(dir, name).delete();
		}
		for (String[] side : new String[][] { { "client", "server" }, { "server", "client" } }) {
			keytool(dir, "-genkeypair", "-alias", side[0], "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=" + side[0], "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", side[0] + ".p12", "-storepass", PASSWORD, "-keypass", PASSWORD);
		}
		for (String[] side : new String[][] { { "client", "server" }, { "server", "client" } }) {
			keytool(dir, "-exportcert", "-alias", side[0], "-keystore", side[0] + ".p12", "-storepass", PASSWORD,
					"-file", side[0] + ".cer");
			keytool(dir, "-importcert", "-noprompt", "-alias", side[0], "-file", side[0] + ".cer", "-keystore",
					side[1] + ".p12", "-storepass", PASSWORD);
		}
		done.createNewFile();
		return dir;
	}

	private static void keytool(File dir, String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		byte[] out = readAll(p);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(Process p) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = p.getInputStream().read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
