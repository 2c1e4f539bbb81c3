/*
 * Runs one Google Play purchase at a time through state kept on the shared instance. init builds
 * the billing client. startConnection connects it with a PurchaseConnectionCallback, which calls
 * startPurchase, and the store's answer comes back through the listener into handlePurchases.
 * handlePurchases matches the purchase to currentOrder and the checkout in viewRef. verify sends
 * the token to the server and consumes the purchase only after the server accepts it. Every path
 * ends in finish, which reports through the checkout view. purchaseCompleted is only ever set to
 * true here, so it must be reset before the next order or that order's result is dropped.
 */
package app.pay;

import app.ads.MainThreadCallback;
import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.LoginConfig;
import app.pay.request.ProductPayRequest;
import app.report.PerformanceTag;
import app.report.TagManager;
import app.sdk.diagnostics.AppContext;
import app.util.ApkChannelReader;
import passport.session.LoginManager;
import passport.session.ResultCallback;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Google Play purchase of one order at a time: looks the product up, runs the store's billing flow,
 * has the server verify the purchase token (ProductPayRequest) and consumes the purchase once the
 * server has accepted it. The result goes back through the checkout view: 0 paid, -3001 cancelled,
 * -3002 failed, -3003 pending at the store.
 */
public class GooglePay {

    /**
     * The one instance that holds all checkout state.
     */
    public static final GooglePay instance = new GooglePay();

    /** The purchase of the running checkout, once the store reports it. */
    public static Purchase lastPurchase;

    /**
     * Null until init; startConnection, startPurchase and verify use it without a check, so init
     * must come first.
     */
    public BillingClient billingClient;
    /** The context the billing client was built with. */
    public WeakReference<Context> activityRef;
    /** The checkout view of the running order. */
    public WeakReference<GooglePayCheckController> viewRef;
    /**
     * handlePurchases acts on a store update only while this is set and the checkout view is still
     * alive.
     */
    public PayOrderInfo currentOrder;
    /** Set once the running order has its result, so it is reported only once. */
    public boolean purchaseCompleted;
    public boolean shouldConnect;
    /** 0 not connected, 1 connecting or connected, 2 billing unavailable on this device. */
    public final AtomicInteger connectionState = new AtomicInteger(0);

