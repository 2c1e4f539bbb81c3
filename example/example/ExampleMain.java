package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.game.unisdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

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

    /** The host's part: starts the screen the caller asked for, lets it run, hands its result back. */
    static <T extends Activity> T start(Activity caller, Class<T> type) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        T screen = Robolectric.buildActivity(type, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static void finish(Activity caller, Activity screen, int requestCode) {
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(caller).receiveResult(new Intent(caller, screen.getClass()), shadowOf(screen).getResultCode(), result);
    }

    @Test
    public void run() {
        PlatformServer server = PlatformServer.start();
        System.setProperty("sdk.server", server.url());
        try {
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            await(() -> game.initCode != null);

            game.showExitDialog();
            ShadowDialog.getLatestDialog().findViewById(R.id.bd_tv_exit).performClick();

            game.showErrorNotice();
            Activity notice = start(game, app.ads.ErrorActivity.class);
            notice.findViewById(R.id.btnB).performClick();
            finish(game, notice, 7);
        } finally {
            server.stop();
        }
    }
}
