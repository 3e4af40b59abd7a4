package com.rendalix.common;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * Writes a new file of the descriptor as binary PGP data: encrypted (AES-256 with an integrity
 * packet) to the public key of the encryption pair, and holding the content signed with the private
 * key of the signing pair. {@link #close()} writes the signature and finishes the file.
 */
public class AgoFileOutputStream extends OutputStream {

	private static final int BUFFER_SIZE = 1 << 16;

	private final OutputStream file;
	private final PGPEncryptedDataGenerator encryptor;
	private final OutputStream encrypted;
	private final PGPSignatureGenerator signer;
	private final PGPLiteralDataGenerator literalGenerator;
	private final OutputStream literal;
	private boolean closed = false;

	public AgoFileOutputStream(AgoFileDescriptor descriptor, PGPKeyPair encryptPair, PGPKeyPair signPair)
			throws IOException, PGPException {
		file = new BufferedOutputStream(new FileOutputStream(descriptor.getFile()));
		encryptor = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
				.setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
		encryptor.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptPair.getPublicKey()));
		encrypted = encryptor.open(file, new byte[BUFFER_SIZE]);

		signer = new PGPSignatureGenerator(
				new BcPGPContentSignerBuilder(signPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
		signer.init(PGPSignature.BINARY_DOCUMENT, signPair.getPrivateKey());
		signer.generateOnePassVersion(false).encode(encrypted);

		literalGenerator = new PGPLiteralDataGenerator();
		literal = literalGenerator.open(encrypted, PGPLiteralData.BINARY, descriptor.getFile().getName(), new Date(),
				new byte[BUFFER_SIZE]);
	}

	@Override
	public void write(int b) throws IOException {
		literal.write(b);
		signer.update((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		literal.write(b, off, len);
		signer.update(b, off, len);
	}

	/**
	 * Writes the signature after the content and closes the file; a second call does nothing.
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		literalGenerator.close();
		try {
			signer.generate().encode(encrypted);
		} catch (PGPException e) {
			throw new IOException("Could not sign " + e.getMessage(), e);
		}
		encryptor.close();
		file.close();
	}
}
