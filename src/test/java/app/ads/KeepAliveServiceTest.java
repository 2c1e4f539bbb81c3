/*
 * Robolectric test of the keep-alive heartbeat from init through one tick. Init alone books no
 * alarm; a guest login books one KeepAliveTime after now. Running KeepAliveService with the
 * alarm's saved intent posts the access token and foreground state, passes online time to
 * LoginManager's resultListener and books the next tick. LoginManager is a process-wide singleton,
 * so the finally block clears the state the test set on it.
 */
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
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import app.login.task.FastLoginTask;
import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.LoginConfig;
import passport.session.LoginManager;
import passport.session.ResultCallback;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void loginBooksTheHeartbeatWhichPostsTheTokenAndPassesOnlineTimeOn() throws Exception {
        PlatformServer server = PlatformServer.start();
        // The interval the server hands out; the alarm below must fire exactly this many
        // milliseconds after login.
        server.keepAliveMillis = 120000;
        server.quitAfterSeconds = 0;
        System.setProperty("sdk.server", server.url());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager manager = LoginManager.InstanceHolder.INSTANCE;
        try {
            Integer[] init = {null};
            PlatformFacade.init(game, InitTest.params("key-1"), (code, msg, value) -> init[0] = code);
            InitTest.await(() -> init[0] != null);
            // Init books no tick; a guest login books the first one, KeepAliveTime from now.
            ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
            assertNull(alarms.peekNextScheduledAlarm());
            // A guest login built directly, with mode 0 and act 61, dispatched without a callback.
            FastLoginTask login = new FastLoginTask(game, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
            login.setMode(0);
            login.act = 61;
            Dispatcher.getInstance().dispatch(login, null);
            ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
            // Worked value: elapsedRealtime at login plus 120000 ms from keepAliveMillis, since
            // the clock does not move between dispatch and this check.
            assertEquals(SystemClock.elapsedRealtime() + 120000, tick.getTriggerAtMs());
            // The alarm's PendingIntent is created immutable.
            assertTrue(shadowOf(tick.operation).isImmutable());

            // The tick with the game in front: token and state posted, online time passed on.
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(game, Activity.class);
            // Makes the game the top task, so the tick reports it in front as Foreground 1.
            shadowOf(game.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
            Long[] online = {null};
            manager.resultListener = (ResultCallback<Long>) (code, msg, seconds) -> online[0] = seconds;
            // Runs the service with the exact intent the alarm would deliver.
            Robolectric.buildService(KeepAliveService.class, shadowOf(tick.operation).getSavedIntent()).create().startCommand(0, 1);
            InitTest.await(() -> online[0] != null);
            // The first request logged under 70 is the heartbeat.
            PlatformServer.Request beat = server.received(70).get(0);
            assertEquals(manager.getCredential(), beat.content.getString("AccessToken"));
            assertEquals(1, beat.content.getInt("Foreground"));
            // The tick books the next one.
            assertNotNull(alarms.getNextScheduledAlarm());
        } finally {
            // Reset here because the singleton's listener and user would otherwise reach later
            // tests.
            manager.resultListener = null;
            manager.clearCurrentUser();
            server.stop();
        }
    }
}
