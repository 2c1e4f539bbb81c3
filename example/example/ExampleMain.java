package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.PlatformServer;

/**
 * Runs the example game under Robolectric against the platform-server stand-in on 127.0.0.1 and
 * does the host's part: it runs the main looper and starts what the SDK asked to start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void run() {
        PlatformServer server = PlatformServer.start();
        System.setProperty("sdk.server", server.url());
        try {
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            await(() -> game.initCode != null);
        } finally {
            server.stop();
        }
    }
}
