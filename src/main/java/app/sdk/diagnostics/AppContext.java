/*
 * Lazily created process singleton that holds the application context, reports a named event to
 * the analytics client once configuration checks pass, and reads the app's label from package
 * info. reportEvent builds its label from the static prefix and suffix strings, so callers set
 * those before reporting.
 */
package app.sdk.diagnostics;

import app.stats.AnalyticsClient;
import app.stats.ConfigChecker;
import app.stats.LogPrinter;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class AppContext {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile AppContext instance = null;

    public Context context = null;

    public static String eventSuffix = "";

    public static String tag = "";

    public static String eventPrefix = "";

    public AppContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static AppContext getInstance(Context context) {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext(context);
                }
            }
        }
        return instance;
    }

    public void reportEvent(String eventId) {
        Context ctx = context;
        String label = eventPrefix + eventSuffix;
        // The event count is fixed at one and no key-value map is sent.
        int number = 1;
        HashMap<String, Object> kvs = null;
        // Nothing happens if the first configuration check fails or the event id is null or empty.
        if (ConfigChecker.check(ctx, "onEvent(...)") && !TextUtils.isEmpty(eventId)) {
            // Detects a call from Application.onCreate; the flag drives the warning below and is
            // also passed to send.
            boolean originOnEvent = ThreadPools.isCalledFrom(Application.class, "onCreate");
            if (originOnEvent) {
                LogPrinter.instance.log(Log.ERROR,
                        "[WARNING] onEvent 方法被" + " Application.onCreate()调用，not a good practice; "
                                + "可能由于多进程反复重启等原因造成" + "Application.onCreate() 方法多次被执行，"
                                + "导致启动次数高；建议埋点在统计路径触发" + "的第一个页面中，比如APP主页面中");
            }

            // Sending proceeds only when this single-argument check returns false.
            if (!ConfigChecker.check(ctx)) {
                AnalyticsClient.getInstance().send(ctx.getApplicationContext(), eventId, label, number, kvs, ThreadPools.buildParams(null), originOnEvent, false);
            }
        }
    }

    /**
     * Resolves the label resource from the app's own PackageInfo; any exception, such as a label
     * resource that cannot be found, is printed and yields null.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
