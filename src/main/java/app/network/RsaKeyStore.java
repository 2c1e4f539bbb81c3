/*
 * A mutable holder for one public key; it is null until it is set.
 */
package app.network;

import java.security.interfaces.RSAPublicKey;

/**
 * The server's RSA public key, kept in memory once built (SessionRequest fills it).
 */
public class RsaKeyStore {
	public RSAPublicKey publicKey;
}
