/*
 * Robolectric tests of login, account queries, logout and session-invalid notices, run against a
 * local PlatformServer after a real init. The host's part of starting activities for result is
 * done by hand. start builds the activity the caller last launched, and handBack returns a
 * finished child's result to its caller. A login therefore walks AssistActivity, ConcertActivity
 * and LoginActivity, and its result travels back up the same chain. setUp and tearDown reset the
 * statics that keep the throttle times and launch settings.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.game.pay.CheckoutActivity;
import com.baidu.game.unisdk.AssistActivity;
import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.ConcertActivity;
import com.baidu.game.unisdk.IResponse;
import com.baidu.game.unisdk.LoginActivity;
import com.baidu.game.unisdk.R;
import com.baidu.game.unisdk.UniSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.login.view.LoginSelectView;
import app.pay.PayOrderInfo;
import passport.session.LoginManager;
import passport.session.LoginUser;
import passport.session.ResultCallback;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The game's listener: records what reaches it. */
    static class Game implements BDUniSDKOnResponseListener {
        /**
         * Login codes in arrival order, so a duplicate answer would show up as a second entry.
         */
        final List<Integer> logins = new ArrayList<>();
        int sessionInvalid;

        public void onInitGameResponse(int code, String desc) {
        }

        public void onLoginResponse(int code, String desc) {
            logins.add(code);
        }

        public void onPayResponse(int code, String desc, String orderId, String extraInfo) {
        }

        public void onDealLostOrderResponse(int code, String desc, String orderId, String extraInfo) {
        }

        public void onSessionInvalidListenerResponse() {
            sessionInvalid++;
        }

        public void onGameExitResponse() {
        }
    }

    /**
     * Implements both callback types so one object can answer both internal and public calls.
     */
    static class Result implements ResultCallback<Void>, IResponse<Void> {
        Integer code;

        public void onResult(int code, String msg, Void value) {
            this.code = code;
        }

        public void onResponse(int code, String msg, Void value) {
            this.code = code;
        }
    }

    private PlatformServer server;
    private Activity game;
    private final LoginManager manager = LoginManager.InstanceHolder.INSTANCE;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so a WEAK_LINE setting from one test cannot reach another.
        UniSDK.setting = null;
        SdkFacade.lastLoginTime = SdkFacade.lastPayTime = 0;
    }

    @After
    public void tearDown() {
        server.stop();
        // The throttle times outlive the test while the clock restarts at 0.1 s.
        SdkFacade.lastLoginTime = SdkFacade.lastPayTime = 0;
    }

    /** The host's part: builds the activity that caller last started. */
    public static <T extends Activity> T start(Activity caller, Class<T> expected) {
        // Pops the next started intent, so each call consumes one launch; a wrong class fails the
        // assert.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The host's part: hands child's result back to the activity that started it for result. */
    public static void handBack(Activity caller, Activity child) {
        // Keyed by the child's own intent, so the caller sees the result as the answer to the
        // request that launched the child.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Guest login from the public call, doing the host's part. */
    public static void guestLogin(Activity game, IResponse<Void> response) {
        // Logins less than 1 s apart are dropped (the clock starts at 0.1 s).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // PlatformFacade.logout is the public call that starts the login chain here.
        PlatformFacade.logout(game, response);
        AssistActivity assist = start(game, AssistActivity.class);
        ConcertActivity concert = start(assist, ConcertActivity.class);
        LoginActivity login = start(concert, LoginActivity.class);
        login.findViewById(R.id.login_btn_guest).performClick();
        // The guest login talks to the server in the background; await idles until the screen
        // finishes.
        InitTest.await(login::isFinishing);
        handBack(concert, login);
        handBack(assist, concert);
        // Once both results are back, AssistActivity finishes too.
        assertTrue(assist.isFinishing());
    }

    private Game loggedIn() {
        assertEquals(0, InitTest.init(game, server));
        Game listener = new Game();
        // The handler wraps the game listener, as the public login does.
        LoginResponseHandler handler = new LoginResponseHandler(game);
        handler.setListener(listener);
        guestLogin(game, handler);
        return listener;
    }

    @Test
    public void guestLoginStoresTheUserAndItsPassport() {
        Game listener = loggedIn();
        assertEquals(List.of(0), listener.logins);
        // The server logged answer 0 for the first request under 61.
        assertEquals(0, server.received(61).get(0).answer);
        LoginUser user = manager.getCurrentUser();
        assertTrue(user.guest);
        // The saved passport belongs to the same user.
        assertEquals(user.userId, manager.getPassport(game).token.uid);
    }

    @Test
    public void accountCallsAnswerFromTheLoggedInUser() throws Exception {
        loggedIn();
        LoginUser user = manager.getCurrentUser();
        SdkFacade facade = SdkFacade.SingletonHolder.instance;
        assertEquals(user.userId, facade.getUserId(game));
        // readAppId returns the user id, readChannelId the credential and readToken the session
        // token, as these asserts pin down.
        assertEquals(user.userId, PlatformFacade.readAppId(game));
        assertNotNull(user.credential);
        assertEquals(user.credential, PlatformFacade.readChannelId(game));
        assertNotNull(user.sessionToken);
        assertEquals(user.sessionToken, PlatformFacade.readToken(game));
        assertTrue(PlatformFacade.isFeatureEnabled(game));
        // The email field of getUserInfo carries the display name.
        assertEquals(user.displayName, facade.getUserInfo(game).email);

        // The shown name is masked only when it is an 11-digit 13x-18x phone number.
        manager.setLoginUser(game, LoginUser.fromJson(new JSONObject("{UID:'7',AccessToken:'t',DisplayName:'13812345678'}")));
        // Worked masking: 13812345678 keeps 138 and 5678 with four stars between. 12345678901
        // starts with 12 and 1381234567a has a letter, so both pass through unchanged.
        assertEquals("138****5678", facade.getUserInfo(game).email);
        manager.setLoginUser(game, LoginUser.fromJson(new JSONObject("{UID:'7',AccessToken:'t',DisplayName:'12345678901'}")));
        assertEquals("12345678901", facade.getUserInfo(game).email);
        manager.setLoginUser(game, LoginUser.fromJson(new JSONObject("{UID:'7',AccessToken:'t',DisplayName:'1381234567a'}")));
        assertEquals("1381234567a", facade.getUserInfo(game).email);
        // The email flag (here real-name verified) and the phone flag (authenticated) read apart.
        manager.setLoginUser(game, LoginUser.fromJson(new JSONObject("{UID:'7',AccessToken:'t',AccountType:1,RealNameVerified:1}")));
        assertTrue(facade.getUserInfo(game).isHasEmail());
        assertFalse(facade.getUserInfo(game).isHasPhone());

        facade.logout(game);
        // After logout every account call answers null or false.
        assertNull(facade.getUserId(game));
        assertNull(PlatformFacade.readChannelId(game));
        assertNull(facade.getUserInfo(game));
        assertFalse(PlatformFacade.isFeatureEnabled(game));
    }

    @Test
    public void loginIsThrottledAndItsCodesMapped() {
        assertEquals(0, InitTest.init(game, server));
        Result first = new Result();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        PlatformFacade.logout(game, first);
        AssistActivity assist = start(game, AssistActivity.class);
        ConcertActivity concert = start(assist, ConcertActivity.class);
        LoginActivity login = start(concert, LoginActivity.class);
        // A second call within 1 s starts nothing and never answers.
        Result second = new Result();
        PlatformFacade.logout(game, second);
        // The clock has not moved since the first call, so the throttle drops this one.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Back on the login screen cancels: -1002 reaches the game as -20.
        login.onBackPressed();
        handBack(concert, login);
        handBack(assist, concert);
        assertEquals(-20, (int) first.code);
        assertNull(second.code);

        PlatformFacade.LogoutCallback mapping = new PlatformFacade.LogoutCallback(game, second);
        // -1001 maps to -21; -1003 has no mapping and reaches nobody.
        mapping.onResult(-1001, "failed", null);
        assertEquals(-21, (int) second.code);
        second.code = null;
        mapping.onResult(-1003, "other", null);
        assertNull(second.code);
    }

    /**
     * Set by openAccount so tests can hand LoginActivity's result back to it.
     */
    private AssistActivity assist;

    /** The host's part of a login that SdkCore started: AssistActivity, then LoginActivity. */
    private LoginActivity openAccount(Runnable call) {
        // Unlike guestLogin there is no ConcertActivity: AssistActivity starts LoginActivity
        // directly.
        call.run();
        assist = start(game, AssistActivity.class);
        return start(assist, LoginActivity.class);
    }

    private static boolean showsLoginScreen(LoginActivity login) {
        // The bottom entry of the view stack is the first screen LoginActivity pushed.
        return !login.isFinishing() && login.viewStack.entries.get(0).controller instanceof LoginSelectView;
    }

    @Test
    public void savedPassportLogsInAgainElseTheLoginScreenShows() throws Exception {
        loggedIn();
        String uid = manager.getCurrentUser().userId;
        SdkCore core = SdkCore.SingletonHolder.instance;
        SdkFacade.SingletonHolder.instance.logout(game);

        Result auto = new Result();
        // The saved passport logs in without user input, and the screen finishes by itself.
        LoginActivity login = openAccount(() -> core.loginAccount(game, auto));
        InitTest.await(login::isFinishing);
        handBack(assist, login);
        assertEquals(0, (int) auto.code);
        // The UID sent under 63 is the one saved by the earlier guest login.
        assertEquals(uid, server.received(63).get(0).content.getString("UID"));
        assertEquals(uid, manager.getCurrentUser().userId);

        // Changing the account skips the saved passport.
        assertTrue(showsLoginScreen(openAccount(() -> core.changeAccount(game, new Result()))));

        // A passport the server rejects is spent: the login screen shows, now and next time.
        PlatformServer other = PlatformServer.start();
        server.stop();
        server = other;
        // The new server was never given this passport and rejects it with 20001.
        assertEquals(0, InitTest.init(game, server));
        LoginActivity rejected = openAccount(() -> core.loginLocal(game, new Result()));
        InitTest.await(() -> !rejected.viewStack.entries.isEmpty());
        assertEquals(20001, server.received(63).get(0).answer);
        assertTrue(showsLoginScreen(rejected));
        assertTrue(showsLoginScreen(openAccount(() -> core.loginAccount(game, new Result()))));
        // Still one request under 63: the rejected passport is not sent again.
        assertEquals(1, server.received(63).size());

        // Weak line: a local user at once, no server call.
        UniSDK.setting = new LaunchParams();
        UniSDK.setting.environment = LaunchParams.EnvironmentType.WEAK_LINE;
        Result weak = new Result();
        LoginActivity offline = openAccount(() -> core.loginAccount(game, weak));
        // The local user exists as soon as loginAccount returns.
        assertTrue(manager.getCurrentUser().userId.startsWith("local_"));
        // 600 ms of main-looper time lets LoginActivity finish before its result is handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        handBack(assist, offline);
        assertEquals(0, (int) weak.code);
        assertEquals(1, server.received(63).size());
    }

    @Test
    public void logoutClearsTheUserAndClosesOpenScreens() {
        loggedIn();
        PayOrderInfo order = new PayOrderInfo();
        order.orderId = "o-1";
        order.productId = "p1";
        // pay starts the same kind of chain as a login, ending in CheckoutActivity.
        assertTrue(PlatformFacade.pay(game, order, null, (code, desc, paid) -> { }));
        AssistActivity assist = start(game, AssistActivity.class);
        ConcertActivity concert = start(assist, ConcertActivity.class);
        CheckoutActivity checkout = start(concert, CheckoutActivity.class);

        SdkFacade.SingletonHolder.instance.logout(game);
        // Runs the logout work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isLoggedIn());
        // Open screens such as checkout are finished, and a toast says the passport is invalid.
        assertTrue(checkout.isFinishing());
        assertEquals(game.getString(R.string.bdp_passport_invalid_passport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionInvalidReachesTheGameOncePerThreeSeconds() {
        loggedIn();
        Game listener = new Game();
        SessionInvalidHandler handler = new SessionInvalidHandler(game);
        handler.setListener(listener);
        ResponseDispatcher dispatcher = ResponseDispatcher.SingletonHolder.instance;
        dispatcher.setContext(game);
        // The handler becomes the invalid-passport callback of the shared dispatcher, which must
        // be started before notices flow.
        dispatcher.setInvalidPassportCallback(handler);
        dispatcher.start();

        manager.notifyLoginInvalid(game, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.sessionInvalid);
        // Worked window: 2.9 s after the first notice the second is dropped; at 3.0 s the third
        // passes, so a gap of exactly 3000 ms is enough.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        manager.notifyLoginInvalid(game, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.sessionInvalid);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        manager.notifyLoginInvalid(game, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listener.sessionInvalid);
    }
}
