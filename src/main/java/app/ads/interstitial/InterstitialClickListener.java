/*
 * Click handler for the ad image: tells the manager's listener, opens the chosen item's click link
 * in whatever app handles it, and logs an analytics event.
 */
package app.ads.interstitial;

import app.ads.InterstitialAdManager;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gameanalytics.sdk.GameAnalytics;

public class InterstitialClickListener implements View.OnClickListener {

    public final InterstitialAd ad;

    public InterstitialClickListener(final InterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void onClick(final View v) {
        // urlIndex was chosen by showImage for the image on screen, so the link belongs to that
        // image's item.
        if (ad.imageView!=null){
            if (((InterstitialAdManager)ad.listener).listener != null) {
                ((InterstitialAdManager)ad.listener).listener.onInterstitialAdClicked();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.urls.get(ad.urlIndex)));
            ad.activity.startActivity(intent);
        }
        GameAnalytics.addDesignEvent("BDUniInterstitialClick");
    }
}
