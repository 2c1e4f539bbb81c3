/*
 * Runs a heartbeat each time the service receives the tick action. It schedules the next tick,
 * then sends one request to the union url only when the app's package owns the top task, a session
 * exists and a network is connected. Each failed check, and any other intent, stops the service.
 * The request's result goes to a ServiceStopCallback delivered on the main thread.
 */
package app.ads;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.ForegroundRequest;
import app.network.HeartbeatAlarm;
import app.network.LoginConfig;
import passport.session.LoginManager;

public final class KeepAliveService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without this action, including a null intent, just stop the service.
        if (null != intent && "com.baidu.platformsdk.BDPlatformService.tick".equals(intent.getAction())) {
            try {
                // 设置下一次心跳时间
                HeartbeatAlarm.scheduleHeartbeat(this);

                boolean isForeground = false;
                // 判断App是否处于前台
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Only the top task is queried. The app counts as foreground when that task's top
                // activity belongs to this package.
                ActivityManager.RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
                ComponentName componentName = info.topActivity;
                if (getPackageName().equals(componentName.getPackageName())) {
                    isForeground = true;
                }
                if (!isForeground) {
                    Log.i(KeepAliveService.class.getSimpleName(), "application background, quit");
                    // Scheduling happens before these checks, so it still runs when a check stops
                    // the service here.
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }

                // 没有会话信息，快速停止
                if (null == LoginConfig.SingletonHolder.instance.getSessionInfo()) {
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }

                // 检测手机是否联网
                boolean isConnected = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != connectivityManager) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A network that is present but not connected counts as offline, the same as
                    // having no network info.
                    isConnected = null != networkInfo && networkInfo.isConnected();
                }
                if (!isConnected) {
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }

                String token = LoginManager.InstanceHolder.INSTANCE.getCredential();
                // 构建请求
                ForegroundRequest request = new ForegroundRequest(this, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
                // Priority 4 and timeout 15 are stored on the request as given. Their scale is
                // defined by ForegroundRequest.
                request.setPriority(4);
                request.timeout = 15;

                // The stored credential is attached as this heartbeat's access token.
                request.accessToken = token;

                Log.d("BDGameSDKLog", "发送心跳");
                // 发送心跳
                Dispatcher.getInstance().execute(request, MainThreadCallback.of(new ServiceStopCallback(this)));
            } catch (Exception e) {
                // A failure here is logged and stops the service, like any other quit.
                e.printStackTrace();
                stopSelf();
            }
        } else {
            stopSelf();
        }
        // Every path returns the base class result, so all branches share the same restart
        // behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
