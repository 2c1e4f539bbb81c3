/*
 * Turns any session-invalid response into a call to the shared listener's
 * onSessionInvalidListenerResponse, ignoring the result code, description and data.
 */
package app.ads;

import android.content.Context;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.IResponse;

public class SessionInvalidHandler implements IResponse {

    /**
     * Static, so setListener on any instance changes the listener for all instances.
     */
    public static BDUniSDKOnResponseListener listener;

    public SessionInvalidHandler(Context ctx) {
    }

    public void setListener(BDUniSDKOnResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(int resultCode, String resultDesc, Object data) {
        if (null != this.listener) {
            this.listener.onSessionInvalidListenerResponse();
        }
    }
}
