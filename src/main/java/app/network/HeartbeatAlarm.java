/*
 * Schedules a one-shot alarm that starts KeepAliveService with a tick action once
 * keepAliveInterval milliseconds of elapsed realtime have passed. SessionRequest may replace the
 * interval with the server's positive KeepAliveTime.
 */
package app.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.ads.KeepAliveService;

public class HeartbeatAlarm {

    // KeepAliveTime 单位 ms
    public static long keepAliveInterval = 30 * 60 *1000;

    // 启动心跳
    public static void scheduleHeartbeat(Context context) {
        Log.d("BDGameSDKLog", "启动心跳");
        Intent in = new Intent();
        in.setAction("com.baidu.platformsdk.BDPlatformService.tick");
        in.setClass(context, KeepAliveService.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so at most one tick is pending.
        // Because set is one-shot, a later tick needs another call.
        PendingIntent pi = PendingIntent.getService(context, 0, in, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time spent asleep but does not wake the device to deliver the
        // alarm.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + keepAliveInterval, pi);
    }
}
