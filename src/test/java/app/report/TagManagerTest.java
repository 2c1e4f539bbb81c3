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

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.network.ApiConfig;
import app.network.LoginConfig;
import passport.session.LoginManager;
import passport.session.LoginUser;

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
}
