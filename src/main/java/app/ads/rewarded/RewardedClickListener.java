/*
 * Click handler for a rewarded video ad: logs an analytics event, then opens the link at
 * clickUrlIndex in clickUrls through an ACTION_VIEW intent.
 */
package app.ads.rewarded;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gameanalytics.sdk.GameAnalytics;

public class RewardedClickListener implements View.OnClickListener {

    public final RewardedVideoAd ad;

    public RewardedClickListener(final RewardedVideoAd ad){
        this.ad = ad;
    }

    @Override
    public void onClick(View v) {
        GameAnalytics.addDesignEvent("BDUniRewardedVideoClick");

        //用户点击后跳转到一个网页进行跳转
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrls.get(ad.clickUrlIndex)));
        ad.activity.startActivity(intent);
    }
}
