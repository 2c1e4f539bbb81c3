/*
 * Drives the SDK from a single Activity: onCreate makes itself the response listener on a
 * LoginResponseHandler and starts platform init, and every later call goes through PlatformFacade,
 * SdkFacade or SdkCore and prints what comes back. Asynchronous answers arrive either through the
 * BDUniSDKOnResponseListener methods below or through lambdas passed with each call, and both only
 * print. initCode and authenticationCode start null and are set by their callbacks, so a caller
 * can poll them to know an answer came. setUpAds must run before the ad methods, since they use
 * the managers it creates.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.game.unisdk.BDUniSDKInterstitialListener;
import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.BDUniSDKRewardedVideoListener;

import app.ads.ErrorActivity;
import app.ads.InterstitialAdManager;
import app.ads.LaunchParams;
import app.ads.LoginResponseHandler;
import app.ads.PayResponseHandler;
import app.ads.PlatformFacade;
import app.ads.RewardedVideoManager;
import app.ads.SdkCore;
import app.ads.SdkFacade;
import app.pay.PayOrderInfo;
import passport.session.AccountExtra;
import app.network.SdkInfo;

/**
 * The example game: one Activity that makes the SDK's public calls and prints what each returned.
 */
public class ExampleGame extends Activity implements BDUniSDKOnResponseListener {

    /**
     * Null until onInitGameResponse runs; ExampleMain waits for it to become non-null before it
     * makes any other call.
     */
    public Integer initCode;
    /**
     * Null until the authenticate callback fires, which gives a caller a poll point the same way
     * initCode does.
     */
    public Integer authenticationCode;
    /**
     * Created in onCreate and reused by showExitDialog and login, so those work only after
     * onCreate.
     */
    public LoginResponseHandler handler;
    public InterstitialAdManager interstitials;
    public RewardedVideoManager videos;

