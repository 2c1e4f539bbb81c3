/*
 * Robolectric tests for SDK init against a local PlatformServer, plus helpers other tests reuse.
 * await drives the main looper until a condition holds. params builds LaunchParams for an app key.
 * init points the SDK at the server and waits for the init result code. Init sends the app key and
 * then the channel id; it fails at once on an empty key, or later with a retry dialog when the
 * server cannot be reached.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.baidu.game.unisdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import passport.session.ResultCallback;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    static class Result implements ResultCallback<Void> {
        /**
         * volatile so the polling loop in await sees a code written from any thread.
         */
        volatile Integer code;

        @Override
        public void onResult(int code, String msg, Void value) {
            this.code = code;
        }
    }

    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs main-looper work until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        // Each round idles the main looper and then sleeps 20 ms so background work can progress;
        // past 10 s the assert fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static LaunchParams params(String appKey) {
        LaunchParams params = new LaunchParams();
        params.setTimestamp(1001);
        // The token carries the app key that init sends; an empty key is refused.
        params.setToken(appKey);
        return params;
    }

    /** Inits the SDK against server and returns the init result code. */
    public static int init(Context context, PlatformServer server) {
        // Points the SDK at this server through the sdk.server system property before init runs.
        System.setProperty("sdk.server", server.url());
        Result result = new Result();
        PlatformFacade.init(context, params("key-1"), result);
        await(() -> result.code != null);
        return result.code;
    }

    @Test
    public void initOpensASessionAndFetchesTheConfig() throws Exception {
        assertEquals(0, init(activity, server));
        // getChannelId answers the same value that later goes out as Channel.
        assertEquals("90001", SdkFacade.SingletonHolder.instance.getChannelId(activity));
        // server.received(n) lists the requests logged under n; the last one under 1 carries the
        // app key from params.
        assertEquals("key-1", server.received(1).get(server.received(1).size() - 1).content.getString("AppKey"));
        assertEquals("90001", server.received(2).get(0).content.getString("Channel"));
    }

    @Test
    public void initFailuresThrowOrOfferARetry() {
        try {
            // Thrown from init itself, before any result reaches the callback.
            PlatformFacade.init(activity, params(""), new Result());
            fail("an empty app key must be refused");
        } catch (IllegalArgumentException expected) {
        }

        System.setProperty("sdk.server", server.url());
        // The property already names this server, so stopping it makes every request fail.
        server.stop();
        Result result = new Result();
        PlatformFacade.init(activity, params("key-1"), result);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing exit on the retry dialog ends init with -1 and dismisses the dialog.
        dialog.findViewById(R.id.tv_exit).performClick();
        assertEquals(-1, (int) result.code);
        assertFalse(dialog.isShowing());
    }
}