    /**
     * Registered with the billing client in init, so every purchase update of that client ends up
     * in handlePurchases.
     */
    public final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            handlePurchases(billingResult, purchases);
        }
    };

    /**
     * Builds the billing client; the game calls this (through the SDK init) before any checkout.
     */
    public void init(Context context) {
        // Held weakly so the SDK does not keep the context from being collected.
        activityRef = new WeakReference<>(context);
        // enablePendingPurchases lets purchases in the pending state reach handlePurchases, which
        // ends them with -3003. Each init replaces the client, so an earlier client's connection
        // is not reused.
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        connectionState.set(0);
    }

    public void startConnection(PurchaseConnectionCallback callback) {
        // The state is set to 1 before the asynchronous connect, so it reads as "connecting" at
        // once; the callback later sets it to 1, 0 or 2.
        connectionState.set(1);
        billingClient.startConnection(callback);
    }

    /**
     * Looks the order's product up and launches the billing flow for it on the checkout's activity.
     */
    public void startPurchase(final GooglePayCheckController controller, final PayOrderInfo order) {
        // Looks up a single one-time (INAPP) product per call.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(order.productId).setProductType(BillingClient.ProductType.INAPP).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product)).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
                // A non-OK lookup, a null list or an empty list all end the order with -3002, and
                // no billing flow starts.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                    fail(controller, order, "product not found: " + order.productId + " " + result.getDebugMessage());
                    return;
                }
                BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details.get(0)).build();
                // The order id travels with the purchase, so the store's record names the order.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(item))
                        .setObfuscatedAccountId(order.uid)
                        .setObfuscatedProfileId(order.orderId)
                        .build();
                // A successful launch only opens the store's screen. The purchase result arrives
                // later in handlePurchases, so this path reports nothing itself, while a failed
                // launch ends the checkout right away.
                BillingResult launch = billingClient.launchBillingFlow(controller.getActivity(), flowParams);
                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fail(controller, order, "launch billing flow failed: " + launch.getDebugMessage());
                }
            }
        });
    }

    /**
     * The store's answer to the billing flow of the running order.
     */
    public void handlePurchases(BillingResult result, List<Purchase> purchases) {
        // With no checkout view or no order, the update is only logged; nothing is verified,
        // tagged or finished.
        GooglePayCheckController controller = viewRef != null ? viewRef.get() : null;
        PayOrderInfo order = currentOrder;
        if (controller == null || order == null) {
            Log.w("GooglePay", "purchase update without a running checkout: " + result.getResponseCode());
            return;
        }
        int code = result.getResponseCode();
        // Cancel is checked before the OK test so that it is reported as -3001 with status cancel,
        // not as a failure.
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            TagManager.addTag(controller.getAppContext(), PerformanceTag.create(57).setStatus(PayStatus.cancel, "user canceled", order.orderId));
            finish(controller, -3001, controller.getAppContext().getString(
                    ApkChannelReader.getStringId(controller.getAppContext(), "bdp_pay_canceled")), order);
            return;
        }
        // Any other non-OK code, or OK with a null list, ends the order with -3002.
        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(controller, order, "purchase failed: " + code + " " + result.getDebugMessage());
            return;
        }
        // Only the first purchase whose products include the order's product is handled; any
        // others in the list are ignored. When none match, the order fails after the loop.
        for (Purchase purchase : purchases) {
            if (!purchase.getProducts().contains(order.productId)) {
                continue;
            }
            // Recorded before the state check, so a pending purchase is kept as well.
            lastPurchase = purchase;
            // Only PURCHASED goes to server verification. Any other state ends the checkout with
            // -3003 and makes no server call.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                verify(controller, order, purchase);
            } else {
                // A pending payment is not granted until the store completes it.
                TagManager.addTag(controller.getAppContext(), PerformanceTag.create(57).setStatus(PayStatus.pending, "purchase pending", order.orderId));
                finish(controller, -3003, controller.getAppContext().getString(
                        ApkChannelReader.getStringId(controller.getAppContext(), "bdp_pay_pending")), order);
            }
            return;
        }
        fail(controller, order, "no purchase for product " + order.productId);
    }

    /**
     * Sends the purchase token to the server. Only an accepted purchase is consumed and reported as
     * paid; a rejected one stays unconsumed at the store.
     */
    public void verify(final GooglePayCheckController controller, final PayOrderInfo order, final Purchase purchase) {
        // The context comes from the checkout view and is captured for the asynchronous callback
        // below.
        final Context context = controller.getAppContext();
        ProductPayRequest request = new ProductPayRequest(context, ApiConfig.cashUrl, LoginConfig.SingletonHolder.instance);
        // The credential comes from the shared LoginManager, not from order.uid.
        request.accessToken = LoginManager.InstanceHolder.INSTANCE.getCredential();
        request.order = order;
        request.token = purchase.getPurchaseToken();
        // Queued on the Dispatcher pool, so verify returns before the server answers; the outcome
        // arrives in onResult.
        Dispatcher.getInstance().execute(request, MainThreadCallback.of(new ResultCallback<Void>() {
            @Override
            public void onResult(int code, String msg, Void unused) {
                // Any non-zero code ends the order with -3002 and leaves the purchase unconsumed
                // at the store. This covers a server refusal as well as Dispatcher's -1 and
                // Integer.MIN_VALUE failures.
                if (code != 0) {
                    fail(controller, order, "verify failed: " + code + " " + msg);
                    return;
                }
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The consume is started but not awaited. Success is reported right after, so a
                // failed consume only logs and changes nothing for the game.
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // The server already granted the order; only the store record stays open.
                            Log.w("GooglePay", "consume failed: " + result.getDebugMessage());
                        }
                    }
                });
                // The tag and the event are recorded before finish, so they are recorded even if
                // the order already has a result.
                TagManager.addTag(context, PerformanceTag.create(57).setStatus(PayStatus.success, "pay success", order.orderId));
                AppContext.getInstance(context).reportEvent("bd_sdk_pay_success");
                finish(controller, 0, context.getString(ApkChannelReader.getStringId(context, "bdp_pay_success")), order);
            }
        }));
    }

    /**
     * Every failure gets a fail tag carrying the reason and ends with -3002 and the localized
     * failure text. The reason goes only to the tag, never to the game.
     */
    public void fail(GooglePayCheckController controller, PayOrderInfo order, String reason) {
        Context context = controller.getAppContext();
        TagManager.addTag(context, PerformanceTag.create(57).setStatus(PayStatus.fail, reason, order.orderId));
        finish(controller, -3002, context.getString(ApkChannelReader.getStringId(context, "bdp_pay_failed")), order);
    }

    /**
     * Reports the running order's result once, through its checkout view, which closes the screen.
     */
    public void finish(GooglePayCheckController controller, int code, String message, PayOrderInfo order) {
        // A second or later result for the same order is ignored, such as a late store update
        // after a failed launch. Tags added before the call are still recorded.
        if (purchaseCompleted) {
            return;
        }
        purchaseCompleted = true;
        controller.setResult(code, message, order);
    }
}
