/*
 * Close-button handler: notifies the manager's listener and UniSDK when a manager is attached,
 * then dismisses the dialog created by showImage.
 */
package app.ads.interstitial;

import app.ads.InterstitialAdManager;

import android.view.View;

import com.baidu.game.unisdk.UniSDK;

public class InterstitialCloseListener implements View.OnClickListener {

    public final InterstitialAd ad;

    public InterstitialCloseListener(final InterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void onClick(final View v) {

        if (ad.listener!=null){
            if (((InterstitialAdManager)ad.listener).listener!=null){
                ((InterstitialAdManager)ad.listener).listener.onInterstitialAdClosed();
            }
            UniSDK.onInterstitialAdClose();
        }
        // Runs even with no manager, so the button closes the ad either way.
        ad.dialog.dismiss();
    }
}
