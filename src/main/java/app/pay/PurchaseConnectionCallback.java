/*
 * Listener handed to GooglePay.startConnection for one checkout. It carries the order and the
 * checkout view; a good setup starts that purchase, and a bad one tags the failure and ends the
 * checkout with -3002. The connection state is updated on every callback.
 */
package app.pay;

import app.report.PerformanceTag;
import app.report.TagManager;
import app.util.ApkChannelReader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Waits for the billing connection that a checkout needs: once connected it buys the order; a
 * failed connection ends the checkout with -3002.
 */
public class PurchaseConnectionCallback implements BillingClientStateListener {

    /**
     * The GooglePay whose connection state this listener updates and whose purchase and finish
     * methods it calls.
     */
    public final GooglePay pay;
    public final PayOrderInfo order;
    public final GooglePayCheckController controller;

    public PurchaseConnectionCallback(GooglePay pay, PayOrderInfo order, GooglePayCheckController controller) {
        this.pay = pay;
        this.order = order;
        this.controller = controller;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Setup success confirms the connecting state set by startConnection.
            pay.connectionState.set(1);
            onConnected();
        } else {
            // A device without billing stays marked (state 2), so later checkouts fail at once;
            // other failures allow a new connection attempt.
            pay.connectionState.set(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ? 2 : 0);
            // The store's debug message goes only into the tag reason; the game sees the localized
            // failure text.
            onFailed(billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect only resets the state, so the next checkout can connect again. A checkout
        // in progress gets no result from this event.
        pay.connectionState.set(0);
    }

    public void onConnected() {
        // Starts a purchase only for the order this listener was built with, so one instance
        // serves one checkout.
        pay.startPurchase(controller, order);
    }

    /**
     * Tags the failure with the store's message and ends the checkout with -3002.
     */
    public void onFailed(String message) {
        TagManager.addTag(controller.getAppContext(), PerformanceTag.create(57).setStatus(PayStatus.fail,
                "connect google play failed: " + message, order.orderId));
        // Goes through finish, so this counts as the order's one result and later results are
        // ignored.
        pay.finish(controller, -3002, controller.getAppContext().getString(
                ApkChannelReader.getStringId(controller.getAppContext(), "bdp_pay_failed")), order);
    }
}
