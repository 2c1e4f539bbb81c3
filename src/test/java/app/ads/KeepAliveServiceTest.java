package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.login.task.FastLoginTask;
import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.LoginConfig;
import passport.session.LoginManager;
import passport.session.ResultCallback;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    private PlatformServer server;

    @After
    public void tearDown() {
        LoginManager.InstanceHolder.INSTANCE.resultListener = null;
        LoginManager.InstanceHolder.INSTANCE.clearCurrentUser();
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loginBooksTheHeartbeatWhichPostsTheTokenAndPassesOnlineTimeOn() throws Exception {
        server = PlatformServer.start();
        server.keepAliveMillis = 120000;
        server.quitAfterSeconds = 0;
        System.setProperty("sdk.server", server.url());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Integer[] init = {null};
        LaunchParams params = new LaunchParams();
        params.setTimestamp(1001);
        params.setToken("key-1");
        PlatformFacade.init(game, params, (code, msg, v) -> init[0] = code);
        await(() -> init[0] != null);
        assertEquals(0, (int) init[0]);

        // Init books no tick; a guest login books the first one, KeepAliveTime after now.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.peekNextScheduledAlarm());
        FastLoginTask login = new FastLoginTask(game, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
        login.setMode(0);
        login.act = 61;
        Dispatcher.getInstance().dispatch(login, null);
        String token = LoginManager.InstanceHolder.INSTANCE.getCredential();
        assertNotNull(token);
        ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 120000, tick.getTriggerAtMs());
        assertTrue(shadowOf(tick.operation).isImmutable());

        // The tick, with the game in front: heartbeat sent, the server's online time reaches the listener.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(game, Activity.class);
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Long[] online = {null};
        LoginManager.InstanceHolder.INSTANCE.resultListener = (ResultCallback<Long>) (code, msg, seconds) -> online[0] = seconds;
        Intent intent = shadowOf(tick.operation).getSavedIntent();
        Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1);
        await(() -> online[0] != null);
        PlatformServer.Request beat = server.received(70).get(0);
        assertEquals(token, beat.content.getString("AccessToken"));
        assertEquals(1, beat.content.getInt("Foreground"));
        assertTrue(online[0] >= 0);
        assertNotNull(alarms.getNextScheduledAlarm());
    }
}
