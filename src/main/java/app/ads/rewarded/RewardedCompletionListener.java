/*
 * Handles the end of rewarded video playback: reports ended and then rewarded to the manager's
 * listener, swaps the player for the end card and resets the static playback state.
 */
package app.ads.rewarded;

import app.ads.RewardedVideoManager;

import android.media.MediaPlayer;
import android.view.View;

//创建OnCompletionListener接口的监听
public class RewardedCompletionListener implements MediaPlayer.OnCompletionListener {
    public final RewardedVideoAd ad;

    public RewardedCompletionListener(final RewardedVideoAd ad) {
        this.ad = ad;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // 通知视频播放结束
        if (ad.rewardedManager != null){
            if (((RewardedVideoManager)ad.rewardedManager).listener != null) {
                ((RewardedVideoManager)ad.rewardedManager).listener.onRewardedVideoAdEnded();
            }

            // 广告是否完成的判断
            if (((RewardedVideoManager)ad.rewardedManager).listener != null) {
                ((RewardedVideoManager)ad.rewardedManager).listener.onRewardedVideoAdRewarded();
            }
        }

        //播放结束的判断
        RewardedVideoAd.endCard.setVisibility(View.VISIBLE);
        RewardedVideoAd.playerView.setVisibility(View.GONE);

        //播放完成的状态更新
        RewardedVideoAd.setCompleted(ad, false);
        // These fields are static, so the reset covers every RewardedVideoAd; the complete_ok
        // value saved by RewardedDownloadCallback in SharedPreferences is left as it was.
        RewardedVideoAd.completionState = 1;
        RewardedVideoAd.playbackPosition=0;


        // 播放完成，将已完成的状态改回来
        RewardedVideoAd.completeOkState = 0;

    }
}
