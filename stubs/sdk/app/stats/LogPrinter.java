// Stand-in for the outside stats SDK's log printer (app.stats); prints to logcat.
package app.stats;

import android.util.Log;

public final class LogPrinter {

    public static final LogPrinter instance = new LogPrinter();

    private LogPrinter() {
    }

    public synchronized void log(int level, String msg) {
        Log.println(level, "StatsSDK", msg);
    }
}
