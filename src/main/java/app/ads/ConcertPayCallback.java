/*
 * Passes a payment result straight to the held activity's finishWithResult, including the order
 * info as payload, whether the code means success or failure.
 */
package app.ads;

import com.baidu.game.unisdk.ConcertActivity;

import app.pay.PayOrderInfo;
import passport.session.ResultCallback;

/**
 * 支付回调
 */
public class ConcertPayCallback implements ResultCallback<PayOrderInfo> {

    /** 持有上下文，唤起SDK的Activity */
    public final ConcertActivity activity;

    public ConcertPayCallback(ConcertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int errorCode, String message, PayOrderInfo response) {
        // 支付回调
        ConcertActivity.finishWithResult(this.activity, errorCode, message, response);
    }
}
