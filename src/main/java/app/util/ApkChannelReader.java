/*
 * Groups helpers that look resources up by name in the app's own package, read screen metrics,
 * parse JSON, check connectivity and store presence, download files, choose cache directories,
 * build image cache keys and start the login flows. The id getters all go through getIdentifier,
 * which answers 0 for an unknown name. sendLogin builds a login as a FastLoginTask with extra
 * fields merged into its parameters, wraps it in a LoginRequestTask and queues it on TaskRunner's
 * serial executor; thirdPartyLogin feeds it. prepareWeakLineLogin needs no network: it takes the
 * current user from the device's saved auto-login, or makes one and saves it there.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resource and screen helper: looks resources up by name in the host package.
 */
public final class ApkChannelReader {

    private static int getIdentifier(Context context, String name, String type) {
        // Resolved in the app's own package; the result is 0 when no resource of that name and
        // type exists, which callers such as ThreadPools.getString treat as absent.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getViewId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    /** 1 in landscape, 0 otherwise. */
    public static int getOrientation(Context context) {
        // Only landscape gives 1; portrait and an undefined orientation both give 0.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 is 27.5 + 0.5 = 28.0, so 28 px, and 3 dp at density 1.5 is 4.5 + 0.5, so 5
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The JSON object the text holds, or null when it is empty or no JSON object. */
    public static JSONObject parseJson(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Text that is valid JSON but not an object, such as an array, also throws here and
            // gives null.
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is checked; with no active network the answer is false.
        return info != null && info.isConnected();
    }

    /**
     * A thread (not started) that downloads url into the file at path, then calls callback
     * (may be null) with the outcome. The body goes to a temporary file that is renamed to path
     * only when complete, so path never holds a partial file.
     */
    public static Thread createDownloadThread(final String url, final String path,
                                              final app.sdk.diagnostics.ActionCallback callback) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                java.io.File target = new java.io.File(path);
                // The thread id in the temporary name keeps two downloads to the same path from
                // writing into one .part file; for path /x/a.zip on thread 42 it is
                // /x/a.zip.42.part.
                java.io.File part = new java.io.File(path + "." + Thread.currentThread().getId() + ".part");
                java.net.HttpURLConnection connection = null;
                try {
                    connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(true);
                    // Any status other than 200 skips the body and leaves ok false, so the
                    // callback gets onFailure.
                    if (connection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                        // The try-with-resources closes both streams before the rename, so the
                        // file is fully written when it takes its final name.
                        try (java.io.InputStream in = connection.getInputStream();
                             java.io.OutputStream out = new java.io.FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        }
                        // ok becomes true only when the rename succeeds; a complete body that
                        // cannot be renamed still reports failure.
                        ok = part.renameTo(target);
                    }
                } catch (Exception e) {
                    android.util.Log.w("BaiduGameSdkLog", "download " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // After a failure the partial file is removed; after a successful rename part
                    // no longer exists, so nothing is deleted.
                    if (part.exists()) {
                        part.delete();
                    }
                }
                // The callback runs on this download thread after the connection is closed, so a
                // caller that touches views must move to the main thread itself.
                if (callback != null) {
                    if (ok) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }
        }, "download");
    }

