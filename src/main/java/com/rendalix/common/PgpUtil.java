package com.rendalix.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;

/**
 * Turns RSA keys from a Java key store into the PGP keys with which message and response files are
 * encrypted and signed.
 */
public final class PgpUtil {

	private PgpUtil() {
		throw new AssertionError();
	}

	/**
	 * Builds a PGP key pair from a PKCS12 key store file. The public key is that of the certificate
	 * under publicAlias, the private key the one under privateAlias. The certificate's notBefore is
	 * the PGP key's creation time, so both sides of an exchange derive the same key id from the
	 * same certificate.
	 *
	 * @param keyStore path of the key store file
	 * @param keyStorePassword password of the key store
	 * @param privateKeyPassword password of the private key
	 * @param publicAlias alias of the certificate whose public key is used
	 * @param privateAlias alias of the private key
	 * @return the key pair
	 */
	public static PGPKeyPair getKeypair(String keyStore, String keyStorePassword, String privateKeyPassword,
			String publicAlias, String privateAlias) throws IOException, GeneralSecurityException, PGPException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
		}
		X509Certificate cert = (X509Certificate) ks.getCertificate(publicAlias);
		if (cert == null) {
			throw new KeyStoreException("No certificate for alias " + publicAlias + " in " + keyStore);
		}
		Key key = ks.getKey(privateAlias, privateKeyPassword == null ? null : privateKeyPassword.toCharArray());
		if (!(key instanceof PrivateKey)) {
			throw new KeyStoreException("No private key for alias " + privateAlias + " in " + keyStore);
		}
		return new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, new KeyPair(cert.getPublicKey(), (PrivateKey) key),
				cert.getNotBefore());
	}
}
