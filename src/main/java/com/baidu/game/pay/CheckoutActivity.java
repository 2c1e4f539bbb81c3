/*
 * Opens the payment check screen for one order. The order is accepted under either of two extra
 * names and is always passed on under "order". The activity owns a ViewStack over a bare
 * FrameLayout and returns it as its navigator. Its results, including the cancel from back, are
 * handed to stack.setResult with a code.
 */
package com.baidu.game.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import app.ads.BaseLogoutActivity;
import app.login.view.ViewStack;
import app.pay.GooglePayCheckController;
import app.pay.PayOrderInfo;
import app.util.ApkChannelReader;

/**
 * The checkout screen: hosts GooglePayCheckController for the order in the "order" extra (or
 * "intent_key_pay_order_info"). Its result goes back through the intent_key_callback_* extras;
 * back answers -3001 (cancelled), a missing order -3002.
 */
public class CheckoutActivity extends BaseLogoutActivity {

    public ViewStack stack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the window must not close it, since that would end the checkout with no
        // result code.
        setFinishOnTouchOutside(false);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        stack = new ViewStack(this, container);

        Intent intent = getIntent();
        PayOrderInfo order = intent.getParcelableExtra("order");
        if (order == null) {
            order = intent.getParcelableExtra("intent_key_pay_order_info");
        }
        if (order == null) {
            // Without an order nothing is pushed, so the screen only reports the failure.
            stack.setResult(-3002, getString(ApkChannelReader.getStringId(this, "bdp_pay_failed")), null);
            return;
        }
        // The game's callback data comes back to it as the order's extraInfo.
        String callbackExtra = intent.getStringExtra("callback_extra");
        // An extraInfo already on the order wins over the callback_extra value.
        if (TextUtils.isEmpty(order.extraInfo) && !TextUtils.isEmpty(callbackExtra)) {
            order.extraInfo = callbackExtra;
        }
        // The controller reads the order from the "order" extra.
        intent.putExtra("order", order);
        stack.push(new GooglePayCheckController(stack), null);
    }

    @Override
    public ViewStack getNavigator() {
        return stack;
    }

    @Override
    public void onBackPressed() {
        PayOrderInfo order = getIntent().getParcelableExtra("order");
        // Does not call super; the cancel goes through the stack with the order read from "order",
        // which onCreate filled even when the order came under the other name.
        stack.setResult(-3001, getString(ApkChannelReader.getStringId(this, "bdp_pay_canceled")), order);
    }
}