    /** True when the Google Play Store app, which carries in-app billing, is installed and enabled. */
    public static boolean isGooglePlaySupported(Context context) {
        try {
            android.content.pm.ApplicationInfo info =
                    context.getPackageManager().getApplicationInfo("com.android.vending", 0);
            // An app that is installed but disabled counts as unsupported; NameNotFoundException
            // means it is not installed.
            return info.enabled;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---- image loader helpers ----

    /** Closes the stream, ignoring null and any error on close. */
    public static void closeSilently(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key of a decoded image in the memory cache and in ImageLoader.viewUrls: the same uri decoded
     * for another target size or scale type is another bitmap, so both are part of the key.
     */
    public static String createMemoryCacheKey(String uri, app.image.ImageSize imageSize, app.image.DiskCache options) {
        // A null uri makes the StringBuilder constructor throw; when options is null the key ends
        // after the size, so it differs from any key that carries a scale type.
        StringBuilder key = new StringBuilder(uri).append('_').append(imageSize);
        if (options != null) {
            key.append('_').append(options.scaleType);
        }
        return key.toString();
    }

    /** Names disk cache files after the MD5 of the image uri. */
    public static app.image.KeyHasher createDefaultFileNameGenerator() {
        return new app.image.KeyHasher();
    }

    /**
     * The app's cache directory: the external one when preferExternal is set and external storage
     * is mounted, otherwise (or when that is unavailable) the internal one.
     */
    public static java.io.File getCacheDirectory(Context context, boolean preferExternal) {
        java.io.File dir = null;
        // External storage is tried only when asked for and mounted; getExternalCacheDir can still
        // return null, which falls through to the internal directory.
        if (preferExternal && android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (dir == null) {
            // Last resort when both getters return null: a cache folder under the app's data
            // directory, created below if it is missing.
            dir = new java.io.File(context.getApplicationInfo().dataDir, "cache");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    /**
     * Login with a provider's token: TPPlatform (facebook/google/line), TPUserId and TPToken from
     * json, and CaptchaState (0 first try, 1 captcha passed, 2 captcha failed). The answer's code
     * reaches callback: 0 logged in, 80001, 95, 80031 (the answer object as extra) or another
     * failure.
     */
    public static void thirdPartyLogin(Context context, String platform, String json, int captchaState,
                                       passport.session.ResultCallback callback) {
        JSONObject params;
        try {
            // Bad JSON, or a missing TPUserId or TPToken, lands in the catch, which answers -1001
            // on the calling thread without sending anything.
            JSONObject token = new JSONObject(json);
            params = new JSONObject();
            params.put("TPPlatform", platform);
            params.put("TPUserId", token.getString("TPUserId"));
            params.put("TPToken", token.getString("TPToken"));
            params.put("CaptchaState", captchaState);
        } catch (JSONException e) {
            callback.onResult(-1001, context.getString(getStringId(context, "bdp_passport_login_failed")), null);
            return;
        }
        // Passed as actionType, which sendLogin stores in request.act.
        sendLogin(context, 62, params, callback);
    }

    /**
     * Sends a login request of the given action: the guest-login request with the given fields
     * added. On success the request stores the user and its passport.
     */
    public static void sendLogin(Context context, int actionType, final JSONObject fields,
                                 passport.session.ResultCallback callback) {
        app.network.ApiRequest request = new app.login.task.FastLoginTask(
                context,
                app.network.ApiConfig.unionUrl,
                app.network.LoginConfig.SingletonHolder.instance
        ) {
            @Override
            public JSONObject buildParams(app.network.LoginConfig config) throws JSONException {
                // The base parameters come first, so a field in fields with the same name replaces
                // the base value.
                JSONObject params = super.buildParams(config);
                java.util.Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, fields.get(key));
                }
                return params;
            }
        };
        // Both values are set before the task is queued, so the worker thread sees them when it
        // runs the request.
        request.setMode(0);
        request.act = actionType;
        app.task.LoginRequestTask task = new app.task.LoginRequestTask<>(context, request, callback);
        // TaskRunner's executor is shared and serial, so this login waits for any earlier one to
        // finish, while sendLogin itself returns at once.
        new app.task.TaskRunner(context, task).execute();
    }

    /**
     * Offline login for a weak-line environment: the user saved on this device (nativeAutoLogin)
     * becomes the current user; without one, a local guest with a new id is made and saved.
     */
    public static void prepareWeakLineLogin(Context context) {
        passport.session.LoginUser user = passport.session.LoginUser.loadNativeAutoLogin(context);
        // A saved user without an id is treated like no saved user and is replaced.
        if (user == null || TextUtils.isEmpty(user.userId)) {
            user = new passport.session.LoginUser();
            // A UUID without its four hyphens leaves 32 hex digits, so the id is local_ followed
            // by 32 characters, 38 in all.
            user.userId = "local_" + java.util.UUID.randomUUID().toString().replace("-", "");
            user.guest = true;
            passport.session.Token token = new passport.session.Token();
            token.uid = user.userId;
            token.type = passport.session.LoginManager.InstanceHolder.INSTANCE.defaultState;
            user.token = token;
            user.setType(token.type);
            user.setLastLoginMillis(System.currentTimeMillis());
            // Saved so that the next offline start picks up the same local guest instead of making
            // a new id.
            user.saveNativeAutoLogin(context);
        }
        passport.session.LoginManager.InstanceHolder.INSTANCE.setLoginUser(context, user);
    }

    /** Shows msg in a confirm dialog; its confirm button closes it and tells listener. */
    public static void showConfirmDialog(android.app.Activity activity, String msg,
                                         final passport.session.confirm.ConfirmListener listener) {
        final app.dialog.ConfirmDialog dialog = new app.dialog.ConfirmDialog(activity);
        dialog.messageText = msg;
        dialog.confirmText = activity.getString(android.R.string.ok);
        dialog.confirmListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The dialog is closed first and the listener told after; with a null listener the
                // button only closes the dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        };
        // Showing a dialog on a finishing activity can fail with a window error, so the dialog is
        // skipped then and the listener is never called.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /** The value under key as text, or null when it is absent or JSON null. */
    public static String getJsonString(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        // isNull covers both a missing key and JSON null; any other value comes back as text, so
        // the number 5 gives "5".
        return object.optString(key);
    }
}
