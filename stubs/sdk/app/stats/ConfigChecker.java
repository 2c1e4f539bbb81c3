// Stand-in for the outside stats SDK's configuration check (app.stats).
package app.stats;

import android.content.Context;
import android.util.Log;

public final class ConfigChecker {

    /** Stats switched off for this app: set by the host (or a test); nothing is started or sent. */
    public static volatile boolean disabled = false;

    /**
     * Whether the SDK call named api may run: it needs a context.
     */
    public static synchronized boolean check(Context context, String api) {
        if (context == null) {
            Log.e("StatsSDK", "[WARNING] " + api + ": context is null");
            return false;
        }
        return true;
    }

    /**
     * True when stats are switched off, so the caller skips starting and sending.
     */
    public static boolean check(Context context) {
        return disabled;
    }
}
