/*
 * Logs info messages tagged with the class's simple name; a null class logs nothing.
 */
package app.sdk.diagnostics;

import android.util.Log;

public class Logger {

    public static void log(Class<?> clazz, String msg) {
        if (clazz != null) {
            Log.i(clazz.getSimpleName(), msg);
        }
    }
}
