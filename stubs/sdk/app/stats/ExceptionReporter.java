// Stand-in for the outside stats SDK's exception log (app.stats): records the reported throwables.
package app.stats;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ExceptionReporter {

    public static final ExceptionReporter sharedInstance = new ExceptionReporter();

    public final List<Throwable> reported = new ArrayList<>();

    private ExceptionReporter() {
    }

    public synchronized void report(Context context, Throwable throwable, boolean flag) {
        reported.add(throwable);
    }
}
