package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONObject;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.network.ApiConfig;
import app.network.LoginConfig;
import passport.session.LoginManager;
import passport.session.LoginUser;
import app.pay.PayStatus;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void login(String credential) {
        LoginUser user = new LoginUser();
        user.userId = "u1";
        user.credential = credential;
        LoginManager.InstanceHolder.INSTANCE.currentUser = user;
    }

    @After
    public void reset() {
        LoginManager.InstanceHolder.INSTANCE.currentUser = null;
        LoginConfig.SingletonHolder.instance.networkCallback = null;
    }

    @Test
    public void failedUploadRetriesAfter1And3And9SecondsThenDrops() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        ApiConfig.callUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/data/game/call";
        closed.close();
        login("token-1");
        AtomicInteger failures = new AtomicInteger();
        LoginConfig.SingletonHolder.instance.networkCallback = request -> failures.incrementAndGet();
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        TagManager.addTag(RuntimeEnvironment.getApplication(), PerformanceTag.create(7));
        main.idle();
        for (long delay : new long[]{1000, 3000, 9000}) {
            waitFor(() -> !main.getNextScheduledTaskTime().isZero());
            assertEquals(delay, main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            main.idleFor(Duration.ofMillis(delay));
        }
        waitFor(() -> failures.get() == 4);
        Thread.sleep(200);
        assertTrue(main.getNextScheduledTaskTime().isZero());
        assertTrue(TagManager.InstanceHolder.INSTANCE.swapPending().isEmpty());
    }

    @Test
    public void tagsAndFlushGoToTheServerInOneBatch() throws Exception {
        PlatformServer server = PlatformServer.start();
        try {
            ApiConfig.callUrl = server.url() + "/data/game/call";
            login("token-2");
            TagManager.addTag(RuntimeEnvironment.getApplication(),
                    PerformanceTag.create(57).setStatus(PayStatus.cancel, "cancelled", "p-1"));
            TagManager.flushAll();
            waitFor(() -> server.tags.size() == 2);
            // The upload runs on the manager's single thread: wait until it has taken the answer.
            TagManager.InstanceHolder.INSTANCE.executor.submit(() -> { }).get();
            assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
            assertEquals(1, server.received(40).size());
            JSONObject pay = server.tags.get(0);
            assertEquals("57", pay.getString("ID"));
            assertEquals("token-2", pay.getString("AccessToken"));
            assertEquals(2, pay.getJSONObject("Extend").getInt("StatusCode"));
            assertEquals("p-1", pay.getJSONObject("Extend").getString("PayID"));
            assertEquals("1", server.tags.get(1).getString("ID"));
        } finally {
            server.stop();
        }
    }
}
