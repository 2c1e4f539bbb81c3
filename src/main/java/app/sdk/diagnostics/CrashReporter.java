/*
 * Process-wide uncaught exception handler that, before the process dies, may upload a crash tag
 * holding device fields and the stack trace, then records the exception locally and hands off to
 * the handler it replaced. install must run first so that the context and previous handler are
 * set. The upload happens only on the online domain, for non-debuggable builds, for channels other
 * than one excluded id, and at most once per 8 seconds as tracked in SettingsStore. It runs
 * synchronously on the crashing thread, using the request's own callbacks and the Dispatcher's
 * error and cleanup methods.
 */
package app.sdk.diagnostics;

import app.sdk.common.util.net.NetworkUtils;
import app.util.ApkChannelReader;
import app.ads.DomainInfo;
import app.ads.ResponseDispatcher;
import app.ads.SdkFacade;
import app.network.ApiConfig;
import app.network.ApiRequest;
import app.network.Dispatcher;
import app.report.PerformanceTag;
import app.report.TagUploadRequest;
import passport.session.LoginManager;
import app.stats.ExceptionReporter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    public Context context;
    /**
     * Created eagerly; install configures this one instance rather than creating new ones.
     */
    public static CrashReporter instance = new CrashReporter();
    /**
     * The handler that was in place before install; it is restored and chained to when a crash
     * arrives.
     */
    public Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Makes the reporter the default handler for the process, keeping the application context and
     * the handler it replaces. Installing again only refreshes the context.
     */
    public static synchronized void install(Context context) {
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The identity check stops a repeat install from storing the reporter as its own previous
        // handler, which would make the chain call back into itself.
        if (current != instance) {
            instance.previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        /**
         * 仅在域名为online下，非debug签名包，有渠道信息，且超出发送间隔，才发送tag
         */
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // The default handler has already been restored, so a second crash during reporting goes
        // to the previous handler instead of re-entering this one. StrictMode is relaxed because
        // the report does disk and network I/O on this thread, which may be the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (ApiConfig.domain == DomainInfo.DomainType.DOMAIN_ONLINE) {
            // Debug detection uses the context held by ResponseDispatcher, not the one passed to
            // install; if reading its flags throws, the build counts as not debuggable.
            Context ctx = ResponseDispatcher.SingletonHolder.instance.context;// 取回调中默认的context
            boolean isDebug = false;
            try{
                isDebug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;//判断是否为debuggable
            }catch(Exception ex){}

            // A channel id equal to the fixed literal skips the upload entirely.
            if (!isDebug && !SdkFacade.SingletonHolder.instance.getChannelId(ResponseDispatcher.SingletonHolder.instance.context).equals("90001")) {

                SettingsStore settings = SettingsStore.getInstance(this.context);

                // Throttle: on the first crash the stored value is 0, so the gap is large and
                // sending proceeds. A crash 5000 ms after the stored time is under 8000 ms, so it
                // is skipped and the stored time stays unchanged; at 9000 ms it is sent and the
                // time is updated.
                Long last = settings.prefs.getLong("lastCrashReport", 0L);// 最后一次发送的时间
                boolean isReached = false;
                if (last != null) {
                    isReached = System.currentTimeMillis() - last < 8000;// 精确到8s
                    if (!isReached) {
                        SharedPreferences.Editor editor = settings.prefs.edit();
                        editor.putLong("lastCrashReport", System.currentTimeMillis());
                        // commit writes synchronously, so the timestamp reaches disk before the
                        // process can be killed.
                        editor.commit();
                    }
                }

                if (!isReached) {
                    List<PerformanceTag> tags = new ArrayList<PerformanceTag>();
                    PerformanceTag tag = PerformanceTag.create(54);
                    JSONObject extras = new JSONObject();

                    /**
                     * 获取设备信息
                     */
                    StringBuffer infoBf = new StringBuffer();
                    // Reads every declared field of Build, static ones with a null receiver. A
                    // field whose read or toString throws, for example on a null value, is logged
                    // and skipped, though its name and "=" have already been appended.
                    for (Field field : Build.class.getDeclaredFields()) {
                        try {
                            field.setAccessible(true);
                            infoBf.append(field.getName());
                            infoBf.append("=");
                            infoBf.append(field.get(null).toString());
                            infoBf.append("\n");
                            Log.d("BaiduPlatformSDK", field.getName() + " : " + field.get(null));
                        } catch (Exception el) {
                            Log.d("BaiduPlatformSDK", "an error occured when collect crash info");
                        }
                    }

                    StringWriter writer = new StringWriter();
                    PrintWriter pw = new PrintWriter(writer);
                    // Prints the exception and then each cause in turn; printStackTrace already
                    // includes the cause chain, so cause traces can appear more than once in the
                    // text.
                    e.printStackTrace(pw);
                    Throwable cause = e.getCause();
                    while (cause != null) {
                        cause.printStackTrace(pw);
                        cause = cause.getCause();

                    }
                    pw.close();
                    String result = writer.toString();
                    /**
                     * 异常过长导致无法上传，截断返回结果
                     */
                    if (result != null && result.length() > 10000) {
                        // Keeps the first 9999 characters; for example, a 15000-character trace
                        // becomes substring(0, 9999).
                        result = result.substring(0, 10000 - 1);
                    }
                    try {
                        extras.put("Device", infoBf.toString());
                        extras.put("Log", result);
                    } catch (JSONException je) {
                        Log.d("BaiduPlatformSDK", "an error occured when put crash info into json.");
                    }
                    tag.extras = extras;
                    tags.add(tag);

                    Dispatcher dispatcher = Dispatcher.getInstance();
                    ApiRequest request = TagUploadRequest.create(this.context, tags);
                    Log.i("BaiduPlatformSDK", "REQUEST URL: " + request.getUrl() + "  REQUEST ACT: " + request.act + " START");
                    // With no network the request fails with code -1, and deliver(null) runs its
                    // callbacks without any connection being opened.
                    if (!ApkChannelReader.isNetworkAvailable(request.context)) {
                        Log.d("BaiduPlatformSDK", "REQUEST ACT: " + request.act + " Network Not Avaliable");
                        request.onFailure(-1, request.formatMessage("Net not connected."));
                        request.deliver(null);
                    } else {
                        // the report is sent synchronously, since the process is about to die
                        HttpURLConnection connection = null;
                        try {
                            connection = NetworkUtils.openConnection(request.context, new URL(request.getUrl()));
                            connection.setRequestMethod("POST");
                            byte[] body = request.encode();
                            // A null encoded body fails with Integer.MIN_VALUE, which sets it
                            // apart from the -1 used for network and HTTP errors.
                            if (body == null) {
                                request.onFailure(Integer.MIN_VALUE, request.buildMessage("encode error"));
                                request.deliver(null);
                            } else {
                                request.prepareConnection(connection);
                                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                                out.write(body);
                                out.flush();
                                out.close();
                                int responseCode = connection.getResponseCode();
                                // Only 2xx responses are read; the body is read in 512-byte chunks
                                // until end of stream and passed whole to onResponse.
                                if (responseCode >= 200 && responseCode < 300) {
                                    ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                                    byte[] chunk = new byte[512];
                                    InputStream in = connection.getInputStream();
                                    int read;
                                    while ((read = in.read(chunk)) != -1) {
                                        responseBuffer.write(chunk, 0, read);
                                    }
                                    byte[] data = responseBuffer.toByteArray();
                                    responseBuffer.flush();
                                    responseBuffer.close();
                                    request.onResponse(data);
                                } else {
                                    Log.d("BaiduPlatformSDK", "REQUEST ACT: " + request.act + " HTTP ERR: " + responseCode);
                                    request.onFailure(-1, request.formatMessage("http %d", responseCode));
                                }
                            }
                        } catch (IOException ioe) {
                            Log.i(Dispatcher.class.getSimpleName(), ioe.toString());
                            dispatcher.handleNetworkError(request, null);
                            ioe.printStackTrace();
                            // After the Dispatcher's network-error handling, timeouts also go to
                            // LoginManager with the request act and URL.
                            if (ioe instanceof SocketTimeoutException) {
                                LoginManager.InstanceHolder.INSTANCE.dispatchResult(request.act, request.getUrl());
                            }
                        } catch (Exception ex) {
                            Log.i(Dispatcher.class.getSimpleName(), ex.toString());
                            dispatcher.handleError(request, null, ex.getMessage());
                            ex.printStackTrace();
                        } finally {
                            // The Dispatcher closes the connection on every path, including the
                            // encode-error branch.
                            dispatcher.closeConnection(connection);
                        }
                    }
                }
            }
        }

        // Local recording uses the AppContext singleton built from the install context, and it
        // runs whether or not an upload happened.
        Context ctx =  AppContext.getInstance( this.context ).context;
        if( ctx!= null && e != null ){
            ExceptionReporter.sharedInstance.report( ctx ,e , false); // 记录到日志中

        }

        // Chaining lets the earlier handler or the system finish the crash; without one, the
        // process kills itself so that it does not keep running after the crash.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }

    }
}
