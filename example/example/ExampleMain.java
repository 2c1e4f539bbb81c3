/*
 * Runs a scripted session of ExampleGame under Robolectric: it starts PlatformServer, points the
 * SDK at it through the sdk.server system property, then walks through init, the exit dialog, an
 * error notice, guest login, heartbeat, payment, real-name authentication, provider logins, a
 * passport login and ads. Robolectric records started activities without running them, so next
 * starts each screen an activity asked for, handBack returns a finished screen's result to its
 * starter, and await keeps the main looper idling until a condition holds. The helpers must follow
 * the screens' start order, and results are handed back innermost first. The server is stopped in
 * finally whatever happens.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.baidu.game.unisdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowVideoView;

import com.ironsource.mediationsdk.IronSource;

import app.ads.rewarded.RewardedVideoAd;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.ads.KeepAliveService;
import app.dialog.captcha.CaptchaDialog;

import stubserver.PlatformServer;

/**
 * Runs the example game under Robolectric against the platform-server stand-in on 127.0.0.1 and
 * does the host's part: it runs the main looper and starts what the SDK asked to start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    /**
     * Polls the condition for up to 10 seconds, idling the main looper and sleeping 20 ms between
     * checks; when time runs out it returns without failing, and the next step works on whatever
     * state exists.
     */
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

    /** The host's part: starts the screen that caller asked for and lets it run. */
    static Activity next(Activity caller) {
        // getNextStartedActivity takes the intent off the caller's queue, so each started screen
        // is run once.
        return start(shadowOf(caller).getNextStartedActivity());
    }

    static Activity start(Intent intent) {
        try {
            // The screen's class is loaded from the intent's component name, so the intent must be
            // explicit.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start and resume; the looper is then idled so work the new screen
            // posted runs before it is returned.
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's part: hands the finished screen's result back to the one that started it. */
    static void handBack(Activity caller, Activity screen) {
        // Waits until the screen calls finish; the caller then receives the screen's result code
        // and result intent as if the system had delivered them.
        await(screen::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Logs in through a provider's icon; the host answers the provider's sign-in screen. */
    static void providerLogin(ExampleGame game, int icon, String idExtra, String tokenExtra, String userId) {
        // Each provider login starts one simulated second after the previous step.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        game.changeAccount();
        // changeAccount opens an assist screen, which in turn opens the login screen; both are
        // started here in that order.
        Activity assist = next(game);
        Activity login = next(assist);
        login.findViewById(icon).performClick();
        // The icon click starts a provider sign-in screen for result, and signIn answers it with
        // the id and token extras that this provider's flow reads.
        signIn(login, idExtra, tokenExtra, userId);
        if (userId.startsWith("captcha")) {
            // The server asks for the swipe captcha; the user drags the piece onto its hole.
            await(() -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
            CaptchaDialog captcha = (CaptchaDialog) ShadowDialog.getLatestDialog();
            // Waits for the captcha image before its hole position is read.
            await(() -> captcha.captchaView.getDrawable() != null);
            System.out.println("-- captcha shown; the user swipes the piece onto the hole");
            SeekBar bar = captcha.dragBar;
            // captchaX is read by reflection; it is in the same units as getMaxSwipeValue, which
            // the scaling below assumes.
            int hole = ReflectionHelpers.getField(captcha.captchaView, "captchaX");
            float left = bar.getPaddingLeft();
            // Maps the hole onto the bar's track between its paddings: with left padding 10, width
            // 310, right padding 10 and max 100, a hole at 50 gives x = 10 + 50 * 290 / 100 = 155.
            float x = left + hole * (bar.getWidth() - left - bar.getPaddingRight()) / captcha.captchaView.getMaxSwipeValue();
            long time = SystemClock.uptimeMillis();
            // Down at the start of the track, a move to x, then up at x, 100 ms apart, make a drag
            // that the SeekBar handles as a touch.
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, left, 0, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, 0, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, 0, 0));
            // Lets delayed work the captcha posted within one simulated second run before the next
            // sign-in is answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Passing the captcha starts the provider sign-in screen once more, and it is answered
            // the same way.
            signIn(login, idExtra, tokenExtra, userId);
        }
        // Returns login's result to assist; assist itself is not handed back to the game here.
        handBack(assist, login);
    }

    static void signIn(Activity login, String idExtra, String tokenExtra, String userId) {
        // Takes the next for-result start off the login screen; its action is printed so each
        // provider can be told apart in the output.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        System.out.println("-- sign-in screen " + signIn.getAction() + " answered for " + userId);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(idExtra, userId).putExtra(tokenExtra, "token-" + userId));
    }

    /** A pay through its screens: Assist, Concert, then the checkout. */
    static void payScreens(Activity game) {
        // pay starts assist, which starts concert, which starts the checkout; each is run in that
        // order, then results go back from the checkout outward.
        Activity assist = next(game);
        Activity concert = next(assist);
        Activity checkout = next(concert);
        handBack(concert, checkout);
        handBack(assist, concert);
    }

    @Test
    public void run() {
        PlatformServer server = PlatformServer.start();
        // The ad strategy of the config answer: the network first, then the in-house ads.
        server.adExtras.put("interstitial_source", "3");
        server.adExtras.put("reward_video_source", "3");
        // Set before the game Activity is built, because init runs inside its onCreate.
        System.setProperty("sdk.server", server.url());
        try {
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            // Nothing else is tried until onInitGameResponse has stored initCode.
            await(() -> game.initCode != null);

            game.showExitDialog();
            ShadowDialog.getLatestDialog().findViewById(R.id.bd_tv_exit).performClick();

            game.showErrorNotice();
            Activity notice = next(game);
            notice.findViewById(R.id.btnB).performClick();
            // The notice's result reaches ExampleGame.onActivityResult through handBack.
            handBack(game, notice);

            System.out.println("-- guest login");
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            game.login();
            // Two logins back to back: only the first intent is taken, and peekNextStartedActivity
            // shows whether the second call queued another screen.
            game.login();
            Intent first = shadowOf(game).getNextStartedActivity();
            System.out.println("-- a second login within one second started "
                    + (shadowOf(game).peekNextStartedActivity() == null ? "nothing" : "a screen"));
            // The three screens are started in order and handed back innermost first, so each
            // starter gets its child's result before it is awaited itself.
            Activity assist = start(first);
            Activity concert = next(assist);
            Activity login = next(concert);
            login.findViewById(R.id.login_btn_guest).performClick();
            handBack(concert, login);
            handBack(assist, concert);
            game.printAccount();

            System.out.println("-- heartbeat: the host fires the alarm that the login booked");
            // Reports the game as the top task, so the service started below sees it in front.
            ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
            front.topActivity = new ComponentName(game, ExampleGame.class);
            shadowOf(game.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
            ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
            // The alarm's PendingIntent holds the saved intent; starting the service with it does
            // what firing the alarm would.
            Intent tick = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
            Robolectric.buildService(KeepAliveService.class, tick).create().startCommand(0, 1);
            // Waits for the first request of that kind the server records, and its content is
            // printed as the heartbeat.
            await(() -> !server.received(70).isEmpty());
            System.out.println("server: heartbeat " + server.received(70).get(0).content);

            System.out.println("-- pay for a logged-in user; the store answers unpaid");
            ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
            game.pay("order-1", "gold_100");
            payScreens(game);
            // server.tags fills as the server receives tag requests, and all of them are printed.
            await(() -> !server.tags.isEmpty());
            for (org.json.JSONObject tag : server.tags) {
                System.out.println("server: tag " + tag.optString("ID") + " " + tag.optJSONObject("Extend"));
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // A second pay one second later, with an order id holding a space and an exclamation
            // mark, goes through PlatformFacade and then SdkFacade; no screens are run for these.
            game.pay("order 2!", "gold_100");
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            game.payThroughSdkFacade("order 2!", "gold_100");

            System.out.println("-- real-name authentication");
            game.authenticate();
            Dialog form = ShadowDialog.getLatestDialog();
            ((EditText) form.findViewById(R.id.et_real_name)).setText("Li Lei");
            ((EditText) form.findViewById(R.id.et_id_number)).setText("11010519491231002X");
            // The submit click sends the name and id number; the callback then sets
            // authenticationCode, which ends the wait.
            form.findViewById(R.id.btn_submit).performClick();
            await(() -> game.authenticationCode != null);

            System.out.println("-- third-party logins");
            // Each provider reads different extra names for the id and the token, so they are
            // passed in per call.
            providerLogin(game, R.id.iv_third_party_one, "user_id", "access_token", "fb-user");
            providerLogin(game, R.id.iv_third_party_two, "id", "id_token", "google-user");
            providerLogin(game, R.id.iv_third_party_three, "user_id", "access_token", "13812345678");
            game.printAccount();
            // A user id starting with captcha makes providerLogin go through the swipe captcha
            // before the second sign-in.
            providerLogin(game, R.id.iv_third_party_three, "user_id", "access_token", "captcha-user");
            System.out.println("server: third-party logins " + server.received(62).size());

            System.out.println("-- log in again from the saved passport, then log out");
            game.logout();
            // From the saved passport, assist and one more screen open; the second is run and
            // handed back to assist.
            game.loginWithSavedPassport();
            Activity assistAgain = next(game);
            handBack(assistAgain, next(assistAgain));
            game.printAccount();
            game.logout();

            // The managers exist only from here on, and loadAndShowInterstitial and
            // showRewardedVideo need them.
            game.setUpAds();
            System.out.println("-- ads from the ad network");
            IronSource.interstitialFill = true;
            IronSource.rewardedVideoFill = true;
            // With fill on, both ad kinds come from the network, the first source of the strategy
            // set at the start.
            game.loadAndShowInterstitial();
            game.showRewardedVideo();
            System.out.println("-- in-house ads from the config answer");
            IronSource.interstitialFill = false;
            IronSource.rewardedVideoFill = false;
            // With fill off, the interstitial comes from the in-house ads and shows as a dialog,
            // closed here by its close button.
            game.loadAndShowInterstitial();
            ShadowDialog.getLatestDialog().findViewById(R.id.Btn_Close_Show).performClick();
            System.out.println("-- a second show without a new load: nothing is cached");
            game.interstitials.showAd();
            // The in-house video has to be downloaded, so the show waits until the manager reports
            // ready.
            await(() -> game.videos.isReady());
            game.showRewardedVideo();
            // The device plays the video to its end; the player's close button is the end card's sibling.
            ShadowVideoView player = shadowOf(RewardedVideoAd.playerView);
            // onPrepared makes RewardedVideoAd report the video as started to its manager.
            player.getOnPreparedListener().onPrepared(null);
            // After completion, child 2 of the root is the close button, added after the player
            // (0) and the end card (1); close then keeps playbackPosition only while
            // completionState is not 1.
            player.getOnCompletionListener().onCompletion(null);
            ((android.view.ViewGroup) RewardedVideoAd.endCard.getParent()).getChildAt(2).performClick();
        } finally {
            // Stopped in every case, so a failing step does not leave the server running.
            server.stop();
        }
    }
}
