/*
 * Callbacks the game implements for results outside a single call; each comes with a code and a
 * description, and the pay and lost-order answers also carry the order id and the game's
 * extraInfo.
 */
package com.baidu.game.unisdk;

/**
 * The game's listener for the results the SDK reports outside a single call: init, login, pay,
 * lost orders, session invalidation and exit. The response handlers in app.ads forward to it.
 */
public interface BDUniSDKOnResponseListener {

    void onInitGameResponse(int resultCode, String resultDesc);

    void onLoginResponse(int resultCode, String resultDesc);

    void onPayResponse(int resultCode, String resultDesc, String orderId, String extraInfo);

    void onDealLostOrderResponse(int resultCode, String resultDesc, String orderId, String extraInfo);

    void onSessionInvalidListenerResponse();

    void onGameExitResponse();
}
