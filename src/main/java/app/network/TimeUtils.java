/*
 * Converts elapsedRealtime readings to wall time, using the server's clock once setServerTime has
 * fixed the offset.
 */
package app.network;

import android.os.SystemClock;

/**
 * Server clock: the handshake's ServerTime fixes the offset between elapsedRealtime and the
 * server's wall time.
 */
public class TimeUtils {

	/** serverTime - elapsedRealtime, or null before the server time is known. */
	public static volatile Long offset;

	public static void setServerTime(long serverMillis) {
		// For example, a server time of 1,000,000 at elapsed 400 gives an offset of 999,600, so
		// toWallTime(500) returns 1,000,100. elapsedRealtime ignores changes to the device clock,
		// so the offset does not shift with them.
		offset = serverMillis - SystemClock.elapsedRealtime();
	}

	/** Wall time (server clock when known, device clock otherwise) of an elapsedRealtime value. */
	public static long toWallTime(long elapsedMillis) {
		Long known = offset;
		// The offset is read once into a local so one call uses one value. Before the server time
		// is known, the device offset is recomputed on every call.
		long base = known != null ? known : System.currentTimeMillis() - SystemClock.elapsedRealtime();
		return elapsedMillis + base;
	}
}
