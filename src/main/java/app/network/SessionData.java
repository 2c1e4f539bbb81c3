/*
 * A plain holder for the session's two byte arrays, with public, unchecked fields.
 */
package app.network;

/**
 * The session agreed in the handshake: the 32-byte id the server gave and the AES key sent to it.
 */
public class SessionData {
	public byte[] sessionId;
	public byte[] aesKey;
}
