/*
 * Process-wide SDK settings reached through SingletonHolder.instance. The constructor sets
 * defaults, and a few setters update fields.
 */
package app.network;

import android.text.TextUtils;

public final class SdkSettings {
	
	public String channelId;
	public boolean debugMode;
	public String sessionKey;
	public boolean logEnabled;
	public String cashEnabled;
	public String payEnabled;
	public String platforms;
	public boolean perfEnabled;
	public String platformSwitch;

	/**
	 * The JVM initializes the holder class once, on first access, so only one instance is ever
	 * created.
	 */
	public static class SingletonHolder {
		public static final SdkSettings instance = new SdkSettings();
	}

	private SdkSettings() {
		
		// The enabled flags are strings, "1" by default, and platforms defaults to "0".
		debugMode = false;
		logEnabled = false;
		cashEnabled = "1";
		payEnabled = "1";
		platforms = "0";
	}

	// setPlatforms, setSessionKey (Google client id) and setChannelId (LINE channel) store their
	// value; the other setters are no-ops
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setChannelId(final String channelId) {
		this.channelId = channelId;
	}

	public void setDebugMode(boolean debugMode) {
	}

	public void setLogEnabled(boolean logEnabled) {
	}

	public void setAutoLogin(boolean autoLogin) {
	}

	public void setStrictMode(boolean isStrictMode) {
	}

	public void setSandboxMode(boolean isSandboxMode) {
	}

	public void setCashEnabled(String cashEnabled) {
	}

	public void setPayEnabled(String payEnabled) {
	}

	public void setGameUrl(String platformUrl) {
	}

	public void setPlatforms(String platforms) {

		if (!TextUtils.isEmpty(platforms)) {
			final String[] ps = platforms.split(",");
		}
		// Stored as given, including null or empty values.
		this.platforms = platforms;
	}
}
