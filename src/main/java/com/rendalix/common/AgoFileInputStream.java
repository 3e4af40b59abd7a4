/*
 * Opens the file's outer PGP layer and picks the encrypted packet addressed to the decryption key.
 * It then walks the decrypted packets in the fixed order one-pass signature, literal data,
 * signature, fetching each through next so that any other order fails. The plaintext is hashed and
 * copied into memory as it is read. Only after both the signature and integrity checks pass does
 * it become the content that the read methods serve.
 */
package com.rendalix.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;

/**
 * Reads the plain content of a file that {@link AgoFileOutputStream} wrote. The constructor
 * decrypts the whole file with the private key of the decryption pair and checks its signature
 * against the public key of the verification pair, so nothing is read from a file that fails
 * either.
 */
public class AgoFileInputStream extends InputStream {

	/**
	 * Holds the whole verified plaintext; for an empty literal packet it is empty and read returns
	 * -1 at once.
	 */
	private final InputStream content;

	/**
	 * @throws PGPException when the file is not encrypted to the decryption key, not signed by the
	 *             verification key, or its signature or integrity check fails
	 */
	public AgoFileInputStream(AgoFileDescriptor descriptor, PGPKeyPair decryptPair, PGPKeyPair verifyPair)
			throws IOException, PGPException {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		try (InputStream in = new BufferedInputStream(new FileInputStream(descriptor.getFile()))) {
			PGPObjectFactory outer = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());
			PGPPublicKeyEncryptedData data = null;
			// Every packet of the list is checked; if several are addressed to the same key id,
			// the last one is kept.
			for (PGPEncryptedData d : next(outer, PGPEncryptedDataList.class)) {
				if (d instanceof PGPPublicKeyEncryptedData
						&& ((PGPPublicKeyEncryptedData) d).getKeyID() == decryptPair.getKeyID()) {
					data = (PGPPublicKeyEncryptedData) d;
				}
			}
			if (data == null) {
				throw new PGPException(descriptor.getFile() + " is not encrypted to key "
						+ Long.toHexString(decryptPair.getKeyID()));
			}
			PGPObjectFactory inner = new PGPObjectFactory(
					data.getDataStream(new BcPublicKeyDataDecryptorFactory(decryptPair.getPrivateKey())),
					new BcKeyFingerprintCalculator());
			// Only the first one-pass signature of the list is used, and it must name the
			// verification key before any content is hashed.
			PGPOnePassSignature signature = next(inner, PGPOnePassSignatureList.class).get(0);
			if (signature.getKeyID() != verifyPair.getKeyID()) {
				throw new PGPException(descriptor.getFile() + " is signed by key "
						+ Long.toHexString(signature.getKeyID()) + ", not by " + Long.toHexString(verifyPair.getKeyID()));
			}
			signature.init(new BcPGPContentVerifierBuilderProvider(), verifyPair.getPublicKey());
			InputStream literal = next(inner, PGPLiteralData.class).getInputStream();
			byte[] buf = new byte[8192];
			int n;
			// Each chunk goes to both the verifier and the buffer, so the signature covers exactly
			// the bytes later served.
			while ((n = literal.read(buf)) != -1) {
				signature.update(buf, 0, n);
				plain.write(buf, 0, n);
			}
			if (!signature.verify(next(inner, PGPSignatureList.class).get(0))) {
				throw new PGPException("Bad signature on " + descriptor.getFile());
			}
			// Done after the literal stream has been read to its end; data without an integrity
			// packet skips this step.
			if (data.isIntegrityProtected() && !data.verify()) {
				throw new PGPException("Integrity check failed for " + descriptor.getFile());
			}
		}
		content = new ByteArrayInputStream(plain.toByteArray());
	}

	/**
	 * Reads one packet and casts it; the end of the stream (null) or a packet of another class
	 * raises PGPException naming what was found.
	 */
	private static <T> T next(PGPObjectFactory factory, Class<T> type) throws IOException, PGPException {
		Object o = factory.nextObject();
		if (!type.isInstance(o)) {
			throw new PGPException("Expected " + type.getSimpleName() + " in PGP file, found "
					+ (o == null ? "the end" : o.getClass().getSimpleName()));
		}
		return type.cast(o);
	}

	@Override
	public int read() throws IOException {
		return content.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return content.read(b, off, len);
	}
}
