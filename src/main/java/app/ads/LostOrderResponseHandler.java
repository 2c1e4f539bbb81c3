/*
 * Relays the result of a lost-order check to the shared listener. It passes on the code and
 * message, together with the order id and extra info taken from the PayOrderInfo.
 */
package app.ads;

import android.content.Context;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;

import app.pay.PayOrderInfo;
import passport.session.ResultCallback;

public class LostOrderResponseHandler implements ResultCallback<PayOrderInfo> {

    /**
     * Static, so this field is shared by all instances and set through setListener.
     */
    public static BDUniSDKOnResponseListener listener;

    public LostOrderResponseHandler (Context ctx) {
    }

    public void setListener(BDUniSDKOnResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String message, PayOrderInfo response) {
        if (null != this.listener) {
            this.listener.onDealLostOrderResponse(code, message, response.orderId, response.extraInfo);
        }
    }
}
