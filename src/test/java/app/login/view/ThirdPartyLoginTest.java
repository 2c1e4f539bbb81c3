/*
 * Drives the login screen end to end under Robolectric against a local PlatformServer. setUp
 * initialises the SDK, then calls logout with a callback that records the result code, and follows
 * the activities started from the game through AssistActivity and ConcertActivity to
 * LoginActivity. Each test taps the third provider icon and answers the sign-in screen with a user
 * id. The server's answer to the resulting login request (kind 62) then decides what appears: a
 * toast, a confirm dialog, or a captcha dialog whose drags lead to a new sign-in. Static
 * timestamps and the image loader are reset after each test because they outlive it.
 */
package app.login.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.baidu.game.unisdk.AssistActivity;
import com.baidu.game.unisdk.ConcertActivity;
import com.baidu.game.unisdk.LoginActivity;
import com.baidu.game.unisdk.R;
import com.baidu.xsecurity.ac.XSH;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.ads.InitTest;
import app.ads.LoginTest;
import app.ads.PlatformFacade;
import app.ads.SdkFacade;
import app.dialog.ConfirmDialog;
import app.dialog.captcha.CaptchaDialog;
import app.image.ImageLoader;
import stubserver.PlatformServer;

/** The server's answers to a third-party login (Act 62), through the LINE icon. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    private PlatformServer server;
    private Activity game;
    private AssistActivity assist;
    private ConcertActivity concert;
    private LoginActivity login;
    /**
     * Result code delivered to the logout callback; it stays null until the SDK answers, so
     * unboxing it before then throws.
     */
    private Integer code;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // These static fields are shared across tests in the process; zeroing them here and again
        // in tearDown keeps one test's login or pay time from leaking into the next.
        SdkFacade.lastLoginTime = SdkFacade.lastPayTime = 0;
        assertEquals(0, InitTest.init(game, server));
        // Advances Robolectric's clock one second before logout, so logout does not run at the
        // same clock reading as init.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        PlatformFacade.logout(game, (loginCode, msg, value) -> code = loginCode);
        // Each start waits for the activity launched from the one before it, so the order is
        // fixed: AssistActivity, then ConcertActivity, then LoginActivity.
        assist = LoginTest.start(game, AssistActivity.class);
        concert = LoginTest.start(assist, ConcertActivity.class);
        login = LoginTest.start(concert, LoginActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
        // The loader outlives the test, its cache directory does not.
        ImageLoader.instance = null;
        SdkFacade.lastLoginTime = SdkFacade.lastPayTime = 0;
    }

    /** The host's part of a LINE sign-in: answers the provider's screen with the user id. */
    private void answerSignIn(String userId) {
        // The icon tap must already have started an activity for a result; the action check ties
        // that activity to the third provider.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.linecorp.linesdk.stub.SIGN_IN", signIn.intent.getAction());
        // The token is derived from the id (t-blocked-1 for blocked-1), so the server's answer
        // depends only on the user id the test picks.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("user_id", userId).putExtra("access_token", "t-" + userId));
    }

    /** Waits until a dialog of the given type shows. */
    private static <T extends Dialog> T shown(Class<T> type) {
        // Checking isShowing as well as the type keeps a dismissed dialog of the same class, left
        // over from an earlier step, from satisfying the wait.
        InitTest.await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private void tapLine(String userId) {
        login.findViewById(R.id.iv_third_party_three).performClick();
        answerSignIn(userId);
    }

    @Test
    public void refusalsKeepTheLoginScreenOpen() {
        // Three providers take three slots; the fourth stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.iv_third_party_four).getVisibility());
        // 80001: a toast with the server's text.
        tapLine("blocked-1");
        // Polls, since the toast only appears after the server has answered the login request; its
        // text is the server's message for that code.
        InitTest.await(() -> "This account cannot log in".equals(ShadowToast.getTextOfLatestToast()));
        // 95: the confirm dialog with the server's text; confirming closes it.
        tapLine("bound-1");
        ConfirmDialog dialog = shown(ConfirmDialog.class);
        assertEquals("This account is bound to another game account", dialog.contentText.getText().toString());
        // Only the confirm button is offered for this answer.
        assertEquals(View.GONE, dialog.cancelButton.getVisibility());
        dialog.confirmButton.performClick();
        assertFalse(dialog.isShowing());
        // Confirming leaves the login activity running, so the user can still choose another way
        // in.
        assertFalse(login.isFinishing());
    }

    /** The user's part: drags the bar's knob from its start to the given swipe value. */
    private static void drag(CaptchaDialog dialog, int value) {
        SeekBar bar = dialog.dragBar;
        int max = dialog.captchaView.getMaxSwipeValue();
        float left = bar.getPaddingLeft();
        // Maps the swipe value onto the track between the paddings. For example, with padding 10
        // on each side, width 210 and max 100, value 50 gives x = 10 + 50 * 190 / 100 = 105. A
        // value of 0 ends at the start, so the knob does not move.
        float x = left + value * (bar.getWidth() - left - bar.getPaddingRight()) / max;
        long time = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down at the start, a move to x and an up at x, 100 ms apart, make one drag gesture; all
        // three share the same down time.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    private CaptchaDialog captcha() {
        CaptchaDialog captcha = shown(CaptchaDialog.class);
        // The dialog can show before its picture is set, so this waits for the drawable before any
        // drag reads the view.
        InitTest.await(() -> captcha.captchaView.getDrawable() != null);
        return captcha;
    }

    @Test
    public void captchaFromTheServerThenLoginAgain() throws Exception {
        // XSH.calls accumulates across tests, so it is emptied first to count only this test's
        // calls.
        XSH.calls.clear();
        tapLine("captcha-1");
        CaptchaDialog first = captcha();
        assertEquals("Please verify that you are human", ShadowToast.getTextOfLatestToast());
        assertTrue(server.files.contains("captcha.png"));
        // A swipe that misses: dismissed, signed in again, sent with captcha state 2; the server asks again.
        drag(first, 0);
        // Idling the main looper for a second lets the dialog's handling of the released drag run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(first.isShowing());
        answerSignIn("captcha-1");
        CaptchaDialog second = captcha();
        // Entry 1 is the second login request, the one sent after the missed swipe.
        assertEquals(2, server.received(62).get(1).content.getInt("CaptchaState"));
        // A swipe onto the hole: state 1, logged in.
        drag(second, (Integer) ReflectionHelpers.getField(second.captchaView, "captchaX"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(second.isShowing());
        answerSignIn("captcha-1");
        InitTest.await(login::isFinishing);
        // Results are handed back innermost first, from LoginActivity to ConcertActivity and then
        // from ConcertActivity to AssistActivity, mirroring the order in which they were started.
        LoginTest.handBack(concert, login);
        LoginTest.handBack(assist, concert);
        assertEquals(0, (int) code);
        // Entry 2 is the third login request, the one sent after the successful swipe.
        assertEquals(1, server.received(62).get(2).content.getInt("CaptchaState"));
        // Each drag's gesture went to the security SDK.
        assertEquals(2, XSH.calls.size());
        assertEquals(20027, XSH.calls.get(1).type);
        assertEquals(3, new JSONObject(XSH.calls.get(1).data).getJSONArray("3").length());
    }
}
