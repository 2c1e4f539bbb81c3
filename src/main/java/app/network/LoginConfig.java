/*
 * Holds the SDK's session-wide settings in one shared instance that requests read through their
 * config. The handshake session lives only in memory: saveSession sets it, getSessionInfo reads
 * it, and clear or init drop it. The volatile fields make these changes visible to request
 * threads. Dispatcher calls clear when a non-handshake answer carries result code 1003.
 */
package app.network;

import android.content.Context;

import passport.session.LoginManager;

/**
 * The SDK's session-wide settings (app id and key, transport, channel, handshake session). One
 * instance: SingletonHolder.instance, filled in SdkCore.init.
 */
public class LoginConfig {

	public static class SingletonHolder {
		public static final LoginConfig instance = new LoginConfig();
	}

	public long appId;
	public String appKey;
	public String url;
	public String packageName;
	public int sdkVersion;
	public int platformType;
	public HttpClient httpClient;
	public LoginManager loginManager;
	public final ChannelManager metaData = new ChannelManager();
	public RsaKeyStore rsaKeyCache;
	public NetworkCallback networkCallback;
	/** BasicConfigVer from the handshake; the config fetch sends it. */
	public volatile String basicConfigVersion;

	private volatile SessionData session;

	private LoginConfig() {
	}

	/** Starts a fresh session state; callback hears of failed requests (may be null). */
	public void init(NetworkCallback callback) {
		// The callback is replaced on every init, and null is allowed; Dispatcher checks for null
		// before calling it.
		this.networkCallback = callback;
		this.session = null;
		// The session is reset on every call, but the RSA key cache is built only on the first
		// init and kept after that.
		if (rsaKeyCache == null) {
			rsaKeyCache = new RsaKeyStore();
		}
	}

	public void saveSession(Context context, SessionData data) {
		// Stored only in memory, so a new process starts with no session.
		this.session = data;
	}

	public SessionData getSessionInfo() {
		return session;
	}

	/** Drops the session (the server no longer knows it); the next handshake sends no SessionID. */
	public void clear(Context context) {
		session = null;
	}

	public void setBasicConfigVersion(String version) {
		this.basicConfigVersion = version;
	}

	/** Checks the stored error description table against the server's version, fetching a newer one. */
	public void setErrorDescVersion(Context context, String version) {
		// run is called directly, so the version check happens on the calling thread rather than
		// being queued.
		new ErrorCache().new VersionCheckTask(context, version).run();
	}

	/** The logged-in user's credential, or null. */
	public String getCredential() {
		// Falls back to the login manager's shared instance when none has been set.
		LoginManager manager = loginManager != null ? loginManager : LoginManager.InstanceHolder.INSTANCE;
		return manager.getCredential();
	}
}
