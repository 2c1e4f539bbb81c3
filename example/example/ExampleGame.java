package example;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;

import app.ads.LaunchParams;
import app.ads.LoginResponseHandler;
import app.ads.PlatformFacade;
import app.ads.SdkFacade;

/**
 * The example game: one Activity that makes the SDK's public calls and prints what each returned.
 */
public class ExampleGame extends Activity implements BDUniSDKOnResponseListener {

    public Integer initCode;

    static void print(String line) {
        System.out.println("game: " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginResponseHandler handler = new LoginResponseHandler(this);
        handler.setListener(this);
        LaunchParams params = new LaunchParams();
        params.setTimestamp(1001);
        params.setToken("example-app-key");
        PlatformFacade.init(this, params, handler);
    }

    @Override
    public void onInitGameResponse(int resultCode, String resultDesc) {
        initCode = resultCode;
        print("init -> " + resultCode + " " + resultDesc);
        print("channel -> " + SdkFacade.SingletonHolder.instance.getChannelId(this));
    }

    @Override
    public void onLoginResponse(int resultCode, String resultDesc) {
        print("login -> " + resultCode + " " + resultDesc);
    }

    @Override
    public void onPayResponse(int resultCode, String resultDesc, String orderId, String extraInfo) {
        print("pay -> " + resultCode + " " + resultDesc + " order " + orderId + " extra " + extraInfo);
    }

    @Override
    public void onDealLostOrderResponse(int resultCode, String resultDesc, String orderId, String extraInfo) {
        print("lost order -> " + resultCode + " " + resultDesc + " order " + orderId);
    }

    @Override
    public void onSessionInvalidListenerResponse() {
        print("session invalid");
    }

    @Override
    public void onGameExitResponse() {
        print("exit");
    }
}
