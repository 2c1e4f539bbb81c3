/*
 * Tests the tag uploader. Tags added with TagManager.addTag are queued, sent in batches to
 * ApiConfig.callUrl on TagManager's upload executor, and retried after a failure by tasks posted
 * to the main looper. runDue advances the main looper and then waits on the executor, so each
 * check sees both the scheduled retry and the finished upload. Each test points callUrl at a local
 * server or at a closed port, and sets the logged-in user whose credential travels with every tag.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.network.ApiConfig;
import app.network.LoginConfig;
import app.pay.PayStatus;
import passport.session.LoginManager;
import passport.session.LoginUser;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {

    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    /** Runs what is due on the main thread, then waits for the upload thread to finish. */
    private void runDue(long millis) throws Exception {
        main.idleFor(Duration.ofMillis(millis));
        // Waiting on an empty task returns only after the uploads submitted before it have run,
        // provided the executor runs tasks in submission order.
        TagManager.InstanceHolder.INSTANCE.executor.submit(() -> { }).get();
    }

    private static void login(String credential) {
        // The credential set here is what each uploaded tag carries as AccessToken.
        LoginManager.InstanceHolder.INSTANCE.currentUser = new LoginUser();
        LoginManager.InstanceHolder.INSTANCE.currentUser.credential = credential;
    }

    @Before
    public void forgetQueuedTags() {
        // Tags earlier tests left queued (e.g. init's flush tag) would hold this test's first batch back.
        TagManager.InstanceHolder.INSTANCE.swapPending();
    }

    @After
    public void reset() {
        LoginManager.InstanceHolder.INSTANCE.currentUser = null;
        // The failure counter set in the retry test would otherwise keep firing in later tests.
        LoginConfig.SingletonHolder.instance.networkCallback = null;
    }

    @Test
    public void tagsAndFlushGoToTheServerInOneBatch() throws Exception {
        PlatformServer server = PlatformServer.start();
        try {
            ApiConfig.callUrl = server.url() + "/data/game/call";
            login("token-2");
            TagManager.addTag(RuntimeEnvironment.getApplication(),
                    PerformanceTag.create(57).setStatus(PayStatus.cancel, "cancelled", "p-1"));
            // flushAll queues a tag of its own into the same batch, the one read back below with
            // ID 1.
            TagManager.flushAll();
            runDue(0);
            // One request of kind 40 carried both tags, and no retry is left scheduled on the main
            // looper.
            assertEquals(1, server.received(40).size());
            assertTrue(main.getNextScheduledTaskTime().isZero());
            JSONObject pay = server.tags.get(0);
            assertEquals("57", pay.getString("ID"));
            assertEquals("token-2", pay.getString("AccessToken"));
            // PayStatus.cancel is sent as StatusCode 2 in Extend, and the pay id travels as PayID.
            assertEquals(2, pay.getJSONObject("Extend").getInt("StatusCode"));
            assertEquals("p-1", pay.getJSONObject("Extend").getString("PayID"));
            assertEquals("1", server.tags.get(1).getString("ID"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedUploadRetriesAfter1And3And9SecondsThenDrops() throws Exception {
        // Binding port 0 picks a free port; closing it right after leaves a local address that
        // refuses connections, so every upload fails.
        ServerSocket closed = new ServerSocket(0);
        ApiConfig.callUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/data/game/call";
        closed.close();
        login("token-1");
        AtomicInteger failures = new AtomicInteger();
        LoginConfig.SingletonHolder.instance.networkCallback = request -> failures.incrementAndGet();

        TagManager.addTag(RuntimeEnvironment.getApplication(), PerformanceTag.create(7));
        runDue(0);
        for (long delay : new long[]{1000, 3000, 9000}) {
            // Measures the time from now to the next main-looper task: 1000, then 3000, then 9000
            // ms, tripling with each retry.
            assertEquals(delay, main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            runDue(delay);
        }
        // Four failures, the first attempt plus three retries; with nothing scheduled and the
        // queue empty, the tag was dropped.
        assertEquals(4, failures.get());
        assertTrue(main.getNextScheduledTaskTime().isZero());
        assertTrue(TagManager.InstanceHolder.INSTANCE.swapPending().isEmpty());
    }
}