    /**
     * Static, so AdEvents can use it as well; every output line gets the game: prefix so it can be
     * told apart from the driver's own lines.
     */
    static void print(String line) {
        System.out.println("game: " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to this Activity and its listener is this same object, so init and
        // login answers land in onInitGameResponse and onLoginResponse.
        handler = new LoginResponseHandler(this);
        handler.setListener(this);
        LaunchParams params = new LaunchParams();
        params.setTimestamp(1001);
        params.setToken("example-app-key");
        // Init is asynchronous; its result comes back later through onInitGameResponse.
        PlatformFacade.init(this, params, handler);
    }

    public void showExitDialog() {
        PlatformFacade.showExitDialog(this, handler, true);
    }

    /** The SDK's login: the call named logout starts it. */
    public void login() {
        PlatformFacade.logout(this, handler);
    }

    public void printAccount() {
        SdkFacade sdk = SdkFacade.SingletonHolder.instance;
        // info may be null, and then the shown name prints as null; the email field is what is
        // printed as the name.
        AccountExtra info = sdk.getUserInfo(this);
        print("logged in -> " + sdk.isLoggedIn(this) + ", user id -> " + sdk.getUserId(this));
        print("access token -> " + sdk.getAccessToken(this) + ", session id -> " + sdk.getSessionId(this));
        print("shown name -> " + (info == null ? null : info.email));
    }

    public void loginWithSavedPassport() {
        SdkCore.SingletonHolder.instance.loginAccount(this,
                (code, desc, none) -> print("login from the saved passport -> " + code + " " + desc));
    }

    /** The login screen with the provider icons, whatever passport is saved. */
    public void changeAccount() {
        // The user id is read when the callback runs, so it shows the account after the change
        // rather than before it.
        SdkCore.SingletonHolder.instance.changeAccount(this,
                (code, desc, none) -> print("change account -> " + code + " " + desc + ", user id "
                        + SdkFacade.SingletonHolder.instance.getUserId(this)));
    }

    public void logout() {
        SdkFacade.SingletonHolder.instance.logout(this);
        // isLoggedIn is read right after logout returns, so the printed flag is the state at that
        // moment.
        print("logout -> logged in " + SdkFacade.SingletonHolder.instance.isLoggedIn(this));
    }

    public void pay(String orderId, String productId) {
        // A fresh PayResponseHandler for each pay, with this Activity as its listener, so the
        // result reaches onPayResponse.
        PayResponseHandler payHandler = new PayResponseHandler(this);
        payHandler.setListener(this);
        PayOrderInfo order = new PayOrderInfo();
        order.orderId = orderId;
        order.productId = productId;
        order.extraInfo = "level-3";
        // The printed value is what PlatformFacade.pay returns at once; the pay result itself
        // arrives later through onPayResponse.
        print("pay " + orderId + " started -> " + PlatformFacade.pay(this, order, null, payHandler));
    }

    /** The same checks through the singleton, which answers the SDK's own codes. */
    public void payThroughSdkFacade(String orderId, String productId) {
        PayOrderInfo order = new PayOrderInfo();
        order.orderId = orderId;
        order.productId = productId;
        // Here the result goes to the lambda, not to onPayResponse, and no extraInfo is set on
        // this order.
        SdkFacade.SingletonHolder.instance.pay(this, order, null,
                (code, desc, paid) -> print("SdkFacade.pay " + orderId + " -> " + code + " " + desc));
    }

    /** Real-name authentication. */
    public void authenticate() {
        PlatformFacade.login(this, (code, desc, order) -> {
            // Set inside the callback, so a caller polling authenticationCode knows the answer has
            // arrived.
            authenticationCode = code;
            print("authentication -> " + code + " " + desc);
        });
    }

    public void setUpAds() {
        // One AdEvents object is the listener for both managers.
        AdEvents events = new AdEvents();
        interstitials = new InterstitialAdManager(this);
        interstitials.setListener(events);
        videos = new RewardedVideoManager(this);
        videos.setListener(events);
    }

    public void loadAndShowInterstitial() {
        // isReady is read right after load, so the printout shows readiness at that moment.
        interstitials.load(this);
        print("interstitial ready -> " + interstitials.isReady());
        interstitials.showAd();
    }

    public void showRewardedVideo() {
        print("rewarded video ready -> " + videos.isReady());
        videos.show(this);
    }

    /** An error notice with a second button; its result comes back in onActivityResult. */
    public void showErrorNotice() {
        SdkInfo info = new SdkInfo();
        info.serialNo = "The server is under maintenance.";
        info.productId = "Continue";
        info.extInfo = "Quit";
        info.amount = 1;
        info.status = 2;
        // The request code 7 is the requestCode that onActivityResult prints once the notice
        // finishes.
        startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("bundle_key_error_msg", info), 7);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the result code extra is missing, it prints as 0.
        print("screen " + requestCode + " -> " + data.getIntExtra("intent_key_callback_result_code", 0) + " "
                + data.getStringExtra("intent_key_callback_result_desc"));
    }

    @Override
    public void onInitGameResponse(int resultCode, String resultDesc) {
        // Storing the code first lets a poller on initCode see that init has answered; the channel
        // id is read only after that.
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

    /** The game's ad listeners: each event is printed. */
    static class AdEvents implements BDUniSDKInterstitialListener, BDUniSDKRewardedVideoListener {
        public void onInterstitialAdReady() { print("interstitial Ready"); }
        public void onInterstitialAdLoadFailed(int code) { print("interstitial LoadFailed " + code); }
        public void onInterstitialAdOpened() { print("interstitial Opened"); }
        public void onInterstitialAdClosed() { print("interstitial Closed"); }
        public void onInterstitialAdShowSucceeded() { print("interstitial ShowSucceeded"); }
        public void onInterstitialAdShowFailed(int code) { print("interstitial ShowFailed " + code); }
        public void onInterstitialAdClicked() { print("interstitial Clicked"); }
        public void onRewardedVideoAvailabilityChanged(boolean available) { print("video Available " + available); }
        public void onRewardedVideoAdOpened() { print("video Opened"); }
        public void onRewardedVideoAdStarted() { print("video Started"); }
        public void onRewardedVideoAdClosed() { print("video Closed"); }
        public void onRewardedVideoAdEnded() { print("video Ended"); }
        public void onRewardedVideoAdRewarded() { print("video Rewarded"); }
        public void onRewardedVideoAdShowFailed(int code) { print("video ShowFailed " + code); }
        public void onRewardedVideoAdClicked() { print("video Clicked"); }
    }
}
