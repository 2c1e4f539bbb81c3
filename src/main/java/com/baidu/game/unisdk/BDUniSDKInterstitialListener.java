/*
 * Callbacks the game implements for interstitial ads: readiness and load failure, then opening,
 * showing, clicking and closing, with int error codes on failures.
 */
package com.baidu.game.unisdk;

/**
 * The game's listener for interstitial ad events. Error codes are the ad network's, or the
 * in-house ad's own (1101/1102 load, 1201 show).
 */
public interface BDUniSDKInterstitialListener {

    void onInterstitialAdReady();

    void onInterstitialAdLoadFailed(int errorCode);

    void onInterstitialAdOpened();

    void onInterstitialAdClosed();

    void onInterstitialAdShowSucceeded();

    void onInterstitialAdShowFailed(int errorCode);

    void onInterstitialAdClicked();
}
