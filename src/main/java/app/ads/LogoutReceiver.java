/*
 * Fans a logout broadcast out to a list of callbacks. BaseLogoutActivity owns the list and the
 * registration; this class only reads the code and text from the intent and calls each callback in
 * order.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import passport.session.ResultCallback;

import java.util.List;

public class LogoutReceiver extends BroadcastReceiver {
    public List<ResultCallback<Void>> callbacks = null;
    public Context context;

    public LogoutReceiver(Context context) {
        // Keeps the application context, which is where the receiver is registered and
        // unregistered.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GameService", "onReceive brocastLogout");
        if ("com.baidu.platformsdk.intent.login".equals(intent.getAction())) {
            if (this.callbacks != null && this.callbacks.size() > 0) {
                // A missing result_code arrives as -1001.
                int errorCode = intent.getIntExtra("result_code", -1001);
                String errorMsg = intent.getStringExtra("result_desc");

                for (int i = 0; i < this.callbacks.size(); ++i) {
                    ResultCallback<Void> callback = this.callbacks.get(i);

                    // Each call is guarded, so one failing callback does not stop the rest.
                    try {
                        callback.onResult(errorCode, errorMsg, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }
    }
}
