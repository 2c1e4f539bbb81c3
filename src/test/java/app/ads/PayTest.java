/*
 * Drives PlatformFacade's pay, coin-pay, lost-order and real-name authentication paths end to end
 * under Robolectric, against a PlatformServer started afresh for each test. Most tests first run
 * InitTest.init and a guest FastLoginTask, then call PlatformFacade and play the host's part
 * themselves. start reads the activity a caller asked for and builds it, and back feeds a finished
 * activity's result to its caller, so a pay walks from the game through AssistActivity,
 * ConcertActivity and CheckoutActivity and back out again. Results are read from Game or Answer
 * listeners, from the requests the server recorded, and from the tag uploads it received.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.baidu.game.pay.CheckoutActivity;
import com.baidu.game.unisdk.AssistActivity;
import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.ConcertActivity;
import com.baidu.game.unisdk.IResponse;
import com.baidu.game.unisdk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.login.task.FastLoginTask;
import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.LoginConfig;
import app.pay.PayOrderInfo;
import app.pay.request.CoinPayRequest;
import app.report.TagManager;
import app.task.LoginRequestTask;
import app.task.TaskRunner;
import passport.session.LoginManager;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Keeps only the last code and desc and ignores the order; code starts at Integer.MIN_VALUE so
     * a test can tell "never answered" from any real code, which tooSoon and authenticate rely on.
     */
    static class Answer implements IResponse<PayOrderInfo> {
        int code = Integer.MIN_VALUE;
        String desc;

        @Override
        public void onResponse(int code, String desc, PayOrderInfo order) {
            this.code = code;
            this.desc = desc;
        }
    }

    /** The game's listener behind PayResponseHandler / LostOrderResponseHandler: keeps the last call. */
    static class Game implements BDUniSDKOnResponseListener {
        /**
         * Volatile so that a value a callback writes on another thread is seen by the test's
         * polling reads; the string packs code, order id and extra info so one assertEquals checks
         * all three, while desc is left out.
         */
        volatile String last;

        public void onInitGameResponse(int code, String desc) { }
        public void onLoginResponse(int code, String desc) { }
        public void onPayResponse(int code, String desc, String orderId, String extraInfo) {
            last = "pay " + code + " " + orderId + " " + extraInfo;
        }
        public void onDealLostOrderResponse(int code, String desc, String orderId, String extraInfo) {
            last = "lost " + code + " " + orderId + " " + extraInfo;
        }
        public void onSessionInvalidListenerResponse() { }
        public void onGameExitResponse() { }
    }

    private PlatformServer server;
    private Activity game;
    private Game listener;

    @Before
    public void setUp() {
        // Each test gets a new server, so its recorded requests and tags hold only this test's
        // traffic; tearDown stops it.
        server = PlatformServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Statics outlive a test while the clock starts anew: forget the last pay's and upload's time,
        // and the tags an earlier test left queued (e.g. its pay's, kept back after a logout).
        SdkFacade.lastPayTime = 0;
        // Setting the last flush to now rather than zero makes tags queued in the test wait out
        // the upload window, which the pay test then passes by advancing the clock.
        TagManager.InstanceHolder.INSTANCE.lastFlushTime = SystemClock.elapsedRealtime();
        TagManager.InstanceHolder.INSTANCE.swapPending();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PayOrderInfo order(String orderId, String productId, String extInfo) {
        PayOrderInfo order = new PayOrderInfo();
        // Every order carries the same extraInfo, which is why each expected listener string ends
        // in game-data; extInfo is left to the caller and may be null, JSON, or deliberately not
        // JSON.
        order.extraInfo = "game-data";
        order.orderId = orderId;
        order.productId = productId;
        order.extInfo = extInfo;
        return order;
    }

    /** Init, then a guest login the way LoginSelectView's guest button runs it. */
    private void initAndLogIn() {
        // Init must answer 0 before the login task can run.
        assertEquals(0, InitTest.init(game, server));
        FastLoginTask request = new FastLoginTask(game, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
        request.setMode(0);
        request.act = 61;
        // 1 marks "not yet answered": await polls until the callback stores any other result code,
        // and the login must then have answered 0; msg and value are ignored.
        int[] code = {1};
        new TaskRunner(game, new LoginRequestTask<Object>(game, request, (resultCode, msg, value) -> code[0] = resultCode)).execute();
        InitTest.await(() -> code[0] != 1);
        assertEquals(0, code[0]);
    }

    /** The host's part: starts the activity that caller asked for last. */
    static <A extends Activity> A start(Activity caller, Class<A> cls) {
        // getNextStartedActivity takes the caller's oldest unread start intent, so successive
        // calls build the activities in the order they were started; the class name check fails
        // the test if the flow went somewhere else.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building with that very intent passes the SDK's extras on, and setup runs the lifecycle
        // through resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The host's part: hands callee's result back to caller. */
    static void back(Activity caller, Activity callee) {
        // The callee must already have called finish; its result code and data are then replayed
        // into the caller's onActivityResult, matched by the callee's starting intent.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Asks PlatformFacade to pay, with a PayResponseHandler to the game's listener. */
    private boolean startPay(PayOrderInfo order) {
        listener = new Game();
        PayResponseHandler handler = new PayResponseHandler(game);
        handler.setListener(listener);
        // Two seconds forward keeps each pay clear of the one-second window in which a repeated
        // pay is dropped without an answer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // True means the pay was started; false means PlatformFacade refused the order up front
        // and answered through handler.
        return PlatformFacade.pay(game, order, null, handler);
    }

    /** The host's part of a started pay; returns what reached the game's listener. */
    private String checkout() {
        // Each activity starts the next: the game starts AssistActivity, which starts
        // ConcertActivity, which starts CheckoutActivity.
        AssistActivity assist = start(game, AssistActivity.class);
        ConcertActivity concert = start(assist, ConcertActivity.class);
        CheckoutActivity checkout = start(concert, CheckoutActivity.class);
        // CheckoutActivity finishes by itself once the store has answered. Results are then handed
        // back innermost first, because back asserts isFinishing and concert only finishes after
        // it has received checkout's result.
        InitTest.await(checkout::isFinishing);
        back(concert, checkout);
        back(assist, concert);
        // Null if nothing reached the listener.
        return listener.last;
    }

    private String pay(PayOrderInfo order) {
        assertTrue(startPay(order));
        return checkout();
    }

    /** StatusCode and PayID of the tag 57 uploads of this test's orders ("o-..."), once n have arrived. */
    private String payTags(int n) {
        StringBuilder out = new StringBuilder();
        // await reruns the whole scan until n matching tags exist, so the builder is cleared at
        // the start of each pass; the list is locked against concurrent additions while it is
        // read.
        InitTest.await(() -> {
            out.setLength(0);
            int count = 0;
            synchronized (server.tags) {
                for (JSONObject tag : server.tags) {
                    JSONObject extend = tag.optJSONObject("Extend");
                    // Only tags with ID 57 whose PayID begins with o- count, which leaves out
                    // orders of the other tests; each entry reads as StatusCode, a space, PayID
                    // and a semicolon, e.g. "1 o-1;".
                    if ("57".equals(tag.optString("ID")) && extend.optString("PayID").startsWith("o-")) {
                        out.append(extend.optInt("StatusCode")).append(' ').append(extend.optString("PayID")).append(';');
                        count++;
                    }
                }
            }
            return count >= n;
        });
        return out.toString();
    }

    @Test
    public void payGoesThroughTheCheckoutToTheGame() throws Exception {
        initAndLogIn();
        // Tags queued within 25 s of the last upload wait for a later batch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        // The billing stand-in answers unpaid: cancelled, nothing verified.
        assertEquals("pay -30 o-1 game-data", pay(order("o-1", "gem_10", null)));
        // An unpaid checkout sends nothing to be verified: nothing is recorded under 80.
        assertTrue(server.received(80).isEmpty());

        // The test's own call makes the store answer a purchase: the server verifies its token.
        BillingClient.setNextPurchase("token-7");
        PayOrderInfo paid = order("o-2", "gem_10", "{\"a\":1}");
        assertEquals("pay 0 o-2 game-data", pay(paid));
        // A successful pay rewrites extInfo in place, appending the product id to the game's JSON:
        // {"a":1} becomes {"a":1,"productId":"gem_10"}.
        assertEquals("{\"a\":1,\"productId\":\"gem_10\"}", paid.extInfo);
        // The first recorded verification carries the store token, the game's order id as
        // CpOrderSerial and the logged-in credential as AccessToken.
        JSONObject verify = server.received(80).get(0).content;
        assertEquals("token-7", verify.getString("Token"));
        assertEquals("o-2", verify.getString("CpOrderSerial"));
        assertEquals(LoginManager.InstanceHolder.INSTANCE.getCredential(), verify.getString("AccessToken"));
        // A verified purchase is consumed at the store.
        assertTrue(BillingClient.consumedTokens.contains("token-7"));

        // A purchase the server refuses (no token) fails and stays unconsumed at the store.
        BillingClient.setNextPurchase("");
        assertEquals("pay -31 o-3 game-data", pay(order("o-3", "gem_10", null)));
        // The server answered the second verification with 80011, and the game got -31.
        assertEquals(80011, server.received(80).get(1).answer);
        // Still one: only token-7 from the earlier pay has been consumed.
        assertEquals(1, BillingClient.consumedTokens.size());
        // Two tags per order in the order received: o-1 ends with status 2, o-2 with 0, and o-3
        // gets 1 twice.
        assertEquals("1 o-1;2 o-1;1 o-2;0 o-2;1 o-3;1 o-3;", payTags(6));
    }

    @Test
    public void payChecksTheOrderBeforeAnythingStarts() {
        // Runs on the Application rather than an activity, and logs out first so that the login
        // check can be reached without a session.
        Application app = RuntimeEnvironment.getApplication();
        SdkFacade.SingletonHolder.instance.logout(app);
        Answer badId = new Answer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // An id containing a space is refused at once with -31 and error 5, before the login is
        // looked at.
        assertFalse(PlatformFacade.pay(app, order("A 1", "p1", null), null, badId));
        assertEquals(-31, badId.code);
        assertEquals(app.getString(R.string.bdp_sdk_pay_error_5), badId.desc);
        Answer tooLong = new Answer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // 129 characters is over the limit and gives the same error 5.
        assertFalse(PlatformFacade.pay(app, order("x".repeat(129), "p1", null), null, tooLong));
        assertEquals(app.getString(R.string.bdp_sdk_pay_error_5), tooLong.desc);

        // A 128-character id passes; the logged-out user is refused next.
        Answer loggedOut = new Answer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The id is now valid, so the refusal comes from the login check that follows it.
        assertFalse(PlatformFacade.pay(app, order("x".repeat(128), "p1", null), null, loggedOut));
        assertEquals(-31, loggedOut.code);
        assertEquals(app.getString(R.string.bdp_sdk_pay_error_6), loggedOut.desc);

        initAndLogIn();
        // No product: the game's PayResponseHandler gets -31 with the order.
        Game noProduct = new Game();
        PayResponseHandler handler = new PayResponseHandler(app);
        handler.setListener(noProduct);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The order is refused before any activity starts, and the handler reports it with the
        // order's id and extra info.
        assertFalse(PlatformFacade.pay(app, order("A-1_b", "", null), null, handler));
        assertEquals("pay -31 A-1_b game-data", noProduct.last);
        Answer badExt = new Answer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // extInfo that is not valid JSON gets error 8.
        assertFalse(PlatformFacade.pay(app, order("A-1_b", "p1", "not json"), null, badExt));
        assertEquals(app.getString(R.string.bdp_sdk_pay_error_8), badExt.desc);
        // A second pay within a second is dropped without an answer.
        Answer tooSoon = new Answer();
        // No clock advance since the previous call, so this pay falls inside the one-second
        // window; code stays at MIN_VALUE.
        assertFalse(PlatformFacade.pay(app, order("A-1_b", "p1", null), null, tooSoon));
        assertEquals(Integer.MIN_VALUE, tooSoon.code);

        // Codes other than 0, -3001 and -3002 (e.g. -3003 pending at the store) reach the game as -32.
        Answer pending = new Answer();
        // ResponseCallback is called directly, with no order, so no pay has to run to check how it
        // maps codes.
        new PlatformFacade.ResponseCallback(pending).onResult(-3003, "pending", null);
        assertEquals(-32, pending.code);
    }

    @Test
    public void upgradeScreenComesFirstForAnAccountWithEmail() {
        // These server settings, taken up by the login below, make AssistActivity start SdkConfig
        // instead of ConcertActivity.
        server.platformSwitch = "0";
        server.authenticationType = true;
        initAndLogIn();
        // Refused: -30 and no checkout.
        assertTrue(startPay(order("u-1", "gem_10", null)));
        AssistActivity assist = start(game, AssistActivity.class);
        SdkConfig upgrade = start(assist, SdkConfig.class);
        // Both buttons are shown; btnB refuses and btnA confirms.
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.btnA).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.btnB).getVisibility());
        upgrade.findViewById(R.id.btnB).performClick();
        back(assist, upgrade);
        assertEquals("pay -30 u-1 game-data", listener.last);
        // After the refusal the game has started nothing further.
        assertNull(shadowOf(game).getNextStartedActivity());
        // Confirmed: the pay goes on to the checkout (unpaid).
        assertTrue(startPay(order("u-2", "gem_10", null)));
        assist = start(game, AssistActivity.class);
        upgrade = start(assist, SdkConfig.class);
        upgrade.findViewById(R.id.btnA).performClick();
        back(assist, upgrade);
        // checkout() reads a second AssistActivity start from the game, so confirming restarts the
        // pay flow rather than continuing in this assist.
        assertEquals("pay -30 u-2 game-data", checkout());
    }

    @Test
    public void coinPayAndLostOrdersReachServerAndGame() throws Exception {
        initAndLogIn();
        PayOrderInfo order = order("c-1", "coins", null);
        // The coin pay needs the logged-in user's id and an amount; 600 is sent unchanged as
        // TotalAmount.
        order.uid = SdkFacade.SingletonHolder.instance.getUserId(game);
        order.amount = 600;
        CoinPayRequest request = new CoinPayRequest(game, ApiConfig.cashUrl, LoginConfig.SingletonHolder.instance);
        request.accessToken = SdkFacade.SingletonHolder.instance.getAccessToken(game);
        request.order = order;
        String[] result = new String[1];
        // The callback stores code and msg as one string, which the await polls for.
        Dispatcher.getInstance().execute(request, MainThreadCallback.of((code, msg, value) -> result[0] = code + " " + msg));
        InitTest.await(() -> result[0] != null);
        assertEquals("0 ok", result[0]);
        // The request recorded under 81 carries the order serial, the amount and the uid.
        JSONObject sent = server.received(81).get(0).content;
        assertEquals("c-1 600 " + order.uid, sent.getString("CooperatorOrderSerial") + " " + sent.getString("TotalAmount") + " " + sent.getString("Uid"));

        Game listener = new Game();
        LostOrderResponseHandler lost = new LostOrderResponseHandler(game);
        lost.setListener(listener);
        // The lost-order handler is fed a result directly with the coin-pay order, and reports it
        // to the game with the lost prefix.
        lost.onResult(0, "ok", order);
        assertEquals("lost 0 c-1 game-data", listener.last);
    }

    /** Opens the authentication form, fills it in and presses button; returns the game's code. */
    private int authenticate(String name, String id, int button) {
        Answer answer = new Answer();
        // For a logged-in user who is not yet verified, login shows the real-name form instead of
        // answering at once.
        PlatformFacade.login(game, answer);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_real_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_id_number)).setText(id);
        form.findViewById(button).performClick();
        // The answer may only come after the form's request completes, so the code is polled until
        // it leaves MIN_VALUE.
        InitTest.await(() -> answer.code != Integer.MIN_VALUE);
        return answer.code;
    }

    @Test
    public void authenticationAnswersZeroOrMinus50() throws Exception {
        SdkFacade.SingletonHolder.instance.logout(game);
        Answer loggedOut = new Answer();
        // Logged out, login answers -50 at once without showing a form.
        PlatformFacade.login(game, loggedOut);
        assertEquals(-50, loggedOut.code);

        initAndLogIn();
        // The first submit and the cancel both answer -50, and only the third call answers 0.
        assertEquals(-50, authenticate("Li Lei", "110105", R.id.btn_submit));
        assertEquals(-50, authenticate("Li Lei", "11010519491231002X", R.id.btn_cancel));
        assertEquals(0, authenticate("Li Lei", "11010519491231002X", R.id.btn_submit));
        // The second request recorded under 90 is the successful submit. It sends the name and the
        // session's access token, and since only two were recorded, the cancel sent nothing.
        JSONObject sent = server.received(90).get(1).content;
        assertEquals("Li Lei", sent.getString("RealName"));
        assertEquals(SdkFacade.SingletonHolder.instance.getAccessToken(game), sent.getString("AccessToken"));
        assertEquals(2, server.received(90).size());

        // Verified: the next call answers 0 without a form.
        Dialog form = ShadowDialog.getLatestDialog();
        Answer again = new Answer();
        PlatformFacade.login(game, again);
        assertEquals(0, again.code);
        assertEquals(form, ShadowDialog.getLatestDialog());
    }
}
