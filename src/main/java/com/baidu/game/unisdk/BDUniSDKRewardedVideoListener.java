/*
 * Callbacks the game implements for rewarded video: availability changes, the playback steps from
 * opening to closing, the reward, show failures and clicks.
 */
package com.baidu.game.unisdk;

/**
 * The game's listener for rewarded video events. Error codes are the ad network's, or the
 * in-house video's own.
 */
public interface BDUniSDKRewardedVideoListener {

    void onRewardedVideoAvailabilityChanged(boolean available);

    void onRewardedVideoAdOpened();

    void onRewardedVideoAdStarted();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdEnded();

    void onRewardedVideoAdRewarded();

    void onRewardedVideoAdShowFailed(int errorCode);

    void onRewardedVideoAdClicked();
}
