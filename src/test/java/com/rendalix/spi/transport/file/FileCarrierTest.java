package com.rendalix.spi.transport.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.base.BaseEchoResponse;
import com.rendalix.base.BaseMhdr;
import com.rendalix.base.BaseTestMessage;
import com.rendalix.base.BaseTestResponse;
import com.rendalix.common.AgoFileDescriptor;
import com.rendalix.common.AgoFileInputStream;
import com.rendalix.common.PgpUtil;
import com.rendalix.common.Response;
import com.rendalix.spi.TestSupport;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.spi.transport.TransportException;
import com.rendalix.stub.MoaServerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file exchange: the client's carriers against the server's side of the PGP files.
 */
public class FileCarrierTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static String serverKeys;

	@BeforeClass
	public static void setUp() throws Exception {
		File keys = TestSupport.keyStores();
		serverKeys = new File(keys, "server.p12").getPath();
		SPIConfig.initializeConfig(TestSupport.config(dir.getRoot(), "<fileConfig><pgpEnabled>true</pgpEnabled>"
				+ "<pgpKeyStore>" + new File(keys, "client.p12").getAbsolutePath() + "</pgpKeyStore>"
				+ "<pgpKeyStorePassword>" + TestSupport.PASSWORD + "</pgpKeyStorePassword>"
				+ "<pgpPrivateKeyPassword>" + TestSupport.PASSWORD + "</pgpPrivateKeyPassword>"
				+ "<pgpClientAlias>client</pgpClientAlias><pgpServerAlias>server</pgpServerAlias></fileConfig>"));
	}

	@Test
	public void messagesWrittenByTheClientAreReadByTheServer() throws Exception {
		AgoFileDescriptor file = new AgoFileDescriptor(new File(dir.getRoot(), "messages.pgp"), true);
		FileOutputCarrier carrier = new FileOutputCarrier(file);
		for (int i = 1; i <= 2; i++) {
			BaseEchoMessage msg = new BaseEchoMessage();
			msg.setBaseMhdr(new BaseMhdr());
			msg.getBaseMhdr().setTransactionNo(new BigDecimal(i));
			carrier.doTransport(msg);
		}
		carrier.finishFile();

		List<String> lines = readLines(new AgoFileInputStream(file, serverPair("server"), serverPair("client")));
		assertEquals(2, lines.size());
		for (int i = 0; i < 2; i++) {
			BaseMhdr mhdr = BaseMhdr.fromSocketString(lines.get(i));
			assertEquals("BASE", mhdr.getApplication());
			assertEquals("ECHO", mhdr.getModule());
			assertEquals("G", mhdr.getConnectionType());
			assertEquals(new BigDecimal(i + 1), mhdr.getTransactionNo());
		}

		// the client cannot read its own message file, and a wrong signer is refused
		try {
			new AgoFileInputStream(file, serverPair("client"), serverPair("client"));
			fail("file decrypted with a key it is not encrypted to");
		} catch (PGPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not encrypted to"));
		}
		try {
			new AgoFileInputStream(file, serverPair("server"), serverPair("server"));
			fail("signature of another key accepted");
		} catch (PGPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is signed by key"));
		}
		try {
			new FileOutputCarrier(file);
			fail("existing file overwritten");
		} catch (TransportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("should not exist"));
		}
	}

	@Test
	public void responsesOfTheServerGoToTheirHandlers() throws Exception {
		AgoFileDescriptor messages = new AgoFileDescriptor(new File(dir.getRoot(), "out.pgp"), true);
		FileOutputCarrier out = new FileOutputCarrier(messages);
		out.doTransport(new BaseEchoMessage());
		out.doTransport(new BaseTestMessage());
		out.doTransport(new BaseEchoMessage());
		out.finishFile();
		AgoFileDescriptor responses = new AgoFileDescriptor(new File(dir.getRoot(), "in.pgp"), false);
		new MoaServerStandIn(-1, -1, null).answerFile(messages.getFile(), responses.getFile(), serverKeys,
				TestSupport.PASSWORD, "server", "client");

		final List<Response> echoes = new ArrayList<Response>();
		final List<Response> others = new ArrayList<Response>();
		FileInputCarrier carrier = new FileInputCarrier(responses, new ResponseHandler<Response>() {
			@Override
			public void handleResponse(Response response) {
				others.add(response);
			}
		});
		carrier.setResponseHandler(BaseEchoResponse.class, new ResponseHandler<BaseEchoResponse>() {
			@Override
			public void handleResponse(BaseEchoResponse response) {
				echoes.add(response);
			}
		});
		carrier.load();
		assertEquals(2, echoes.size());
		assertTrue(echoes.get(0).isResponseOk());
		assertEquals(1, others.size());
		assertTrue(others.get(0) instanceof BaseTestResponse);
		assertEquals(MoaServerStandIn.RC_UNKNOWN_MODULE, others.get(0).getReturnCode().longValue());

		try {
			new FileInputCarrier(messages, null);
			fail("message file read as response file");
		} catch (TransportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("for messages"));
		}
	}

	/**
	 * @return the server's private key with the public key of the given alias
	 */
	private static PGPKeyPair serverPair(String publicAlias) throws Exception {
		return PgpUtil.getKeypair(serverKeys, TestSupport.PASSWORD, TestSupport.PASSWORD, publicAlias, "server");
	}

	private static List<String> readLines(AgoFileInputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<String>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lines.add(line);
		}
		return lines;
	}
}
