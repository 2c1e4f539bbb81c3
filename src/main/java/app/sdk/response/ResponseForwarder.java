/*
 * Adapter that receives SDK responses and forwards the code, message and data to a static handler
 * on the SDK class.
 */
package app.sdk.response;

import com.baidu.game.unisdk.IResponse;
import com.baidu.game.unity.UnityAndroidGameSDK;

public class ResponseForwarder implements IResponse {

    public ResponseForwarder(UnityAndroidGameSDK sdk) {
    }

    @Override
    public void onResponse(int code, String message, Object data) {
        // The cast needs data to be null; any other object throws ClassCastException.
        Void payload = (Void) data;
        if (code != 0) {
            UnityAndroidGameSDK.c_3.a(code, message, payload);
            return;
        }
        UnityAndroidGameSDK.c_3.a(code, message, payload);
    }
}
