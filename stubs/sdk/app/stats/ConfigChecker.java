// Stand-in for the outside stats SDK's configuration check (app.stats); records what it is asked.
package app.stats;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ConfigChecker {

    /** Names of the calls checked, in order. */
    public static final List<String> checkedCalls = new ArrayList<>();

    /** Stats switched off for this app: set by the host (or a test); nothing is started or sent. */
    public static volatile boolean disabled = false;

    private ConfigChecker() {
    }

    /**
     * Whether the SDK call named api may run: it needs a context.
     */
    public static synchronized boolean check(Context context, String api) {
        checkedCalls.add(api);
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
