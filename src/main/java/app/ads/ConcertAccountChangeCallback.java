/*
 * Receives the result of an account switch, logs the code and message, and finishes the held
 * activity with them and no payload.
 */
package app.ads;

import android.util.Log;

import com.baidu.game.unisdk.ConcertActivity;

import passport.session.ResultCallback;

/**
 * 切换账号回调
 */
public class ConcertAccountChangeCallback implements ResultCallback<Void> {

    /** 持有上下文，唤起SDK的Activity */
    public final ConcertActivity activity;

    public ConcertAccountChangeCallback(ConcertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int errorCode, String message, Void response) {
        Log.d("BDGameSDKLog", "ConcertActivity changeAccount callback" + errorCode + message);

        // Both branches make the same call, so success and failure reach the activity the same
        // way. Only errorCode tells them apart.
        if (0 == errorCode) {
            // 切换成功
            ConcertActivity.finishWithResult(this.activity, errorCode, message, null);
        } else {
            // 切换错误
            ConcertActivity.finishWithResult(this.activity, errorCode, message, null);
        }
    }
}
