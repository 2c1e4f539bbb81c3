/*
 * Gives the SDK its worker threads and small UI and state helpers. Every worker thread comes from
 * one daemon ThreadFactory whose counter numbers threads across all executors. createExecutor
 * hands out private serial executors, while getExecutor keeps one cached pool in a volatile field,
 * built on first use and rebuilt after shutdown. Toasts always end up on the main thread with the
 * application context. Resource text is looked up by name through ApkChannelReader, and the
 * open-login switch is stored in SettingsStore under KEY_OPEN_LOGIN.
 */
package app.sdk.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import app.util.ApkChannelReader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small shared helpers: background executors, toasts, resource strings by name, connectivity and
 * foreground checks, the caller check, and the stored open-login switch.
 */
public final class ThreadPools {

    /** Key of the open-login switch in SettingsStore. */
    public static final String KEY_OPEN_LOGIN = "open_login";

    /**
     * Shared by every thread the factory makes, so names stay unique across all executors: the
     * first thread is sdk-worker-1 and the next sdk-worker-2, whichever pool asks.
     */
    public static final AtomicInteger threadCount = new AtomicInteger(1);

    /**
     * Volatile so that the unlocked first read in getExecutor sees a fully built pool published by
     * another thread; getExecutor writes it under the class lock.
     */
    public static volatile ExecutorService sharedExecutor;

    public static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "sdk-worker-" + threadCount.getAndIncrement());
            // Background work must not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * A new single-thread executor: its tasks run one at a time in the order given.
     */
    public static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(THREAD_FACTORY);
    }

    /**
     * The shared executor, created on first use and again if it was shut down.
     */
    public static ExecutorService getExecutor() {
        ExecutorService executor = sharedExecutor;
        if (executor == null || executor.isShutdown()) {
            synchronized (ThreadPools.class) {
                // Checked again under the lock: two threads that both saw null or a shut-down pool
                // would otherwise each build a pool, and one pool would be overwritten with its
                // threads still running.
                executor = sharedExecutor;
                if (executor == null || executor.isShutdown()) {
                    // A cached pool adds a thread for each concurrent task and reuses idle ones,
                    // so tasks here run in parallel, unlike those of createExecutor.
                    executor = Executors.newCachedThreadPool(THREAD_FACTORY);
                    sharedExecutor = executor;
                }
            }
        }
        return executor;
    }

    /**
     * Shows a short toast; from a background thread it is posted to the main thread. An empty
     * message or a null context shows nothing.
     */
    public static void showToast(final Context context, final String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // A toast posted for later then does not keep a closed activity reachable; the given
        // context is used when it has no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Toast needs a looper thread, so off the main thread the toast is posted there and
        // appears after this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows the string resource resId as a short toast; 0 shows nothing.
     */
    public static void showToastRes(Context context, int resId) {
        if (context == null || resId == 0) {
            return;
        }
        showToast(context, context.getString(resId));
    }

    /**
     * The string resource with the given name, or null when there is none.
     */
    public static String getString(Context context, String name) {
        // getIdentifier answers 0 for an unknown name, which is why 0 means there is no such
        // string.
        int id = ApkChannelReader.getStringId(context, name);
        if (id == 0) {
            return null;
        }
        return context.getString(id);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(Context context) {
        return context != null && ApkChannelReader.isNetworkAvailable(context);
    }

    /**
     * True when the current call passes through method methodName of clazz or of a subclass of it
     * (for example an app's Application.onCreate).
     */
    public static boolean isCalledFrom(Class<?> clazz, String methodName) {
        if (clazz == null || methodName == null) {
            return false;
        }
        // The trace holds every frame of this thread, including getStackTrace and isCalledFrom
        // themselves, so a frame is matched by method name first and by class second.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            if (!methodName.equals(element.getMethodName())) {
                continue;
            }
            if (clazz.getName().equals(element.getClassName())) {
                return true;
            }
            try {
                // Loaded without running static initialisers, so probing a frame's class starts no
                // class setup; this lets a subclass such as the app's own Application match clazz.
                Class<?> caller = Class.forName(element.getClassName(), false, ThreadPools.class.getClassLoader());
                if (clazz.isAssignableFrom(caller)) {
                    return true;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // A frame whose class cannot be loaded here is not the one asked about.
            }
        }
        return false;
    }

    /**
     * True when this process is shown to the user: its importance is foreground and the screen is
     * on.
     */
    public static boolean isAppForeground(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A screen that is off means the app is not shown, even when the process importance is
        // still foreground; a missing PowerManager skips this test.
        if (power != null && !power.isInteractive()) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The first entry with this pid, or named after the package, decides: a process that
            // is in the list but not foreground gives false at once.
            if (process.pid == pid || packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Stores the open-login switch that the config answer sends (SdkConfig.sdk_91.OpenLogin).
     */
    public static void setOpenLogin(Context context, boolean enabled) {
        SettingsStore.getInstance(context).putBoolean(KEY_OPEN_LOGIN, enabled);
    }

    /**
     * The stored open-login switch; on until a config answer turns it off.
     */
    public static boolean isEnabled(Context context) {
        // Read straight from the store's preferences, so a device that never stored the key gets
        // true.
        return SettingsStore.getInstance(context).prefs.getBoolean(KEY_OPEN_LOGIN, true);
    }

    /**
     * The extra parameters of a stats event as a JSON object; null gives an empty object.
     */
    public static JSONObject buildParams(Map<String, String> params) {
        JSONObject json = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null key is skipped because JSONObject refuses null names; a null value is
                // passed on as given, and JSONObject then leaves that key out.
                if (entry.getKey() == null) {
                    continue;
                }
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
}
