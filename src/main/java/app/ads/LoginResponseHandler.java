/*
 * Routes three SDK events to one shared listener: login results arrive through onResponse,
 * game-init results through onResult, and exit through onExit. Each method does nothing while no
 * listener is set.
 */
package app.ads;

import android.content.Context;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.IResponse;

import passport.session.ResultCallback;

public class LoginResponseHandler implements IResponse, ResultCallback, ExitCallback {

    /**
     * The field is static, so setListener on any instance replaces the listener for every
     * instance.
     */
    public static BDUniSDKOnResponseListener listener;

    public LoginResponseHandler(Context ctx) {
    }

    public void setListener(BDUniSDKOnResponseListener listener) {
        this.listener = listener;
    }

    /** 登录结果回调 */
    @Override
    public void onResponse(int statusCode, String message, Object response) {
        if (null != this.listener) {
            this.listener.onLoginResponse(statusCode, message);
        }
    }

    /** 初始化游戏结果回调 */
    @Override
    public void onResult(int resultCode, String resultDesc, Object data) {
        if (null != this.listener) {
            this.listener.onInitGameResponse(resultCode, resultDesc);
        }
    }

    /** 退出游戏回调 */
    @Override
    public void onExit() {
        if (null != this.listener) {
            this.listener.onGameExitResponse();
        }
    }
}
