/*
 * Runs the same login flow once for each provider row. A row gives the icon to tap, the sign-in
 * action the login screen must start, the extras carrying the user id and the token, and an answer
 * that counts as failure. signIn repeats the whole host path each time: logout with a
 * code-recording callback, the three SDK activities, the icon tap, the provider's result and the
 * results handed back up, and it returns the code the game received. The success test then
 * inspects what the login request (kind 62) sent to the server.
 */
package passport.session.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.game.unisdk.AssistActivity;
import com.baidu.game.unisdk.ConcertActivity;
import com.baidu.game.unisdk.LoginActivity;
import com.baidu.game.unisdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.ads.InitTest;
import app.ads.LoginTest;
import app.ads.PlatformFacade;
import app.ads.SdkFacade;
import passport.session.LoginManager;
import stubserver.PlatformServer;

/** A login through each provider the config lists ("0,3,4,5": Facebook, Google, LINE in icon slots 1-3). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ProviderLoginTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> providers() {
        // The row order matches the Parameter indexes below. The failure answer differs by
        // provider: an error extra for two of them and a numeric status extra for the second.
        return Arrays.asList(new Object[][]{
                // platform, icon, sign-in action, user id extra, token extra, failed answer
                {"facebook", R.id.iv_third_party_one, "com.facebook.stub.SIGN_IN", "user_id", "access_token",
                        new Intent().putExtra("error", "denied")},
                {"google", R.id.iv_third_party_two, "com.google.android.gms.auth.stub.SIGN_IN", "id", "id_token",
                        new Intent().putExtra("status", 12500)},
                {"line", R.id.iv_third_party_three, "com.linecorp.linesdk.stub.SIGN_IN", "user_id", "access_token",
                        new Intent().putExtra("error", "denied")}});
    }

    @ParameterizedRobolectricTestRunner.Parameter(0)
    public String platform;
    @ParameterizedRobolectricTestRunner.Parameter(1)
    public int icon;
    @ParameterizedRobolectricTestRunner.Parameter(2)
    public String action;
    @ParameterizedRobolectricTestRunner.Parameter(3)
    public String idExtra;
    @ParameterizedRobolectricTestRunner.Parameter(4)
    public String tokenExtra;
    @ParameterizedRobolectricTestRunner.Parameter(5)
    public Intent failed;

    private PlatformServer server;
    private Activity game;
    private AssistActivity assist;
    private ConcertActivity concert;
    private LoginActivity login;
    /**
     * Set by the logout callback; signIn unboxes it on return, which throws if the callback never
     * ran.
     */
    private Integer code;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // These static timestamps are zeroed around each test so that no login or pay time carries
        // over between runs.
        SdkFacade.lastLoginTime = SdkFacade.lastPayTime = 0;
        assertEquals(0, InitTest.init(game, server));
    }

    @After
    public void tearDown() {
        server.stop();
        SdkFacade.lastLoginTime = SdkFacade.lastPayTime = 0;
    }

    /** The host's part: the game's login call, its screens, a tap on the icon, the provider's answer, results back. */
    private int signIn(int resultCode, Intent answer) {
        // Each sign-in advances the clock first, so the second signIn in one test runs at a later
        // clock reading than the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        PlatformFacade.logout(game, (loginCode, msg, value) -> code = loginCode);
        assist = LoginTest.start(game, AssistActivity.class);
        concert = LoginTest.start(assist, ConcertActivity.class);
        login = LoginTest.start(concert, LoginActivity.class);
        login.findViewById(icon).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(action, signIn.intent.getAction());
        // resultCode and answer go back unchanged as the provider screen's result; a cancel
        // arrives with a null Intent.
        shadowOf(login).receiveResult(signIn.intent, resultCode, answer);
        // Every outcome, success or not, ends with the login screen finishing; this waits for that
        // before the results are handed back.
        InitTest.await(login::isFinishing);
        LoginTest.handBack(concert, login);
        LoginTest.handBack(assist, concert);
        return code;
    }

    @Test
    public void signInLogsInWithTheProvidersToken() throws Exception {
        assertEquals(0, signIn(Activity.RESULT_OK, new Intent().putExtra(idExtra, "u-1").putExtra(tokenExtra, "t-1")));
        PlatformServer.Request sent = server.received(62).get(0);
        assertEquals(platform, sent.content.getString("TPPlatform"));
        assertEquals("u-1", sent.content.getString("TPUserId"));
        assertEquals("t-1", sent.content.getString("TPToken"));
        // 0 is the CaptchaState sent on a first attempt, when no captcha has been shown.
        assertEquals(0, sent.content.getInt("CaptchaState"));
        assertTrue(LoginManager.InstanceHolder.INSTANCE.isLoggedIn());
    }

    @Test
    public void cancelAndFailureReachTheGame() {
        // Cancel (-1002) reaches the game as -20, failure (-1001) as -21; the server is not asked.
        assertEquals(-20, signIn(Activity.RESULT_CANCELED, null));
        assertEquals(-21, signIn(Activity.RESULT_OK, failed));
        // No kind 62 request was logged for either outcome, so both codes come from the device
        // alone.
        assertTrue(server.received(62).isEmpty());
    }
}
