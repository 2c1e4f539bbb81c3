/*
 * Receives a login result, logs it, and ends the held activity by passing the code and message on
 * with no payload.
 */
package app.ads;

import android.util.Log;

import com.baidu.game.unisdk.ConcertActivity;

import passport.session.ResultCallback;

/**
 * 登录回调
 */
public class ConcertLoginCallbackAlt implements ResultCallback<Void> {

    /** 持有上下文，唤起SDK的Activity */
    public final ConcertActivity activity;

    public ConcertLoginCallbackAlt(ConcertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int errorCode, String message, Void response) {
        Log.d("BDGameSDKLog", "ConcertActivity login callback" + errorCode + message);

        // The two branches make the same call, so whatever errorCode holds is handed through
        // unchanged.
        if (0 == errorCode) {
            // 登录成功
            ConcertActivity.finishWithResult(this.activity, errorCode, message, null);
        } else {
            // 登录错误
            ConcertActivity.finishWithResult(this.activity, errorCode, message, null);
        }
    }
}
