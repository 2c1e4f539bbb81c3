/*
 * Bridges rewarded video ads between IronSource, a local RewardedVideoAd and a game listener.
 * setListener registers the IronSource listener and builds the shared video loader. The IronSource
 * callbacks are relayed to the listener, and the open event is also counted by UniSDK. show
 * configures the loader once, using the first activity it receives, and starts a download of the
 * first configured video when no local file exists. It then chooses which source plays based on
 * the ad source name.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.baidu.game.unisdk.BDUniSDKRewardedVideoListener;
import com.baidu.game.unisdk.UniSDK;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.io.File;

import app.ads.rewarded.RewardedDownloadCallback;
import app.ads.rewarded.RewardedVideoAd;
import common.channel.ApkChannelReader;
import app.util.PathUtil;

public class RewardedVideoManager implements RewardedVideoListener {

    /**
     * The field is static, so every instance and every callback reads the most recently set
     * listener.
     */
    public static BDUniSDKRewardedVideoListener listener;

    /**
     * Null until setListener runs.
     */
    public static RewardedVideoAd videoLoader;

    public RewardedVideoManager(Context ctx) {
    }

    /**
     * Must run before show or isReady, because videoLoader is created only here. The show-failed
     * bridge captures the listener parameter directly instead of the static field.
     */
    public void setListener(final BDUniSDKRewardedVideoListener listener) {
        this.listener = listener;
        IronSource.setRewardedVideoListener(this);

        videoLoader = new RewardedVideoAd();
        // The loader keeps a reference back to this manager.
        videoLoader.rewardedManager = this;

        videoLoader.showFailedListener = new RewardedVideoAd.ShowFailedListener() {
            @Override
            public void onShowFailed(int errorCode) {
                if (null != listener) {
                    listener.onRewardedVideoAdShowFailed(errorCode);
                }
            }
        };
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        if (null != this.listener) {
            this.listener.onRewardedVideoAvailabilityChanged(available);
        }
    }

    /**
     * Opening is the event counted as a display, and it is counted even when no listener is set.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        if (null != this.listener) {
            this.listener.onRewardedVideoAdOpened();
        }

        // 视频展示计数
        UniSDK.onRewardVideoDispalyCountAdd();
    }

    @Override
    public void onRewardedVideoAdStarted() {
        if (null != this.listener) {
            this.listener.onRewardedVideoAdStarted();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (null != this.listener) {
            this.listener.onRewardedVideoAdClosed();
        }
    }

    @Override
    public void onRewardedVideoAdEnded() {
        if (null != this.listener) {
            this.listener.onRewardedVideoAdEnded();
        }
    }

    /**
     * The placement is dropped, so the listener only learns that a reward happened.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        if (null != this.listener) {
            this.listener.onRewardedVideoAdRewarded();
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        if (null != this.listener) {
            this.listener.onRewardedVideoAdShowFailed(ironSourceError.getErrorCode());
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        if (null != this.listener) {
            this.listener.onRewardedVideoAdClicked();
        }
    }

    public Boolean isReady() {
        // True when either IronSource or the local cache has a video, which matches the fallbacks
        // in show.
        return IronSource.isRewardedVideoAvailable() || videoLoader.hasCachedVideo();
    }

    public void show(Activity context) {
        // Setup runs once per loader. A non-null activity skips it, so later calls reuse the first
        // activity and config.
        if (videoLoader.activity == null) {
            videoLoader.activity = context;
            videoLoader.adConfig = ApkChannelReader.config;
            // Portrait orientation is requested only on the first call, before any source is
            // chosen.
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // With no config or no share items, no directory or download is set up, and the local
            // loader gets no video path.
            if (videoLoader.adConfig != null && videoLoader.adConfig.shareItems != null && videoLoader.adConfig.shareItems.size() > 0) {
                videoLoader.videoDir = PathUtil.join(new StringBuilder().append(videoLoader.activity.getExternalFilesDir("")) , File.separator ,"awsUrlVideoFilePath");
                File videoDir = new File(videoLoader.videoDir);
                if (!videoDir.exists()) {
                    videoDir.mkdirs();
                }
                if (videoLoader.adConfig != null && videoLoader.adConfig.shareItems.size() != 0) {
                    // Only the first share item's url is used.
                    videoLoader.videoUrl = videoLoader.adConfig.shareItems.get(0).url;
                    if (!videoLoader.videoUrl.isEmpty()) {
                        // The file name is the part after the last slash. For example, a url
                        // ending in /clips/a.mp4 gives a.mp4, which is saved as videoDir/a.mp4.
                        String fileName = videoLoader.videoUrl.substring(videoLoader.videoUrl.lastIndexOf("/") + 1, videoLoader.videoUrl.length());
                        videoLoader.videoPath = PathUtil.join(new StringBuilder().append(videoLoader.videoDir) , File.separator ,fileName);
                        File file = new File(videoLoader.videoPath);
                        // An existing file is not downloaded again. Its state comes from the
                        // "complete_ok" entry in the "complete" preferences that the download
                        // callback writes: 1 gives 1, otherwise 0.
                        if (!file.exists()) {
                            //文件不存在才开始下载
                            app.util.ApkChannelReader.createDownloadThread(videoLoader.videoUrl, videoLoader.videoPath, new RewardedDownloadCallback(videoLoader)).start();
                        } else {
                            //本地已存在，根据complete_ok标记设置状态
                            int completeOk = videoLoader.activity.getSharedPreferences("complete", Context.MODE_PRIVATE).getInt("complete_ok", 0);
                            if (completeOk == 1) {
                                RewardedVideoAd.loadState = 1;
                            } else {
                                RewardedVideoAd.loadState = 0;
                            }
                        }
                    }
                }
            }
        }

        // This runs on every call, before the source name is read. Unlike the interstitial path,
        // no strategy check gates it here.
        UniSDK.rewardVideoSourceLimit();
        // For this source and for "3", IronSource plays when it has a video, and the local video
        // plays otherwise.
        if (UniSDK.adSourceNameResult.equals("topon")) {
            if (IronSource.isRewardedVideoAvailable()) {
                IronSource.showRewardedVideo();
            } else {
                videoLoader.showInternal();
            }
        } else if (UniSDK.adSourceNameResult.equals("内部填充")) {
            if (videoLoader.hasCachedVideo()) {
                videoLoader.showInternal();
            } else {
                IronSource.showRewardedVideo();
            }
        } else if (UniSDK.adSourceNameResult.equals("3")) {
            if (IronSource.isRewardedVideoAvailable()) {
                IronSource.showRewardedVideo();
            } else {
                videoLoader.showInternal();
            }
        } else {
            if (IronSource.isRewardedVideoAvailable()) {
                IronSource.showRewardedVideo();
            }
        }
    }
}
