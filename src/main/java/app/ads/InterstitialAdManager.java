/*
 * Bridges interstitial ads between the IronSource mediation SDK, a local InterstitialAd loader and
 * a game-facing listener. setListener registers this object with IronSource and creates the shared
 * loader, so it must run before load, showAd or isReady. load requests an IronSource ad and, on
 * its first call, gives the loader an activity, a config and two cache directories. showAd picks
 * IronSource or the local loader based on the ad source name. The IronSource callbacks are relayed
 * to the listener, and close and show success are also reported to UniSDK.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.baidu.game.unisdk.BDUniSDKInterstitialListener;
import com.baidu.game.unisdk.UniSDK;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import app.ads.interstitial.InterstitialAd;
import common.channel.ApkChannelReader;
import app.util.PathUtil;

import java.io.File;

public class InterstitialAdManager implements InterstitialListener, InterstitialAd.InterstitialListenerSource {

    /**
     * The field is static, so the listener set through any instance is shared by every instance
     * and by all the callbacks.
     */
    public static BDUniSDKInterstitialListener listener;

    /**
     * The shared loader is created in setListener and stays null until then.
     */
    public static InterstitialAd adLoader;

    public InterstitialAdManager(Context ctx) {
    }

    public void setListener(BDUniSDKInterstitialListener listener) {
        this.listener = listener;
        IronSource.setInterstitialListener(this);
        adLoader = new InterstitialAd();

        // The loader reports its events back through this object.
        adLoader.listener = this;
    }

    public void showAd() {
        // Nothing is shown when the strategy check returns an empty string. Any other value lets
        // the source choice go ahead.
        if (!UniSDK.isPassAdStrategyLimit().equals("")) {
            // This is called before adSourceNameResult is read in the branches below.
            UniSDK.interstitialSourceLimit();
            // For this source and for "3", IronSource is preferred and the local loader is the
            // fallback.
            if (UniSDK.adSourceNameResult.equals("topon")) {
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial();
                } else {
                    adLoader.show();
                }
            } else if (UniSDK.adSourceNameResult.equals("内部填充")) {
                if (adLoader.hasCachedFile()) {
                    adLoader.show();
                } else {
                    IronSource.showInterstitial();
                }
            } else if (UniSDK.adSourceNameResult.equals("3")) {
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial();
                } else {
                    adLoader.show();
                }
            } else {
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial();
                }
            }
        }
    }


    @Override
    public void onInterstitialAdReady() {
        if (null != listener) {
            listener.onInterstitialAdReady();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        if (null != listener) {
            listener.onInterstitialAdLoadFailed(ironSourceError.getErrorCode());
        }
    }

    @Override
    public void onInterstitialAdOpened() {
        if (null != listener) {
            listener.onInterstitialAdOpened();
        }
    }

    @Override
    public void onInterstitialAdClosed() {
        if (null != listener) {
            listener.onInterstitialAdClosed();
        }
        // UniSDK is told about the close even when no listener is set.
        UniSDK.onInterstitialAdClose();
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        if (null != listener) {
            listener.onInterstitialAdShowSucceeded();
        }

        // A successful show is passed to the strategy check and then counted, even without a
        // listener.
        UniSDK.isAdStrategyShow();
        // 展示广告计数
        UniSDK.onInterstitialDispalyCountAdd();
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        if (null != listener) {
            listener.onInterstitialAdShowFailed(ironSourceError.getErrorCode());
        }
    }

    @Override
    public void onInterstitialAdClicked() {
        if (null != listener) {
            listener.onInterstitialAdClicked();
        }
    }

    public void load(Activity context) {
        IronSource.loadInterstitial();
        // Setup happens only once. A non-null activity means an earlier call already configured
        // the loader, so later calls only reload.
        if (adLoader.activity == null) {
            adLoader.activity = context;
            adLoader.adConfig = ApkChannelReader.config;
            // Both directories sit under the app's external files directory, and mkdirs also
            // creates any missing parent directories.
            adLoader.cacheDir = PathUtil.join(new StringBuilder().append(context.getExternalFilesDir("")) , File.separator ,"awsUrlFilePath");
            adLoader.externalCacheDir = PathUtil.join(new StringBuilder().append(context.getExternalFilesDir("")) , File.separator ,"googleUrlFilePath");
            //如果目录不存在则创建目录
            File dir = new File(adLoader.cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File externalDir = new File(adLoader.externalCacheDir);
            if (!externalDir.exists()) {
                externalDir.mkdirs();
            }
        }
        adLoader.load();
    }

    public Boolean isReady() {
        // Reports ready when either source has something to show, which matches the fallbacks in
        // showAd.
        return IronSource.isInterstitialReady() || adLoader.hasCachedFile();
    }
}
