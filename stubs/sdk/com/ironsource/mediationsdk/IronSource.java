// Stand-in for the ad network's mediation SDK (static entry points). It serves no real ads: it has
// an ad to serve only while a test sets interstitialFill / rewardedVideoFill, and calls the listeners
// back synchronously in the network's order: load -> ready or load failed; show -> opened,
// show succeeded (interstitial) or started/ended/rewarded (video), then closed.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {

    /** The network's "no fill" code. */
    public static final int ERROR_NO_FILL = 509;

    /** Whether the network has an interstitial / a rewarded video to serve (set by a test). */
    public static boolean interstitialFill = false;
    public static boolean rewardedVideoFill = false;

    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static boolean interstitialReady = false;

    public static synchronized void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /** Like the network, a new listener is told the current availability at once. */
    public static synchronized void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
        if (listener != null) {
            listener.onRewardedVideoAvailabilityChanged(rewardedVideoFill);
        }
    }

    /**
     * Listeners are called on the calling thread before this returns, while ironSource calls them
     * later, once the network answers.
     */
    public static synchronized void loadInterstitial() {
        interstitialReady = interstitialFill;
        if (interstitialListener == null) {
            return;
        }
        if (interstitialReady) {
            interstitialListener.onInterstitialAdReady();
        } else {
            interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(ERROR_NO_FILL));
        }
    }

    public static synchronized boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** A loaded interstitial is used up by one show. */
    public static synchronized void showInterstitial() {
        InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            if (listener != null) {
                listener.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_FILL));
            }
            return;
        }
        interstitialReady = false;
        if (listener != null) {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        }
    }

    public static synchronized boolean isRewardedVideoAvailable() {
        return rewardedVideoFill;
    }

    public static synchronized void showRewardedVideo() {
        RewardedVideoListener listener = rewardedVideoListener;
        if (!rewardedVideoFill) {
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_FILL));
            }
            return;
        }
        // Showing leaves the video available and sends no availability change here, while with
        // ironSource the shown video is used up and availability changes until the next one loads.
        if (listener != null) {
            Placement placement = new Placement();
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(placement);
            listener.onRewardedVideoAdClosed();
        }
    }
}
