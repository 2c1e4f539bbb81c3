/*
 * Lazily created singleton over one fixed-name private preferences file, offering synchronous
 * string and boolean writes; CrashReporter reads its prefs directly for crash throttling.
 */
package app.sdk.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one SharedPreferences file opened in private mode.
 */
public class SettingsStore {
    public final SharedPreferences prefs;

    public static SettingsStore instance = null;

    public SettingsStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Not synchronized, and the context matters only on the first call; later calls return the
     * store already built.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context, "com_baidu_shared_preferences");
        }
        return instance;
    }

    public boolean putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit blocks until the write finishes and returns whether it succeeded.
        return editor.commit();
    }

    public String getString(String key) {
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    public boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
}
