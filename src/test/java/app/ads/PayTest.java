package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.baidu.game.pay.CheckoutActivity;
import com.baidu.game.unisdk.AssistActivity;
import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.ConcertActivity;
import com.baidu.game.unisdk.IResponse;
import com.baidu.game.unisdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.login.task.FastLoginTask;
import app.network.ApiConfig;
import app.network.LoginConfig;
import app.pay.PayOrderInfo;
import app.task.LoginRequestTask;
import app.task.TaskRunner;
import passport.session.LoginManager;
import passport.session.ResultCallback;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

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

    @Before
    public void setUp() {
        server = PlatformServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PayOrderInfo order(String orderId, String productId, String extInfo) {
        PayOrderInfo order = new PayOrderInfo();
        order.extraInfo = "game-data";
        order.orderId = orderId;
        order.productId = productId;
        order.extInfo = extInfo;
        return order;
    }

    /** Init, then a guest login the way LoginSelectView's guest button runs it. */
    private void initAndLogIn() {
        assertEquals(0, InitTest.init(game, server));
        FastLoginTask request = new FastLoginTask(game, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
        request.setMode(0);
        request.act = 61;
        int[] code = {1};
        new TaskRunner(game, new LoginRequestTask<Object>(game, request, (c, m, v) -> code[0] = c)).execute();
        InitTest.await(() -> code[0] != 1);
        assertEquals(0, code[0]);
    }

    /** The host's part: starts the activity that caller asked for last. */
    static <A extends Activity> A start(Activity caller, Class<A> cls) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The host's part: hands callee's result back to caller. */
    static void back(Activity caller, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Runs a pay from PlatformFacade through the checkout to the game's PayResponseHandler. */
    private String pay(PayOrderInfo order) {
        Game listener = new Game();
        PayResponseHandler handler = new PayResponseHandler(game);
        handler.setListener(listener);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(PlatformFacade.pay(game, order, null, handler));
        AssistActivity assist = start(game, AssistActivity.class);
        ConcertActivity concert = start(assist, ConcertActivity.class);
        CheckoutActivity checkout = start(concert, CheckoutActivity.class);
        InitTest.await(checkout::isFinishing);
        back(concert, checkout);
        back(assist, concert);
        return listener.last;
    }

    /** The tag 57 uploads (StatusCode, PayID) once n have arrived. */
    private String payTags(int n) {
        InitTest.await(() -> server.tags.size() >= n);
        StringBuilder out = new StringBuilder();
        for (org.json.JSONObject tag : server.tags) {
            if ("57".equals(tag.optString("ID"))) {
                org.json.JSONObject extend = tag.optJSONObject("Extend");
                out.append(extend.optInt("StatusCode")).append(' ').append(extend.optString("PayID")).append(';');
            }
        }
        return out.toString();
    }

    @Test
    public void payGoesThroughTheCheckoutToTheGame() throws Exception {
        initAndLogIn();
        // Tags queued within 25 s of the last upload wait for a later batch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        // The billing stand-in answers unpaid: cancelled, nothing verified.
        assertEquals("pay -30 o-1 game-data", pay(order("o-1", "gem_10", null)));
        assertTrue(server.received(80).isEmpty());

        // The test's own call makes the store answer a purchase: the server verifies its token.
        BillingClient.setNextPurchase("token-7");
        assertEquals("pay 0 o-2 game-data", pay(order("o-2", "gem_10", "{\"a\":1}")));
        org.json.JSONObject verify = server.received(80).get(0).content;
        assertEquals("token-7", verify.getString("Token"));
        assertEquals("o-2", verify.getString("CpOrderSerial"));
        assertEquals(LoginManager.InstanceHolder.INSTANCE.getCredential(), verify.getString("AccessToken"));
        assertTrue(BillingClient.consumedTokens.contains("token-7"));
        assertEquals("1 o-1;2 o-1;1 o-2;0 o-2;", payTags(4));
    }
}
