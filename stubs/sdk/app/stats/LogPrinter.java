// Stand-in for the outside stats SDK's log printer (app.stats); prints to logcat and keeps the lines.
package app.stats;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class LogPrinter {

    public static final LogPrinter instance = new LogPrinter();

    /** Printed lines as "level: message". */
    public final List<String> lines = new ArrayList<>();

    private LogPrinter() {
    }

    public synchronized void log(int level, String msg) {
        lines.add(level + ": " + msg);
        Log.println(level, "StatsSDK", msg);
    }
}
