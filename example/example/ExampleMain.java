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
import org.robolectric.shadows.ShadowVideoView;

import com.ironsource.mediationsdk.IronSource;

import app.ads.rewarded.RewardedVideoAd;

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
        // The ad strategy of the config answer: the network first, then the in-house ads.
        server.adExtras.put("interstitial_source", "3");
        server.adExtras.put("reward_video_source", "3");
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

            game.setUpAds();
            System.out.println("-- ads from the ad network");
            IronSource.interstitialFill = true;
            IronSource.rewardedVideoFill = true;
            game.loadAndShowInterstitial();
            game.showRewardedVideo();
            System.out.println("-- in-house ads from the config answer");
            IronSource.interstitialFill = false;
            IronSource.rewardedVideoFill = false;
            game.loadAndShowInterstitial();
            ShadowDialog.getLatestDialog().findViewById(R.id.Btn_Close_Show).performClick();
            System.out.println("-- a second show without a new load: nothing is cached");
            game.interstitials.showAd();
            await(() -> game.videos.isReady());
            game.showRewardedVideo();
            // The device plays the video to its end; the player's close button is the end card's sibling.
            ShadowVideoView player = shadowOf(RewardedVideoAd.playerView);
            player.getOnPreparedListener().onPrepared(null);
            player.getOnCompletionListener().onCompletion(null);
            ((android.view.ViewGroup) RewardedVideoAd.endCard.getParent()).getChildAt(2).performClick();
        } finally {
            server.stop();
        }
    }
}
