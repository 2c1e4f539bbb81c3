/*
 * Forwards a payment response to the shared static listener, splitting the PayOrderInfo into its
 * order id and extra info.
 */
package app.ads;

import android.content.Context;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.IResponse;

import app.pay.PayOrderInfo;

public class PayResponseHandler implements IResponse<PayOrderInfo> {

    /**
     * Static, so this field is shared by all instances and replaced by each setListener call.
     */
    public static BDUniSDKOnResponseListener listener;

    public PayResponseHandler (Context ctx) {
    }

    public void setListener(BDUniSDKOnResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(int errorCode, String message, PayOrderInfo payInfo) {
        if (null != this.listener) {
            this.listener.onPayResponse(errorCode, message, payInfo.orderId, payInfo.extraInfo);
        }
    }
}
